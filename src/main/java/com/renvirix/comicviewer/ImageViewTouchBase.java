package com.renvirix.comicviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renvirix.comicviewer.ComicConfig.FitStyle;
import com.renvirix.comicviewer.ComicConfig.ReadDirection;

/**
 * ImageView (scale type MATRIX) that shows one page bitmap. A base matrix fits the page, or one half
 * of a divided wide page, by the fit style; a second matrix holds the user's zoom and pan on top
 * of it, so a scale of 1.0 is the fitted page.
 */
public class ImageViewTouchBase extends ImageView {

	public enum Direction {
		LEFT(0),
		CENTER(1),
		RIGHT(2),
		TOP(3),
		BOTTOM(4);

		private int _value;

		Direction(int value) { _value = value; }
		public int value() { return _value; }
	};

	public interface Recycler {
		void recycle(Bitmap b);
	}

	public interface ImageViewListener {
		void onZoomCompleted();
		void onScrollingCompleted();
	}

	private static final float MAX_ZOOM = 3.0f;
	private static final float ZOOM_STEP = 1.25f;

	protected final Matrix mBaseMatrix = new Matrix();
	protected final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	protected Bitmap mBitmap;
	private int mBitmapPosition = -1;
	private Recycler mRecycler;
	protected ImageViewListener mListener;
	protected final Handler mHandler = new Handler();

	private FitStyle mFitStyle = FitStyle.AUTO;
	private ReadDirection mReadDirection = ReadDirection.LEFT_RIGHT;
	private boolean mDividePage = false;
	private int mDividePageIndex = 0;

	public ImageViewTouchBase(Context context) {
		this(context, null);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setRecycler(Recycler recycler) {
		mRecycler = recycler;
	}

	public void setImageViewListener(ImageViewListener listener) {
		mListener = listener;
	}

	public int getBitmapPosition() {
		return mBitmapPosition;
	}

	/**
	 * Shows the bitmap as page position. With resetscale the zoom and pan start anew, and a divided
	 * page starts at the half that this view's read direction reads first; without it they are
	 * kept (a full image replacing its thumbnail).
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, int position, boolean resetscale) {
		Bitmap old = mBitmap;
		mBitmap = bitmap;
		mBitmapPosition = (bitmap == null) ? -1 : position;
		if (bitmap == null) {
			setImageDrawable(null);
		} else {
			setImageBitmap(bitmap);
		}
		if (old != null && old != bitmap && mRecycler != null) {
			mRecycler.recycle(old);
		}
		if (resetscale) {
			mSuppMatrix.reset();
			mDividePageIndex = (mReadDirection == ReadDirection.RIGHT_LEFT) ? 1 : 0;
		}
		updateBaseMatrix();
	}

	public void clear() {
		setImageBitmapResetBase(null, -1, true);
	}

	public void setFitStyle(FitStyle style) {
		if (style != null) {
			mFitStyle = style;
			mSuppMatrix.reset();
			updateBaseMatrix();
		}
	}

	public void setReadDirection(ReadDirection direction) {
		if (direction != null) {
			mReadDirection = direction;
			updateBaseMatrix();
		}
	}

	public ReadDirection getReadDirection() {
		return mReadDirection;
	}

	public void setDividePage(boolean divide) {
		mDividePage = divide;
		updateBaseMatrix();
	}

	/**
	 * True only while the shown page is wider than tall and dividing is on.
	 */
	public boolean isDividePage() {
		return mDividePage && mBitmap != null && mBitmap.getWidth() > mBitmap.getHeight();
	}

	public int getDividePageIndex() {
		return mDividePageIndex;
	}

	public void setDividePageIndex(int index) {
		mDividePageIndex = index;
		mSuppMatrix.reset();
		updateBaseMatrix();
	}

	/**
	 * The part of the bitmap that is the page: the whole bitmap, or the half of a divided page
	 * by side, index 0 the left half and 1 the right half in either read direction.
	 */
	protected RectF getPageRect() {
		if (mBitmap == null) {
			return null;
		}
		float w = mBitmap.getWidth();
		float h = mBitmap.getHeight();
		if (!isDividePage()) {
			return new RectF(0, 0, w, h);
		}
		return (mDividePageIndex == 0) ? new RectF(0, 0, w / 2, h) : new RectF(w / 2, 0, w, h);
	}

	/**
	 * The page as it stands on the view now.
	 */
	protected RectF getDisplayRect() {
		RectF rect = getPageRect();
		if (rect != null) {
			getImageViewMatrix().mapRect(rect);
		}
		return rect;
	}

	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		RectF page = getPageRect();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (page != null && viewWidth > 0 && viewHeight > 0) {
			float scale;
			if (mFitStyle == FitStyle.HEIGHT) {
				scale = viewHeight / page.height();
			} else if (mFitStyle == FitStyle.WIDTH) {
				scale = viewWidth / page.width();
			} else {
				scale = Math.min(viewWidth / page.width(), viewHeight / page.height());
			}
			float width = page.width() * scale;
			float height = page.height() * scale;
			float dx = 0;
			if (width < viewWidth) {
				dx = (viewWidth - width) / 2;
			} else if (mReadDirection == ReadDirection.RIGHT_LEFT) {
				dx = viewWidth - width;
			}
			float dy = (height < viewHeight) ? (viewHeight - height) / 2 : 0;
			mBaseMatrix.postTranslate(-page.left, -page.top);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(getImageViewMatrix());
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateBaseMatrix();
		center();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isDividePage()) {
			// Only the divided half is the page; the other half stays hidden.
			canvas.save();
			canvas.clipRect(getDisplayRect());
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public void setScale(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public float minZoom() {
		return 1.0f;
	}

	public float maxZoom() {
		return MAX_ZOOM;
	}

	/**
	 * Keeps the page inside the view: a page smaller than the view is centred, a larger one may
	 * not leave a gap at any edge.
	 */
	protected void center() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= viewWidth) {
			dx = (viewWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < viewWidth) {
			dx = viewWidth - rect.right;
		}
		if (rect.height() <= viewHeight) {
			dy = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight) {
			dy = viewHeight - rect.bottom;
		}
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(minZoom(), Math.min(scale, maxZoom()));
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		center();
		if (mListener != null) {
			mListener.onZoomCompleted();
		}
	}

	public void zoomTo(float scale, int durationMs) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	/**
	 * Zooms in steps over durationMs, or at once for 0.
	 */
	protected void zoomTo(final float scale, final float centerX, final float centerY, final int durationMs) {
		if (durationMs <= 0) {
			zoomTo(scale, centerX, centerY);
			return;
		}
		final float oldScale = getScale();
		final long startTime = SystemClock.uptimeMillis();
		mHandler.post(new Runnable() {
			public void run() {
				long now = SystemClock.uptimeMillis();
				float t = Math.min(1.0f, (float)(now - startTime) / durationMs);
				zoomTo(oldScale + (scale - oldScale) * t, centerX, centerY);
				if (t < 1.0f) {
					mHandler.post(this);
				}
			}
		});
	}

	/**
	 * Brings the point to the middle of the view, then zooms there.
	 */
	public void zoomToPoint(float scale, float pointX, float pointY, int durationMs) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		mSuppMatrix.postTranslate(centerX - pointX, centerY - pointY);
		zoomTo(scale, centerX, centerY, durationMs);
	}

	public void zoomIn() {
		zoomTo(getScale() * ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
	}

	public void zoomOut() {
		zoomTo(getScale() / ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
	}
}
