package com.renvirix.comicviewer;

import android.content.Context;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The page view of ImageViewLayout: pans the page within its bounds and tells which page edges
 * are in view.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	private static final float EDGE_SLOP = 1.0f;
	private static final float TRACKBALL_STEP = 50.0f;

	private boolean mEnableTrackballScroll = false;

	public ImageViewTouch(Context context) {
		super(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableTrackballScroll(boolean enable) {
		mEnableTrackballScroll = enable;
	}

	public void postTranslateCenter(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
		if (mListener != null) {
			mListener.onScrollingCompleted();
		}
	}

	/**
	 * Pans in steps over durationMs, or at once for 0.
	 */
	public void postTranslateCenter(final float dx, final float dy, final int durationMs) {
		if (durationMs <= 0) {
			postTranslateCenter(dx, dy);
			return;
		}
		final long startTime = SystemClock.uptimeMillis();
		mHandler.post(new Runnable() {
			private float mDoneX = 0;
			private float mDoneY = 0;

			public void run() {
				float t = Math.min(1.0f, (float)(SystemClock.uptimeMillis() - startTime) / durationMs);
				postTranslateCenter(dx * t - mDoneX, dy * t - mDoneY);
				mDoneX = dx * t;
				mDoneY = dy * t;
				if (t < 1.0f) {
					mHandler.post(this);
				}
			}
		});
	}

	/**
	 * True when the page's edge on that side is in view, so a swipe that way turns the page.
	 */
	public boolean isFlingable(Direction dir) {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return true;
		}
		switch (dir) {
		case LEFT:
			return rect.left >= -EDGE_SLOP;
		case RIGHT:
			return rect.right <= getWidth() + EDGE_SLOP;
		case TOP:
			return rect.top >= -EDGE_SLOP;
		case BOTTOM:
			return rect.bottom <= getHeight() + EDGE_SLOP;
		default:
			return true;
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (mEnableTrackballScroll && event.getAction() == MotionEvent.ACTION_MOVE) {
			postTranslateCenter(-event.getX() * TRACKBALL_STEP, -event.getY() * TRACKBALL_STEP);
			return true;
		}
		return super.onTrackballEvent(event);
	}
}
