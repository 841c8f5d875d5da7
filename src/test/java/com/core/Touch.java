/*
 * Builds MotionEvents for single-finger drags and two-finger pinches and dispatches them to a
 * view, so the view's touch handling runs as it would for real input. Every event shares one
 * timestamp. No ACTION_UP is ever sent, so each gesture is left open until the next ACTION_DOWN
 * starts a new one.
 */
package com.core;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

/**
 * Sends touch streams to a view through dispatchTouchEvent, as the window does.
 */
final class Touch {
	private Touch() {}

	/** One finger down at the first point, then moved through the others: x0, y0, x1, y1, ... */
	static void drag(View view, float... xy) {
		// The same time serves as both downTime and eventTime for every event in the stream.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		// Each later pair becomes one ACTION_MOVE. A call with only x0 and y0 sends just the down
		// event.
		for (int i = 2; i < xy.length; i += 2)
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
	}

	/** Two fingers land the first distance apart about a fixed centre, then move to each other distance. */
	static void pinch(View view, float... distances) {
		long time = SystemClock.uptimeMillis();
		// The first finger lands at the left point of the starting spread: for 400 apart, that is
		// x = 300, y = 500.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500 - distances[0] / 2, 500, 0));
		// Index 1 is encoded in the pointer-index bits, so the event says the second pointer has
		// gone down.
		view.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), distances[0]));
		for (int i = 1; i < distances.length; i++)
			view.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_MOVE, distances[i]));
	}

	private static MotionEvent twoFingers(long time, int action, float distance) {
		PointerProperties[] properties = new PointerProperties[2];
		PointerCoords[] coords = new PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			// The two fingers sit at 500 minus and plus half the distance, so a distance of 300
			// puts them at x = 350 and x = 650.
			coords[i].x = 500 + (i == 0 ? -distance : distance) / 2;
			coords[i].y = 500;
		}
		// Two pointers, with meta and button state 0, x and y precision 1, and device id, edge
		// flags, source and flags all 0.
		return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
