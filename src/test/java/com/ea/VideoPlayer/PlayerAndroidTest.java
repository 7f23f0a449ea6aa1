/*
 * Drives PlayerAndroid and PlayerAndroidHelper under Robolectric, with the media player shadow
 * reporting one-second clips and a native-method shadow recording startup and completed instance
 * IDs. setUp gives PlayerAndroid.Startup a FrameLayout that is set as the Activity's content, and
 * init later places each player's layout there. Because no real display exists, the tests fire the
 * surface callbacks themselves and advance the main looper to let playback time pass.
 * Package-visible fields such as mInstanceID, mLayout, mPlayerAndroidHelper, mMediaPlayer, mUri
 * and mAsset are read directly to check state.
 */
package com.ea.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ea.stubs.NativePlayerAndroid;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerAndroidTest {
	private Activity mActivity;
	private FrameLayout mViewGroup;

	@Before
	public void setUp() {
		// Every clip lasts one second.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mViewGroup = new FrameLayout(mActivity);
		mActivity.setContentView(mViewGroup);
		// This is the group that init adds player layouts into, and the frame tests inspect its
		// child at index 0.
		PlayerAndroid.Startup(mActivity, mViewGroup);
	}

	/** The display's part: tells the helper's registered callbacks that its surface came or went. */
	private static void surface(PlayerAndroidHelper helper, boolean created) {
		// This relies on the shadow's fake holder keeping every callback the helper registered,
		// each of which is called with the helper's own holder.
		for (SurfaceHolder.Callback callback : shadowOf(helper).getFakeSurfaceHolder().getCallbacks()) {
			if (created) {
				callback.surfaceCreated(helper.getHolder());
			} else {
				callback.surfaceDestroyed(helper.getHolder());
			}
		}
	}

	private static void assertFrame(PlayerAndroidHelper helper, int x, int y, int width, int height) {
		// The cast holds because the helper sits inside the player's RelativeLayout, where the
		// margins carry x and y.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) helper.getLayoutParams();
		assertEquals(x, lp.leftMargin);
		assertEquals(y, lp.topMargin);
		assertEquals(width, lp.width);
		assertEquals(height, lp.height);
	}

	private PlayerAndroid playerWithSurface(String path) {
		PlayerAndroid player = new PlayerAndroid();
		player.init(path, 10, 20, 320, 240, 0);
		// Most tests need the surface before play, because a play issued without it only starts
		// once the surface is created.
		surface(player.mPlayerAndroidHelper, true);
		return player;
	}

	@Test
	public void startupAndShutdownReachTheNativeSide() {
		assertTrue(NativePlayerAndroid.started);
		PlayerAndroid.Shutdown();
		assertFalse(NativePlayerAndroid.started);
	}

	@Test
	public void initPlacesTheVideoAtItsFrameWithTheNextInstanceId() {
		PlayerAndroid first = new PlayerAndroid();
		first.init("/sdcard/intro.mp4", 10, 20, 320, 240, 0);
		PlayerAndroid second = new PlayerAndroid();
		second.init("http://localhost/intro.mp4", 0, 0, 1, 1, 0);

		// IDs come from a count shared by all instances, so consecutive inits differ by one
		// whatever earlier tests did.
		assertEquals(first.mInstanceID + 1, second.mInstanceID);
		// The player's layout is the group's first child, and the helper is the layout's first
		// child.
		assertSame(first.mLayout, mViewGroup.getChildAt(0));
		assertSame(first.mPlayerAndroidHelper, first.mLayout.getChildAt(0));
		assertFrame(first.mPlayerAndroidHelper, 10, 20, 320, 240);
		// A plain file path is kept unchanged as the Uri string.
		assertEquals("/sdcard/intro.mp4", first.mPlayerAndroidHelper.mUri.toString());
	}

	@Test
	public void playPauseAndStopRewindingToTheStart() {
		PlayerAndroid player = playerWithSurface("/sdcard/intro.mp4");
		player.play();
		assertTrue(player.isPlaying());
		// Only 400 ms of the 1000 ms clip pass, so the pause lands before completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		player.pause();
		assertFalse(player.isPlaying());
		player.play();
		player.stop();
		// The shadow drops a seek that a pause follows: the decoder's part is to finish it.
		shadowOf(player.mPlayerAndroidHelper.mMediaPlayer).invokeSeekCompleteListener();
		assertFalse(player.isPlaying());
		// A position of 0 shows that stop rewinds to the start once its seek has completed.
		assertEquals(0, player.mPlayerAndroidHelper.mMediaPlayer.getCurrentPosition());
	}

	@Test
	public void playBeforeTheSurfaceExistsStartsWhenItIsCreated() {
		PlayerAndroid player = new PlayerAndroid();
		player.init("/sdcard/intro.mp4", 0, 0, 320, 240, 0);
		player.play();
		// The start is held back until surfaceCreated arrives.
		assertFalse(player.isPlaying());
		surface(player.mPlayerAndroidHelper, true);
		assertTrue(player.isPlaying());
	}

	@Test
	public void setViewFrameMovesAndResizesTheVideo() {
		PlayerAndroid player = playerWithSurface("/sdcard/intro.mp4");
		// The frame 5, 6, 7, 8 maps to leftMargin, topMargin, width and height in that order.
		player.setViewFrame(5, 6, 7, 8);
		assertFrame(player.mPlayerAndroidHelper, 5, 6, 7, 8);
	}

	@Test
	public void destroyRemovesTheViewsAndLaterCallsDoNothing() {
		PlayerAndroid player = playerWithSurface("/sdcard/intro.mp4");
		player.play();
		player.destroy();
		assertEquals(0, mViewGroup.getChildCount());
		// Once destroy has cleared the helper, stop, pause and isPlaying must still return without
		// playing.
		assertNull(player.mPlayerAndroidHelper);
		player.stop();
		player.pause();
		assertFalse(player.isPlaying());
	}

	@Test
	public void endOfPlaybackHandsTheInstanceIdToTheNativeSide() {
		PlayerAndroid player = playerWithSurface("/sdcard/intro.mp4");
		player.play();
		// Idling for the full 1000 ms clip lets the shadow reach the end and fire completion,
		// which passes this instance's ID to the native side.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(NativePlayerAndroid.completedInstanceIDs.contains(player.mInstanceID));
	}

	@Test
	public void appbundlePathsOpenTheAppsAssets() {
		// The "appbundle:" prefix makes the helper open the file from the app's assets, which
		// leaves mAsset set.
		PlayerAndroid player = playerWithSurface("appbundle:/clip.mp4");
		assertNotNull(player.mPlayerAndroidHelper.mAsset);
		player.play();
		assertTrue(player.isPlaying());
	}

	@Test
	public void aMissingAssetIsLoggedAndNothingPlays() {
		PlayerAndroid player = new PlayerAndroid();
		player.init("appbundle:/missing.mp4", 0, 0, 320, 240, 0);
		player.play();
		assertFalse(player.isPlaying());
		// With no asset, the helper is never added to the layout, and the log under this tag
		// begins with "asset == null".
		assertEquals(0, player.mLayout.getChildCount());
		assertTrue(ShadowLog.getLogsForTag("[EAMVideoPlayer][PlayerAndroid]").stream()
				.anyMatch(log -> log.msg.startsWith("asset == null")));
	}

	@Test
	public void helperReleasesWithItsSurfaceAndReopensOnANewOne() {
		PlayerAndroidHelper helper = new PlayerAndroidHelper(mActivity);
		helper.setVideoPath("/sdcard/intro.mp4");
		surface(helper, true);
		helper.start();
		assertTrue(helper.isPlaying());

		// Losing the surface releases the media player and ends playback.
		surface(helper, false);
		assertNull(helper.mMediaPlayer);
		assertFalse(helper.isPlaying());

		surface(helper, true);
		assertNotNull(helper.mMediaPlayer);
		// A new surface reopens the player without resuming it, so start has to be called again.
		assertFalse(helper.isPlaying());
		helper.destroy();
		// destroy releases the player as well.
		assertNull(helper.mMediaPlayer);
	}
}
