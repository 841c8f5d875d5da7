/*
 * Tests for BQLPicView, run under Robolectric, which call the GL renderer methods directly, the
 * way the GL thread would, and send touch streams through Touch. They cover four things: which
 * constructors accept input, when the bitmap is recycled, how the rate follows the surface size,
 * and how drags and pinches change the angles and the rate, including their clamping.
 */
package com.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BQLPicViewTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so a bitmap recycled in one test is never seen by
	 * another.
	 */
	private final Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);

	@Test
	public void onlyTheBitmapConstructorWithABitmapMakesAView() {
		// The null-bitmap constructor, the no-bitmap constructor and the attribute-set constructor
		// must all throw.
		assertThrows(IllegalArgumentException.class, () -> new BQLPicView(context, (Bitmap) null));
		assertThrows(IllegalArgumentException.class, () -> new BQLPicView(context));
		assertThrows(IllegalArgumentException.class, () -> new BQLPicView(context, Robolectric.buildAttributeSet().build()));
	}

	@Test
	public void theBitmapIsUploadedForEachNewSurfaceAndRecycledWhenTheViewIsDetached() {
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		BQLPicView view = new BQLPicView(context, bitmap);
		activity.get().setContentView(view);
		// The GL10 and EGLConfig arguments are passed as null.
		view.onSurfaceCreated(null, null);
		// Pausing loses the GL context, so a resume creates the surface again.
		view.onPause();
		view.onResume();
		view.onSurfaceCreated(null, null);
		// Creating the surface twice must not have recycled the bitmap.
		assertFalse(bitmap.isRecycled());
		// Destroying the activity detaches the view from its window, and detaching is what
		// recycles the bitmap.
		activity.pause().stop().destroy();
		assertTrue(bitmap.isRecycled());
	}

	@Test
	public void aSizeChangeSetsTheRateFromTheAspect() {
		BQLPicView view = new BQLPicView(context, bitmap);
		view.onSurfaceChanged(null, 1920, 1080);
		// The expected rate is the long side over the short side on top of a base: 1.5 + 1.7778 =
		// 3.2778 in landscape and 2.2 + 1.7778 = 3.9778 in portrait.
		assertEquals(1.5f + 1920f / 1080, view.getRate(), 1e-5f);
		view.onSurfaceChanged(null, 1080, 1920);
		assertEquals(2.2f + 1920f / 1080, view.getRate(), 1e-5f);
	}

	@Test
	public void theRateAndAnglesAreSetAndReadFromCode() {
		BQLPicView view = new BQLPicView(context, bitmap);
		view.setInitRateAngleXY(2f, 10f, 20f);
		assertEquals(2f, view.getRate(), 0f);
		assertEquals(10f, view.getAngleX(), 0f);
		assertEquals(20f, view.getAngleY(), 0f);
		// Whether the flag is true or false, the getters report the new value at once.
		view.setRenderRate(1f, true);
		view.setRenderAngleXY(30f, -40f, false);
		assertEquals(1f, view.getRate(), 0f);
		assertEquals(30f, view.getAngleX(), 0f);
		assertEquals(-40f, view.getAngleY(), 0f);
	}

	@Test
	public void aDragTurnsTheViewByATenthOfItsLengthAndAngleYStopsAtNinety() {
		BQLPicView view = new BQLPicView(context, bitmap);
		// The expected values start from angleX -90 and angleY 0. Moving from (500,500) to
		// (400,300) gives dx -100 and dy -200, which add +10 to angleX and +20 to angleY.
		Touch.drag(view, 500, 500, 400, 300);
		assertEquals(-90f + 10f, view.getAngleX(), 1e-4f);
		assertEquals(20f, view.getAngleY(), 1e-4f);
		// A dy of -1000 would add 100 to angleY (20 to 120), but the value clamps at 90. A dy of
		// +2000 then takes 90 to -110, which clamps at -90.
		Touch.drag(view, 500, 500, 500, -500);
		assertEquals(90f, view.getAngleY(), 0f);
		Touch.drag(view, 500, 500, 500, 2500);
		assertEquals(-90f, view.getAngleY(), 0f);
	}

	@Test
	public void closingFingersRaiseTheRateFromTheFirstMoveAndSpreadingLowersIt() {
		BQLPicView view = new BQLPicView(context, bitmap);
		// Starting from a rate of 3.2, closing the fingers from 400 apart to 300 raises the rate
		// by 0.1. The single spread from 300 to 400 lowers it by only 0.05.
		Touch.pinch(view, 400, 320, 300);
		assertEquals(3.2f + 0.1f, view.getRate(), 1e-4f);
		Touch.pinch(view, 300, 400);
		assertEquals(3.2f + 0.05f, view.getRate(), 1e-4f);
	}

	@Test
	public void pinchingStopsAtTheRateLimits() {
		BQLPicView view = new BQLPicView(context, bitmap);
		view.setRenderRate(4.48f, false);
		// Closing the fingers from a rate of 4.48 pushes it to the BQL_PIC_MIN_RATE bound, where
		// it stops. Spreading them from 0.12 stops it at BQL_PIC_MAX_RATE.
		Touch.pinch(view, 400, 390, 380);
		assertEquals(BQLPicView.BQL_PIC_MIN_RATE, view.getRate(), 0f);
		view.setRenderRate(0.12f, false);
		Touch.pinch(view, 300, 310, 320);
		assertEquals(BQLPicView.BQL_PIC_MAX_RATE, view.getRate(), 0f);
	}
}
