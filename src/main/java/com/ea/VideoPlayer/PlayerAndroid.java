/*
 * Lets native code drive an on-screen video. Startup stores the activity and view group statically
 * and starts the native side. init, play, setViewFrame and destroy post their work to the UI
 * thread through runOnUiThreadAndWait. That method holds mLock and waits up to 100 ms for the
 * runnable to call notifyUiThreadOperationCompleted. init adds a RelativeLayout holding a
 * PlayerAndroidHelper to the shared view group. stop, pause and isPlaying call the helper directly
 * on the caller's thread. Playback completion is passed back to native code with the instance ID,
 * so Startup must precede init, and init must precede the other calls.
 */
package com.ea.VideoPlayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;

public class PlayerAndroid implements MediaPlayer.OnCompletionListener {

	static private final boolean DEBUG_LOG_ENABLED = true;
	/**
	 * When false, UI work is posted without any waiting.
	 */
	static private final boolean WAIT_FOR_UI_THREAD_COMPLETION = true;
	/**
	 * The caller continues after 100 ms even if the UI work has not finished.
	 */
	static private final long WAIT_DURATION_MS = 100;

	public static int gInstanceCount = 0;
	public int mInstanceID = 0;
	public static Activity mActivity;
	public static ViewGroup mViewGroup;

	public RelativeLayout mLayout;
	public PlayerAndroidHelper mPlayerAndroidHelper;

	/**
	 * The caller holds this lock while posting and releases it only inside wait. A runnable's
	 * notify therefore cannot run before the caller starts waiting.
	 */
	private Object mLock = new Object();

    public static void Startup(Activity activity, ViewGroup viewGroup) {
        mActivity = activity;
        mViewGroup = viewGroup;
        StartupNativeImpl();
    }

    public static void Shutdown() {
        ShutdownNativeImpl();
    }

	private static native void StartupNativeImpl();
	private static native void ShutdownNativeImpl();
	/**
	 * Gets the instance ID so that native code can tell which player finished.
	 */
	public native void OnCompletionNativeImpl(int instanceID);

	public void PlayerAndroid() {
	}

	private void Log(String what) {
		if (DEBUG_LOG_ENABLED) {
			android.util.Log.d("[EAMVideoPlayer][PlayerAndroid]", what);			
		}
	}
	
	public void notifyUiThreadOperationCompleted() {
		if (WAIT_FOR_UI_THREAD_COMPLETION) {
			synchronized (mLock) {
				Log("notify()");
				mLock.notifyAll();				
			}
		}		
	}
	
