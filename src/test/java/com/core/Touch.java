package com.core;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sends touch streams to a view through dispatchTouchEvent, as the window does.
 */
final class Touch {
	private Touch() {}

	/** One finger down at the first point, then moved through the others: x0, y0, x1, y1, ... */
	static void drag(View view, float... xy) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2)
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
	}

}
