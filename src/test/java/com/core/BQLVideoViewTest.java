/*
 * Tests for BQLVideoView that drive its renderer methods by hand. A Recorder stands in for a
 * player, so the tests can check which Surface is handed out, with what size, and on which thread
 * its end is reported. Two Robolectric shadows let tests make GL program creation fail and count
 * calls to SurfaceTexture.updateTexImage. Touch streams check that drags turn the angles the
 * opposite way from BQLPicView, while the pinch and rate rules stay the same.
 */
package com.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSurfaceTexture;

@RunWith(RobolectricTestRunner.class)
public class BQLVideoViewTest {
	/**
	 * Each test gets a fresh view, because JUnit creates a new instance per test method.
	 */
	private final BQLVideoView view = new BQLVideoView(RuntimeEnvironment.getApplication());
	private final Recorder callback = new Recorder();

	/** A player's side of IBQLViewCallback: keeps what it is handed, and where. */
	static class Recorder implements IBQLViewCallback {
		/**
		 * Each field stays null until its callback runs, so a null field means that callback never
		 * ran or was handed null.
		 */
		Surface created, changed, destroyed;
		int format = -1, width, height;
		Thread destroyedOn;
		/**
		 * surfaceDestroyed runs on a thread other than the test's, so the test has to wait on this
		 * latch before reading destroyed and destroyedOn.
		 */
		final CountDownLatch destroyedCalled = new CountDownLatch(1);

		public void surfaceCreated(Surface surface) {
			created = surface;
		}

		public void surfaceChanged(Surface surface, int format, int w, int h) {
			changed = surface;
			this.format = format;
			width = w;
			height = h;
		}

		public void surfaceDestroyed(Surface surface) {
			destroyed = surface;
			destroyedOn = Thread.currentThread();
			destroyedCalled.countDown();
		}
	}

	/** Robolectric's GLES20, whose program creation can be made to fail. */
	@Implements(GLES20.class)
	public static class FailingProgramGLES20 extends ShadowGLES20 {
		/**
		 * The flag is static and outlives a test, so each test that uses it sets it explicitly
		 * before creating a surface.
		 */
		static boolean fail;

		@Implementation
		protected static int glCreateProgram() {
			// GL reports a failed glCreateProgram as 0; any nonzero value counts as a program
			// handle.
			return fail ? 0 : 1;
		}
	}

	/** Robolectric's SurfaceTexture, counting the frames latched. */
	@Implements(SurfaceTexture.class)
	public static class CountingSurfaceTexture extends ShadowSurfaceTexture {
		/**
		 * The counter is static and shared, so the test resets it after setup, just before
		 * counting.
		 */
		static int updates;

		@Implementation
		protected void updateTexImage() {
			updates++;
		}
	}

	@Test
	public void theCallbackGetsTheSurfaceItsSizeAndItsEndAtPause() throws InterruptedException {
		view.addCallback(callback);
		view.onSurfaceCreated(null, null);
		assertNotNull(callback.created);
		assertTrue(callback.created.isValid());

		view.onSurfaceChanged(null, 1280, 720);
		assertSame(callback.created, callback.changed);
		// The view reports format 0 and the surface's own width and height. The rate becomes 1.5 +
		// 1280/720 = 3.2778.
		assertEquals(0, callback.format);
		assertEquals(1280, callback.width);
		assertEquals(720, callback.height);
		assertEquals(1.5f + 1280f / 720, view.getRate(), 1e-5f);

		view.onPause();
		// onPause reports the surface's end from another thread, so the test waits up to 5 seconds
		// for it.
		assertTrue(callback.destroyedCalled.await(5, TimeUnit.SECONDS));
		assertSame(callback.created, callback.destroyed);
		assertNotSame(Thread.currentThread(), callback.destroyedOn);
	}

	@Test
	@Config(shadows = FailingProgramGLES20.class)
	public void aFailedSurfaceCreationHandsOnNoSurface() {
		view.addCallback(callback);
		FailingProgramGLES20.fail = false;
		view.onSurfaceCreated(null, null);
		assertNotNull(callback.created);

		FailingProgramGLES20.fail = true;
		// When creation fails on a later surface, the callback is handed a null Surface in place
		// of the old one. A size change after that leaves changed at null.
		view.onSurfaceCreated(null, null);
		assertNull(callback.created);
		view.onSurfaceChanged(null, 1280, 720);
		assertNull(callback.changed);
	}

	@Test
	@Config(shadows = CountingSurfaceTexture.class)
	public void aFrameThatArrivesIsLatchedAtTheNextDraw() {
		view.addCallback(callback);
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 1280, 720);
		CountingSurfaceTexture.updates = 0;
		// With no frame available yet, a draw latches nothing.
		view.onDrawFrame(null);
		assertEquals(0, CountingSurfaceTexture.updates);
		view.onFrameAvailable(null);
		view.onDrawFrame(null);
		// One onFrameAvailable latches exactly one frame. The second draw finds no new frame and
		// leaves the count at 1.
		view.onDrawFrame(null);
		assertEquals(1, CountingSurfaceTexture.updates);
	}

	@Test
	public void theRateAndAnglesAreSetAndReadFromCode() {
		view.setInitRateAngleXY(2f, 10f, 20f);
		assertEquals(2f, view.getRate(), 0f);
		assertEquals(10f, view.getAngleX(), 0f);
		assertEquals(20f, view.getAngleY(), 0f);
		view.setRenderRate(1f, true);
		view.setRenderAngleXY(30f, -40f, false);
		assertEquals(1f, view.getRate(), 0f);
		assertEquals(30f, view.getAngleX(), 0f);
		assertEquals(-40f, view.getAngleY(), 0f);
	}

	@Test
	public void aSecondCallbackReplacesTheFirst() {
		Recorder first = new Recorder();
		view.addCallback(first);
		// addCallback keeps only the last callback, so first never hears of the surface.
		view.addCallback(callback);
		view.onSurfaceCreated(null, null);
		assertNull(first.created);
		assertNotNull(callback.created);
	}

	@Test
	public void aDragTurnsTheOtherWayFromThePictureAndAngleYStopsAtNinety() {
		// The same drag as in the picture test moves angleX by -10 (from -90 to -100) and angleY
		// by -20. Here the dy of -1000 drives angleY down to -90, and the dy of +2000 drives it up
		// to 90.
		Touch.drag(view, 500, 500, 400, 300);
		assertEquals(-90f - 10f, view.getAngleX(), 1e-4f);
		assertEquals(-20f, view.getAngleY(), 1e-4f);
		Touch.drag(view, 500, 500, 500, -500);
		assertEquals(-90f, view.getAngleY(), 0f);
		Touch.drag(view, 500, 500, 500, 2500);
		assertEquals(90f, view.getAngleY(), 0f);
	}

	@Test
	public void closingFingersRaiseTheRateFromTheFirstMoveAndSpreadingLowersIt() {
		Touch.pinch(view, 400, 320, 300);
		assertEquals(3.2f + 0.1f, view.getRate(), 1e-4f);
		Touch.pinch(view, 300, 400);
		assertEquals(3.2f + 0.05f, view.getRate(), 1e-4f);
	}

	@Test
	public void pinchingStopsAtTheRateLimits() {
		view.setRenderRate(4.48f, false);
		Touch.pinch(view, 400, 390, 380);
		assertEquals(BQLVideoView.BQL_VIDEO_MIN_RATE, view.getRate(), 0f);
		view.setRenderRate(0.12f, false);
		Touch.pinch(view, 300, 310, 320);
		assertEquals(BQLVideoView.BQL_VIDEO_MAX_RATE, view.getRate(), 0f);
	}
}
