/*
 * An activity that shows either a picture file or a looping video file as a panorama. A picture is
 * decoded straight into a BQLPicView. A video is prepared in a MediaPlayer, and the activity
 * registers itself as the BQLVideoView's callback so the player starts only when the view hands
 * over its Surface. Lifecycle calls are forwarded to the view, and the player is released on
 * destroy.
 */
package com.core.example;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.core.BQLPicView;
import com.core.BQLVideoView;
import com.core.IBQLViewCallback;

import java.io.IOException;

/**
 * Shows the picture file named by EXTRA_PICTURE in a BQLPicView, or plays the video file named by
 * EXTRA_VIDEO in a BQLVideoView.
 */
public class PanoramaActivity extends Activity implements IBQLViewCallback {
	public static final String EXTRA_PICTURE = "picture";
	public static final String EXTRA_VIDEO = "video";
	private static final String TAG = "PanoramaActivity";

	private GLSurfaceView mView;
	private MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String picture = getIntent().getStringExtra(EXTRA_PICTURE);
		// When both extras are present, the picture extra wins.
		if(picture != null)
		{
			// decodeFile returns null for a file it cannot decode, and the BQLPicView constructor
			// throws on a null bitmap.
			mView = new BQLPicView(this, BitmapFactory.decodeFile(picture));
		}
		else
		{
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(getIntent().getStringExtra(EXTRA_VIDEO));
				mPlayer.setLooping(true);
				mPlayer.prepare();
			} catch (IOException e) {
				// A failed open is only logged, and the video view is still created.
				Log.e(TAG, "can NOT open video", e);
			}
			BQLVideoView video = new BQLVideoView(this);
			video.addCallback(this);
			mView = video;
		}
		setContentView(mView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarding onResume and onPause lets the GLSurfaceView's GL thread resume and pause with
		// the activity.
		mView.onResume();
	}

	@Override
	protected void onPause() {
		mView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// mPlayer is null in picture mode.
		if(mPlayer != null)
			mPlayer.release();
		super.onDestroy();
	}

	//视频渲染到BQLVideoView的Surface上
	public void surfaceCreated(Surface surface) {
		// The player starts only once the view has a Surface to render into.
		mPlayer.setSurface(surface);
		mPlayer.start();
	}

	public void surfaceChanged(Surface surface, int format, int w, int h) {
	}

	public void surfaceDestroyed(Surface surface) {
		// Pausing and clearing the Surface stops the player from drawing into a surface that is
		// going away. surfaceCreated attaches a new one later.
		mPlayer.pause();
		mPlayer.setSurface(null);
	}
}
