/*
 * Receives the Surface a video view draws into as it is created, resized and ended.
 */
package com.core;

import android.view.Surface;

public interface IBQLViewCallback {
	public void surfaceCreated(Surface surface);
	public void surfaceChanged(Surface surface, int format, int w, int h);
	public void surfaceDestroyed(Surface surface);
}
