/*
 * Collects crash dump files and uploads them. Startup stores the activity and view group in static
 * fields and starts the native side. init copies its arguments into the static fields of Constants
 * and lists the files ending in ".dmp" in the files directory, creating the directory if it is
 * absent. For each file it starts a background thread that POSTs the file and then deletes it. The
 * upload threads read Constants only when they run, so settings and the paths they use are shared
 * by every instance and thread.
 */
package com.ea.BreakPad;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BreakPad2 {
    /**
     * Each init increments this counter, so instance IDs start at 0 and are unique across all
     * instances in the process.
     */
    public static int gInstanceCount = 0;
    public static Activity mActivity;
    public static ViewGroup mViewGroup;
	public int mInstanceID = 0;
    public RelativeLayout mLayout;
	

    /**
     * Call this before init, because init only posts to the UI thread when mActivity is non-null.
     */
    public static void Startup(Activity activity, ViewGroup viewGroup) {
		mActivity = activity;
		mViewGroup = viewGroup;
        StartupNativeImpl();
    }

    public static void Shutdown() {
        ShutdownNativeImpl();
    }

    public void BreakPad2() {
    }
    
    public void init(String file_path, String upload_path, String app_version, String platform_info, String phone_manufacturer, String phone_model) {
		// Post-increment: the first init gets ID 0, the second gets ID 1, and so on.
		mInstanceID = gInstanceCount++;
		
		// These must be set before searchForDumpFiles and the upload threads read them. A later
		// init overwrites them for upload threads that have not run yet.
		Constants.FILES_PATH = file_path;
		Constants.UPLOAD_PATH = upload_path;
		Constants.APP_VERSION = app_version;
		Constants.PLATFORM_INFO = platform_info;
		Constants.PHONE_MANUFACTURER = phone_manufacturer;
		Constants.PHONE_MODEL = phone_model;
		
		Log.e("BreakPad2", "file_path: " + Constants.FILES_PATH);
		Log.e("BreakPad2", "upload_path: " + Constants.UPLOAD_PATH);
		Log.e("BreakPad2", "app_version: " + Constants.APP_VERSION);
		Log.e("BreakPad2", "platform_info: " + Constants.PLATFORM_INFO);
		Log.e("BreakPad2", "phone_manufacturer: " + Constants.PHONE_MANUFACTURER);
		Log.e("BreakPad2", "phone_model: " + Constants.PHONE_MODEL);
		
		// Holds bare file names rather than full paths, because the upload thread resolves each
		// name against FILES_PATH.
		final String[] dumpFiles = searchForDumpFiles();
		
        for (String dumpFileName : dumpFiles) {
        	Log.e("BreakPad2", "  dumpFileName: " + dumpFileName);
    		uploadDumpAndLog(mActivity, dumpFileName, "");
        }
        
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable() {public void run()
            {
            }});
        }

    }
    
    public void destroy() {
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable() {public void run()
            {
            }});
        }
    }

    private static native void StartupNativeImpl();
    private static native void ShutdownNativeImpl();
    
	/**
	 * Returns as soon as the thread starts. The URL is plain concatenation: UPLOAD_PATH "up/",
	 * APP_VERSION "1" and dump "a.dmp" give "up/1/a.dmp". UPLOAD_PATH therefore needs its own
	 * trailing separator.
	 */
	public static void uploadDumpAndLog(final Activity activity, final String dumpfilename, final String logfilename) {
		Thread thread = new Thread() {
			public void run() {
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost post = new HttpPost(Constants.UPLOAD_PATH + Constants.APP_VERSION + "/"+ dumpfilename);
					Log.e("BreakPad2","POST " + Constants.UPLOAD_PATH + Constants.APP_VERSION + "/"+ dumpfilename);
					File dumpFile = new File(Constants.FILES_PATH, dumpfilename);
					FileEntity fileEntity = new FileEntity(dumpFile, "application/octet-stream");

					post.setEntity(fileEntity);

					// The response is not read. Any exception, including a failed request, is only
					// printed by the catch.
					httpClient.execute(post);
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// We're done with the file now, regardless of whether we
					// uploaded it or not, so lets delete it if it exists.
					File dumpFile = new File(Constants.FILES_PATH, dumpfilename);
					// File.delete returns false without throwing when the file is already gone, so
					// each dump is attempted at most once.
					dumpFile.delete();
				}
			}
		};

		thread.start();

	}
    
	/**
	 * Returns an empty array when FILES_PATH is null or the directory can neither be created nor
	 * found.
	 */
	private static String[] searchForDumpFiles() {
		String[] dumpFiles;
		if (Constants.FILES_PATH != null) {
			File fileDir = new File(Constants.FILES_PATH + "/");

			// mkdir returns false both on failure and when the directory already exists, which is
			// why the exists check follows.
			boolean madeDirs = fileDir.mkdir();

			if (!madeDirs && !fileDir.exists()) {
				dumpFiles = new String[0];
			} else {
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// The match is case-sensitive and tests only the suffix.
						return name.endsWith(".dmp");
					}
				};

				dumpFiles = fileDir.list(filter);
			}
		} else {
			Log.d(Constants.TAG, "Can't search for exception as file path is null.");
			dumpFiles = new String[0];
		}

		return dumpFiles;
	}
    
}
