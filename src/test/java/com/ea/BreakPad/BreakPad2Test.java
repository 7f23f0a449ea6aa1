/*
 * Tests BreakPad2 under Robolectric against a local HTTP server that keeps each POST body under
 * its request path, and against a shadow of the native methods that records whether startup
 * reached them. Each test starts with a fresh server and a BreakPad2 already started on a built
 * Activity. The upload tests write small dump files, call init with the folder and the server URL,
 * and poll until the dumps disappear. They then check which files remain on disk and which bodies
 * the server received.
 */
package com.ea.BreakPad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ea.stubs.CrashReportServer;
import com.ea.stubs.NativeBreakPad2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BreakPad2Test {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private CrashReportServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new CrashReportServer();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Startup runs before every test, so each one begins with the native side flagged as
		// started, which the first test depends on.
		BreakPad2.Startup(activity, new FrameLayout(activity));
	}

	@After
	public void tearDown() {
		// This runs after every test, including the one that has already stopped the server
		// itself.
		mServer.stop();
	}

	private static File dump(File dir, String name) throws Exception {
		// Each file holds its own name as content, so the body stored under "/7/a.dmp" can be
		// compared with the bytes of "a.dmp".
		return Files.write(new File(dir, name).toPath(), name.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	/** The uploads run on threads of their own: waits, at most ten seconds, for the files to go. */
	private static void awaitDeleted(File... files) throws InterruptedException {
		// 500 rounds of 20 ms make up the ten-second limit. On timeout the method returns quietly
		// and the assertions that follow report the failure.
		for (int i = 0; i < 500; i++) {
			boolean anyLeft = false;
			for (File file : files) {
				anyLeft |= file.exists();
			}
			if (!anyLeft) {
				return;
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void startupAndShutdownReachTheNativeSide() {
		assertTrue(NativeBreakPad2.started);
		BreakPad2.Shutdown();
		assertFalse(NativeBreakPad2.started);
	}

	@Test
	public void initUploadsEachDumpAndDeletesIt() throws Exception {
		File dir = mFolder.newFolder("dumps");
		File first = dump(dir, "a.dmp");
		File second = dump(dir, "b.dmp");
		File other = dump(dir, "notes.txt");

		BreakPad2 breakPad = new BreakPad2();
		// The "7" passed here comes back as the first path segment on the server, which is why the
		// dumps are looked up as "/7/a.dmp" and "/7/b.dmp".
		breakPad.init(dir.getPath(), mServer.url(), "7", "platform", "maker", "model");
		awaitDeleted(first, second);
		breakPad.destroy();

		assertFalse(first.exists());
		assertFalse(second.exists());
		// Only the .dmp files are expected to be picked up: notes.txt stays on disk and exactly
		// two bodies arrive.
		assertTrue(other.exists());
		assertEquals(2, mServer.received.size());
		assertArrayEquals("a.dmp".getBytes(StandardCharsets.UTF_8), mServer.received.get("/7/a.dmp"));
		assertArrayEquals("b.dmp".getBytes(StandardCharsets.UTF_8), mServer.received.get("/7/b.dmp"));
	}

	@Test
	public void dumpsAreDeletedWhenTheServerIsUnreachable() throws Exception {
		File dir = mFolder.newFolder("dumps");
		File dumpFile = dump(dir, "a.dmp");
		String url = mServer.url();
		// With the server stopped before init, the port is closed, yet the dump is still expected
		// to be deleted.
		mServer.stop();

		new BreakPad2().init(dir.getPath(), url, "7", "platform", "maker", "model");
		awaitDeleted(dumpFile);

		assertFalse(dumpFile.exists());
		assertTrue(mServer.received.isEmpty());
	}

	@Test
	public void aMissingFolderIsMadeAndNothingIsSent() throws Exception {
		File dir = new File(mFolder.getRoot(), "dumps");

		// Nothing is awaited here, so the folder must already exist when init returns.
		new BreakPad2().init(dir.getPath(), mServer.url(), "7", "platform", "maker", "model");

		assertTrue(dir.isDirectory());
		assertTrue(mServer.received.isEmpty());
	}
}