	/**
	 * On the main thread it skips the wait, because runOnUiThread then runs the runnable
	 * immediately and waiting would stall the UI thread.
	 */
	public void runOnUiThreadAndWait(Runnable runnable) {
		if (WAIT_FOR_UI_THREAD_COMPLETION) {
			synchronized (mLock) {
				mActivity.runOnUiThread(runnable);
				try {
					if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
						Log("wait()...");
						// Returns on notify or after 100 ms, whichever comes first. An interrupt
						// is swallowed by the empty catch.
						mLock.wait(WAIT_DURATION_MS);
						Log("...wait()");	
					}				
				} catch (Exception e) {					
				}
			}			
		} else {
			mActivity.runOnUiThread(runnable);			
		}
	}
	
	public void init(final String path, final int x, final int y, final int width, final int height, int uiMode) {
		
        
		// The counter is shared by all players, so IDs go 0, 1, 2 and so on in order of init
		// calls.
		mInstanceID = gInstanceCount++;
		
		// Captured here because inside the Runnable, "this" refers to the Runnable, not the
		// player.
		final PlayerAndroid player = this;
		Runnable uiThreadRunnable = new Runnable() {
			public void run() {
				mLayout = new RelativeLayout(mActivity);
				mViewGroup.addView(mLayout);

				mPlayerAndroidHelper = new PlayerAndroidHelper(mActivity);
				mPlayerAndroidHelper.setOnCompletionListener(player);
				mPlayerAndroidHelper.requestFocus();
				mPlayerAndroidHelper.setZOrderOnTop(true);

				try {
					// This runs on the UI thread for 200 ms, longer than the caller's 100 ms wait,
					// so init can return first. UI runnables run in posting order, so a later play
					// still runs after this one.
					Thread.sleep(200);
				} catch (Exception e) {
				}

				String finalpath = path;

				// Paths with this prefix are opened from the APK assets.
				final String appbundle = "appbundle:/";
				if (finalpath.startsWith(appbundle)) {
					// Strips the prefix: "appbundle:/movies/a.mp4" becomes "movies/a.mp4", the
					// asset-relative path that openFd expects.
					finalpath = finalpath.substring(appbundle.length(), path.length());
					AssetFileDescriptor asset = null;
					try {
			            AssetManager assets = mActivity.getAssets();
						asset = assets.openFd(finalpath);
					} catch (IOException e) {
						Log("asset == null: " + e.toString());
						// Returns before the helper joins the layout and without notifying, so the
						// caller's wait runs to its 100 ms limit.
						return;
					}

					mPlayerAndroidHelper.setVideoAsset(asset);
				} else {
					mPlayerAndroidHelper.setVideoPath(path);
				}

				// Set up the surface size the media should be drawn at from our own original settings.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
				// x and y become offsets from the layout's top-left corner.
				lp.leftMargin = x;
				lp.topMargin  = y;
				mLayout.addView(mPlayerAndroidHelper, lp);

				notifyUiThreadOperationCompleted();
			}};
			
		runOnUiThreadAndWait(uiThreadRunnable);
	}

	public void play() {
		Runnable uiThreadRunnable = new Runnable() {
		    public void run() {
		    	mPlayerAndroidHelper.start();	
		    	notifyUiThreadOperationCompleted();
		    }};
    		
		runOnUiThreadAndWait(uiThreadRunnable);
	}

	/**
	 * This runs on the caller's thread, not the UI thread. The null check covers calls made before
	 * init's runnable has created the helper.
	 */
	public void stop() {
		if (mPlayerAndroidHelper != null) {
			mPlayerAndroidHelper.stop();
		}
	}

	public void pause() {
		if (mPlayerAndroidHelper != null) {
			mPlayerAndroidHelper.pause();
		}
	}

	public boolean isPlaying() {
		return (mPlayerAndroidHelper == null ? false : mPlayerAndroidHelper.isPlaying());
	}

	/**
	 * Skipped entirely while the helper does not exist, so an early call is lost rather than
	 * queued.
	 */
	public void setViewFrame(final int x, final int y, final int width, final int height) {
		if (mPlayerAndroidHelper != null) {
			Runnable uiThreadRunnable = new Runnable() {
				public void run() {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
					lp.leftMargin = x;
					lp.topMargin  = y;
					mLayout.updateViewLayout(mPlayerAndroidHelper, lp);
					notifyUiThreadOperationCompleted();
				}};
				
			runOnUiThreadAndWait(uiThreadRunnable);			
		}    
	}

	/**
	 * Releases the media player before closing the asset descriptor it read from. It then removes
	 * both views and nulls their fields, so stop, pause and isPlaying become no-ops.
	 */
	public void destroy() {
		Runnable uiThreadRunnable = new Runnable() {
		    public void run() {
		    	mPlayerAndroidHelper.destroy();
		    	if (mPlayerAndroidHelper.mAsset != null) {
		    		try {
		    			mPlayerAndroidHelper.mAsset.close();
		    		} catch (IOException e) {
		    		}
		    	}
				mLayout.removeView(mPlayerAndroidHelper);
				mPlayerAndroidHelper = null;

				mViewGroup.removeView(mLayout);
				mLayout = null;
				
				notifyUiThreadOperationCompleted();
		    }};

		runOnUiThreadAndWait(uiThreadRunnable);			
	}
	
	// This is for the OnCompletionListener that we use to call
	// back to the native side.
	@Override
	public void onCompletion(MediaPlayer mp) {
		OnCompletionNativeImpl(mInstanceID);
	}

}
