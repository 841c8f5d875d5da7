/*
 * Robolectric tests that launch PanoramaActivity with each extra. They find the view it set as
 * content and drive that view's renderer by hand. A MediaPlayer shadow records the Surface the
 * activity passes to the player, so the video test can check that it is the view's own Surface and
 * that playback has started.
 */
package com.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.ViewGroup;

import com.core.BQLPicView;
import com.core.BQLVideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Runs the example as the GL thread would drive it: Robolectric's GLES20 draws nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanoramaActivityTest.SurfaceRecordingMediaPlayer.class)
public class PanoramaActivityTest {
	/**
	 * The rule gives each test a temporary directory for the picture file and removes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Robolectric's MediaPlayer, keeping the Surface it is given. */
	@Implements(MediaPlayer.class)
	public static class SurfaceRecordingMediaPlayer extends ShadowMediaPlayer {
		/**
		 * Holds the last Surface passed to setSurface, which is null after surfaceDestroyed.
		 */
		Surface surface;

		@Implementation
		protected void setSurface(Surface surface) {
			this.surface = surface;
		}
	}

	private static Object shownView(Intent intent) {
		// setup takes the activity through create, start and resume. setContentView puts the view
		// as the first child of the content frame.
		Activity activity = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void showsThePictureFile() throws Exception {
		File picture = folder.newFile("panorama.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A real 64x32 PNG is written so that decodeFile returns a bitmap and not null.
			Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BQLPicView view = (BQLPicView) shownView(new Intent().putExtra(PanoramaActivity.EXTRA_PICTURE, picture.getPath()));
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 1920, 1080);
		view.onDrawFrame(null);
		// The expected rate is 1.5 + 1920/1080 = 3.2778.
		assertEquals(1.5f + 1920f / 1080, view.getRate(), 1e-5f);
	}

	@Test
	public void playsTheVideoFileIntoTheViewsSurface() {
		String video = "/sdcard/panorama.mp4";
		// The media info is registered before the activity runs, so that prepare in onCreate finds
		// a data source with a duration of 10000 and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(10000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		// The listener captures the player that onCreate constructs.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		BQLVideoView view = (BQLVideoView) shownView(new Intent().putExtra(PanoramaActivity.EXTRA_VIDEO, video));
		view.onSurfaceCreated(null, null);

		SurfaceRecordingMediaPlayer shadow = Shadow.extract(player[0]);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		// mSurface is read by reflection to check that the player got exactly the Surface that
		// BQLVideoView made.
		assertSame(ReflectionHelpers.getField(view, "mSurface"), shadow.surface);
		assertTrue(shadow.surface.isValid());
	}
}
