/*
 * Plays a video from a URI or an asset descriptor on its own surface. openVideo builds and
 * synchronously prepares a MediaPlayer only once both a source and a surface exist. It therefore
 * runs from whichever comes last: a source setter or surfaceCreated. surfaceDestroyed releases the
 * player, and a new surface rebuilds it. A start issued before any player exists is remembered and
 * carried out in surfaceCreated.
 */
package com.ea.VideoPlayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * SurfaceView that plays a video from a URI or an asset through a MediaPlayer.
 */
public class PlayerAndroidHelper extends SurfaceView
	implements MediaPlayer.OnErrorListener,
			   MediaPlayer.OnPreparedListener,
			   MediaPlayer.OnVideoSizeChangedListener,
			   SurfaceHolder.Callback {

	public Uri mUri;
	public AssetFileDescriptor mAsset;

	public MediaPlayer mMediaPlayer;
	/**
	 * Copied into each new player in openVideo, so it must be set before a source or surface
	 * triggers opening.
	 */
	public MediaPlayer.OnCompletionListener mCompletionListener = null;
	/**
	 * start sets this when no player exists yet; surfaceCreated starts the player and clears it.
	 */
	public boolean mPlayPending = false;
	public SurfaceHolder mSurfaceHolder;
	public int mSurfaceWidth;
	public int mSurfaceHeight;
	/**
	 * These stay 0 until onPrepared or a size change reports real values.
	 */
	public int mVideoWidth = 0;
	public int mVideoHeight = 0;

	/**
	 * Constructor.
	 * @param context A Context object that is passed to the media player.
	 */
	public PlayerAndroidHelper(Context context) {
		super(context);
		getHolder().addCallback(this);
		// Older Android versions need this for MediaPlayer output; from API 11 on, the call is
		// ignored.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		mUri = uri;
		setup();
	}

	/**
	 * The descriptor is kept open here; PlayerAndroid.destroy closes mAsset.
	 */
	public void setVideoAsset(AssetFileDescriptor asset) {
		mAsset = asset;
		setup();
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mCompletionListener = l;
	}

	private void setup() {
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Nulling the field is what openVideo and the playback methods test for, so a second call does
	 * nothing.
	 */
	public void destroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	private void openVideo() {
		// Needs a source (URI or asset) and a surface
		if ((mUri == null && mAsset == null) || mSurfaceHolder == null)
			return;

		// Releases any earlier player, so reopening for a new surface or source never leaves two
		// players alive.
		destroy();

		try {
			mMediaPlayer = new MediaPlayer();
			if (mUri != null) {
				Log.e("PlayerAndroidHelper", "opening video " + mUri);
	            mMediaPlayer.setDataSource(getContext(), mUri);
			}

			if (mAsset != null) {
	            mMediaPlayer.setDataSource(mAsset.getFileDescriptor(),
	            						   mAsset.getStartOffset(),
	            						   mAsset.getLength());
			}

			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnErrorListener(this);

			mMediaPlayer.setDisplay(mSurfaceHolder);
			// setVideoScalingMode exists from API 16 on; older devices keep the default scaling.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// prepare blocks the calling thread, often the UI thread, until the media is ready to
			// play.
			mMediaPlayer.prepare();
		} catch (IOException ex) {
			if (mUri != null) {
				Log.w("PlayerAndroidHelper", "error opening video " + mUri + " exception: " + ex);
			}
			
			if (mAsset != null) {
				Log.w("PlayerAndroidHelper", "error opening video " + mAsset.toString() + " exception: " + ex);
			}
			// After a failed open mMediaPlayer is null, so start will only set mPlayPending.
			destroy();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
		mVideoWidth = mediaplayer.getVideoWidth();
		mVideoHeight = mediaplayer.getVideoHeight();
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		mVideoWidth = mediaplayer.getVideoWidth();
		mVideoHeight = mediaplayer.getVideoHeight();
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
	    Log.e("VideoPlayer", "what: " + what + "   extra: " + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mSurfaceWidth = w;
		mSurfaceHeight = h;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Shares a monitor with start, so a start that races surface creation either reaches the
		// new player or sets the flag before it is checked.
		synchronized (this) {
			mSurfaceHolder = holder;
			openVideo();
			if (mPlayPending && (mMediaPlayer != null)) {
				mMediaPlayer.start();
				mPlayPending = false;				
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder first means a later source setter will not open a player without a
		// surface.
		mSurfaceHolder = null;
		destroy();
	}

	public void start() {
		synchronized (this) {
			if (mMediaPlayer != null)
				mMediaPlayer.start();
			else
				mPlayPending = true;
		}
	}

	/**
	 * Seeks to 0, then starts and pauses. The player ends paused at the start, not stopped,
	 * because a stopped player would need prepare before it could play again.
	 */
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
			mMediaPlayer.pause();
		}
	}

	public void pause() {
		// The isPlaying check ensures pause is only called on a player that is actually playing.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
	}

	public boolean isPlaying() {
		return (mMediaPlayer != null && mMediaPlayer.isPlaying());
	}

}
