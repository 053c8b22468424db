/*
 * Wraps the platform ScaleGestureDetector. The constructor adapts each platform callback so the
 * given listener receives this wrapper instead of the platform detector. The remaining methods
 * pass touch events and queries straight through, so callers only deal with this type.
 */
package com.renvirix.comicviewer.subclass;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector for ImageViewLayout; Android's ScaleGestureDetector does the detecting and its
 * events reach the listener with this detector.
 */
public class ScaleGestureDetectorEx {

	/**
	 * Defaults: onScaleBegin returns true so a pinch starts, and onScale returns false. With
	 * false, the platform detector keeps measuring the factor from the last accepted event instead
	 * of restarting.
	 */
	public static class SimpleOnScaleGestureExListener {
		public boolean onScale(ScaleGestureDetectorEx detector) {
			return false;
		}

		public boolean onScaleBegin(ScaleGestureDetectorEx detector) {
			return true;
		}

		public boolean onScaleEnd(ScaleGestureDetectorEx detector) {
			return false;
		}
	}

	private final ScaleGestureDetector mDetector;

	public ScaleGestureDetectorEx(Context context, final SimpleOnScaleGestureExListener listener) {
		mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			public boolean onScale(ScaleGestureDetector detector) {
				return listener.onScale(ScaleGestureDetectorEx.this);
			}

			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return listener.onScaleBegin(ScaleGestureDetectorEx.this);
			}

			// The platform's onScaleEnd returns nothing, so the listener's boolean is dropped.
			public void onScaleEnd(ScaleGestureDetector detector) {
				listener.onScaleEnd(ScaleGestureDetectorEx.this);
			}
		});
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	public boolean isInProgress() {
		return mDetector.isInProgress();
	}

	/**
	 * This is the ratio since the last onScale that returned true, for example 1.1 after spreading
	 * the fingers by a tenth.
	 */
	public float getScaleFactor() {
		return mDetector.getScaleFactor();
	}

	public float getFocusX() {
		return mDetector.getFocusX();
	}

	public float getFocusY() {
		return mDetector.getFocusY();
	}
}
