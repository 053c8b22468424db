/*
 * Hosts a row of zoomable image views, one per Direction value, laid side by side one page width
 * apart, and turns taps, swipes and pinches into page turns, pans and zooms on the centre view. A
 * page turn scrolls the row by one width through scrollByOffset, which clears the per-slot loaded
 * flags and tells the listener. The listener then feeds bitmaps back through
 * setImageBitmapResetBase, whose centre call scrolls back to the centre slot. Under right-to-left
 * reading, LEFT and RIGHT are swapped whenever a direction is mapped to a child index or an
 * offset. Touches go to the scale detector first, and only non-pinch gestures reach the gesture
 * detector; shared flags block scrolling and the next fling right after a pinch.
 */
package com.renvirix.comicviewer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvirix.comicviewer.ComicConfig.FitStyle;
import com.renvirix.comicviewer.ComicConfig.ReadDirection;
import com.renvirix.comicviewer.ImageViewTouchBase.Direction;
import com.renvirix.comicviewer.subclass.ScaleGestureDetectorEx;
import com.renvirix.comicviewer.subclass.Utils;

public class ImageViewLayout extends ViewGroup implements
		ImageViewTouchBase.ImageViewListener {

	private final boolean LOG_DEBUG = false;

	private static final String TAG = "ImageViewLayout";

	/**
	 * Sentinel colour string meaning the background is taken from each new centre bitmap's pixel
	 * at (2,2) instead of a fixed colour.
	 */
	public static final String AUTO_BACKGROUND = "-1";
	
	/**
	 * Upper bound on the fling distance; the resource dimension read in init can only lower it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;

	/**
	 * Duration passed to postTranslateCenter for animated pans when a page cannot be turned.
	 */
	private static final int SCROLL_TO_ANIMATION_INTERVAL = 60;

	/**
	 * Minimum horizontal fling speed, in pixels per second, that onFling accepts; slower flings
	 * are ignored.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	private ScaleGestureDetectorEx mScaleDetector;

	private GestureDetector mGestureDetector;

	private int mMinFlingDistance;

	private ImageViewLayoutListener mImageViewLayoutListener;

	private int mScreenWidth;

	/**
	 * One flag per child slot, indexed by Direction.value(); it is true once a non-null bitmap has
	 * been set there since the last scrollByOffset, so page turns skip asking the listener to load
	 * that slot again.
	 */
	private boolean[] mImageLoaded = new boolean[ImageViewTouchBase.Direction.values().length];

	/**
	 * True between onScaleBegin and onScaleEnd; long presses are suppressed while it is set.
	 */
	private boolean mScaling;

	/**
	 * Cumulative pinch zoom, clamped and floored to one decimal in onScale and reset to 1 whenever
	 * a bitmap is set.
	 */
	private float mScaleFactor = 1.0f;

	/**
	 * Last zoom actually applied during the current pinch; -1 forces the first step of a new pinch
	 * to zoom.
	 */
	private float mOldScaleFactor = -1.0f;

	private Handler mHandler = new Handler();

	private ReadDirection mReadDirection = ReadDirection.LEFT_RIGHT;
	
	/**
	 * Which way the last scrollByOffset moved, read by setImageBitmapResetBase to carry the
	 * neighbour's read direction onto the centre view.
	 */
	private Direction mFlingDirection;
	
	/**
	 * Colour string exactly as given, kept so AUTO_BACKGROUND can be recognised when a centre
	 * bitmap arrives.
	 */
	private String mBackgroundColor;
	
	private boolean mIgnoreFling = false;
	
	/**
	 * True for 500 ms after a pinch ends; onScroll and onFling do nothing while it is set.
	 */
	private boolean mPreventScroll = false;

	public ImageViewLayout(Context context) {
		this(context, null);
	}

	public ImageViewLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * Without multitouch, mScaleDetector stays null, and every null check on it falls back to
	 * plain gesture handling.
	 */
	private void init(Context context) {
		clearImageLoaded();

		mGestureDetector = new GestureDetector(context, new MyGestureListener());

		PackageManager pm = context.getPackageManager();
		if (pm
				.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
			mScaleDetector = new ScaleGestureDetectorEx(context,
					new ScaleListener());
		} else {
			Log.w(TAG, "Does not support multi touch...");
		}

		Resources res = getResources();
		// The fling distance is the smaller of the fixed bound and the resource value: a 40 px
		// dimension gives 40, an 80 px one gives 50.
		mMinFlingDistance = Math.min(SWIPE_MIN_DISTANCE, res.getDimensionPixelSize(R.dimen.imageview_fling_min_dist));
		if (LOG_DEBUG)
			Log.d(TAG, "Fling Distance:" + mMinFlingDistance + " " + SWIPE_MIN_DISTANCE);

	}

	/**
	 * Callbacks to the owner; requestImageLoad returns whether a page turn may go ahead, and
	 * onVibrator(-1) is called before page turns started by a fling or an edge tap.
	 */
	public interface ImageViewLayoutListener {
		boolean requestImageLoad(ImageViewTouchBase.Direction dir);
		void onImageLoadCompleted(int bitmapPosition);
		void onFlingDone(ImageViewTouchBase.Direction dir);
		void onZoomChanged(float scale);
		void onLongPress(MotionEvent e);
		void onSingleTapUp(MotionEvent e);		
		void onSingleTapConfirmed(MotionEvent e, Direction direction);
		void onDoubleTap(MotionEvent e);
		void onChangedPage();
		void onVibrator(int milliseconds);
	}

	public void setImageViewLayoutListener(ImageViewLayoutListener listener) {
		mImageViewLayoutListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (LOG_DEBUG)
			Log.d(TAG, "onLayout:changed=" + changed + ",l=" + l + ",t=" + t
					+ ",r=" + r + ",b=" + b);
		// Lays children out only when the bounds change: child i spans mScreenWidth*(i-1) to
		// mScreenWidth*i, so with r=1080, child 0 sits at -1080..0, child 1 at 0..1080 and child 2
		// at 1080..2160. The right edge r serves as the page width.
		if (changed) {
			mScreenWidth = r;
			for (int i = 0; i < getChildCount(); i++) {
				ImageViewTouch imageview = (ImageViewTouch) getChildAt(i);
				imageview.layout(getPositionOf(i), t, getPositionOf(i + 1), b);
			}
		}

	}

	@Override
	protected void onFinishInflate() {
		Context context = this.getContext();

		Resources res = getContext().getResources();
		int count = ImageViewTouchBase.Direction.values().length;
		// Children are added in Direction value order, so Direction.value() doubles as the child
		// index; each child reports zoom completion back through this layout's ImageViewListener.
		for (int i = 0; i < count; i++) {
			ImageViewTouch imageview = new ImageViewTouch(context);
			imageview.setTag(i);
			imageview.setScaleType(ImageView.ScaleType.MATRIX);
			imageview.setBackgroundColor(res
					.getColor(R.color.image_view_layout));
			imageview.setFocusableInTouchMode(true);
			imageview.setImageViewListener(this);
			// The drawing cache lets getImageBitmap(false) read what the view currently shows.
			imageview.setDrawingCacheEnabled(true);
			addViewInLayout(imageview, i, new LayoutParams(getWidth(),
					LayoutParams.FILL_PARENT));
		}
		super.onFinishInflate();
	}

	@Override
	public void onZoomCompleted() {
		if (mImageViewLayoutListener != null) {
			mImageViewLayoutListener.onZoomChanged(getScale());
		}
	}

	@Override
	public void onScrollingCompleted() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		// The fling that ends a pinch is ignored only within that gesture.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mIgnoreFling = false;
		}
		if (mScaleDetector != null) {
			mScaleDetector.onTouchEvent(event);
			result = mScaleDetector.isInProgress();
		}
		if (!result) {
			mGestureDetector.onTouchEvent(event);
		}

		return true;
	}

	/**
	 * The raw string is stored before the auto value is substituted, so later centre bitmaps can
	 * pick their own colour; Color.parseColor throws IllegalArgumentException for a string it
	 * cannot parse.
	 */
	public void setBackgroundColor(String color) {
		mBackgroundColor = color;
		if( AUTO_BACKGROUND.equals(color)) {
			color = getContext().getString(R.string.default_back_color_values);
		}
		for (int i = 0; i < getChildCount(); i++) {
			ImageViewTouch imageview = (ImageViewTouch) getChildAt(i);
			imageview.setBackgroundColor(Color.parseColor(color));
		}
	}

	/**
	 * Linear search over all children for one currently holding the given bitmap position.
	 */
	public boolean hasBitmapPosition(int pos) {
		boolean res = false;
		for (int i = 0; i < getChildCount(); i++) {
			ImageViewTouch imageview = (ImageViewTouch) getChildAt(i);
			if (pos == imageview.getBitmapPosition()) {
				res = true;
				break;
			}
		}
		return res;
	}

	private void clearImageLoaded() {
		for (int i = 0; i < mImageLoaded.length; i++) {
			mImageLoaded[i] = false;
		}
	}

	/**
	 * Goes back one step: to the first half of a split page if possible, otherwise by a scroll of
	 * one width. The edge test uses the physical LEFT side of the centre view, while the load
	 * request uses the logical direction, which is RIGHT under right-to-left reading.
	 */
	public void previousPage() {
		if (mImageViewLayoutListener != null) {
			ImageViewTouch imageview = getImageView();
			if (imageview.isDividePage()
					&& imageview.getDividePageIndex() == 1) {
				imageview.setDividePageIndex(0);
				mImageViewLayoutListener.onChangedPage();
			} else {
				Direction dir;
				if (mReadDirection == ReadDirection.LEFT_RIGHT) {
					dir = Direction.LEFT;
				} else {
					dir = Direction.RIGHT;
				}
				boolean req = true;
				// When the centre view is not flingable to the left, the image is panned right by
				// one view width instead of turning the page.
				if (isFlingable(Direction.LEFT)) {
					if (!mImageLoaded[dir.value()]) {
						// A slot that is already loaded skips the request; a listener returning
						// false cancels the scroll.
						req = mImageViewLayoutListener.requestImageLoad(dir);
					}
					if (req) {
						scrollByOffset(-mScreenWidth);
					}
				} else {
					int scrollDistance = getWidth();
					imageview.postTranslateCenter(scrollDistance, 0,
							SCROLL_TO_ANIMATION_INTERVAL);
				}
			}
		}
	}

	/**
	 * Mirrors previousPage: the second half of a split page comes first, then a scroll to
	 * +mScreenWidth, or a leftward pan when the centre view is not flingable to the right.
	 */
	public void nextPage() {
		if (mImageViewLayoutListener != null) {
			ImageViewTouch imageview = getImageView();
			if (imageview.isDividePage()
					&& imageview.getDividePageIndex() == 0) {
				imageview.setDividePageIndex(1);
				mImageViewLayoutListener.onChangedPage();
			} else {
				Direction dir;
				if (mReadDirection == ReadDirection.LEFT_RIGHT) {
					dir = Direction.RIGHT;
				} else {
					dir = Direction.LEFT;
				}

				boolean req = true;
				if (isFlingable(Direction.RIGHT)) {
					if (!mImageLoaded[dir.value()]) {
						req = mImageViewLayoutListener.requestImageLoad(dir);
					}
					if (req) {
						scrollByOffset(mScreenWidth);
					}
				} else {
					int scrollDistance = getWidth();
					imageview.postTranslateCenter(-scrollDistance, 0,
							SCROLL_TO_ANIMATION_INTERVAL);
				}
			}
		}
	}

	/**
	 * With fullimage, returns the centre drawable's own bitmap, cast to BitmapDrawable; otherwise
	 * returns the centre child's drawing cache after the parent rebuilds its cache.
	 */
	public Bitmap getImageBitmap(boolean fullimage) {
		Bitmap bitmap = null;
		ImageViewTouch imageview = getImageView();
		if (imageview != null) {
			if (fullimage) {
				BitmapDrawable drawable = (BitmapDrawable) imageview
						.getDrawable();
				if (drawable != null) {
					bitmap = drawable.getBitmap();
				}
			} else {
				View parentView = (View) imageview.getParent();
				if( parentView != null){
					parentView.buildDrawingCache();
					bitmap = imageview
							.getDrawingCache();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Entry point for the listener to fill a slot: it sets the view's read direction, then the
	 * bitmap. A centre update scrolls back to the centre slot, restores the second half of a split
	 * page when position_index is 1, and reports completion only when resetscale is true.
	 */
	public void setImageBitmapResetBase(ImageViewTouchBase.Direction dir,
			Bitmap bitmap, int position, int position_index, boolean resetscale) {

		if (LOG_DEBUG)
			Log.d(TAG, String.format(
					"setImageBitmapResetBase=%d(resetbase=%b), dir=%d",
					position, resetscale, dir.value()));

		ImageViewTouch imageview = getImageView(dir);
		ReadDirection direction = mReadDirection;
		// Side slots get fixed directions: in left-to-right reading, the view fetched as LEFT is
		// set right-to-left and RIGHT left-to-right, and the reverse under right-to-left. The
		// centre copies the direction of the view it was scrolled from, or keeps the layout's
		// direction when mFlingDirection is null or CENTER.
		if (mReadDirection == ReadDirection.LEFT_RIGHT) {
			if (dir == Direction.LEFT) {
				direction = ReadDirection.RIGHT_LEFT;
			} else if (dir == Direction.RIGHT) {
				direction = ReadDirection.LEFT_RIGHT;
			} else if (mFlingDirection != null) {
				if (mFlingDirection == Direction.LEFT) {
					direction = getImageView(Direction.LEFT).getReadDirection();
				} else if (mFlingDirection == Direction.RIGHT) {
					direction = getImageView(Direction.RIGHT)
							.getReadDirection();
				}
			}
		} else if (mReadDirection == ReadDirection.RIGHT_LEFT) {
			if (dir == Direction.LEFT) {
				direction = ReadDirection.LEFT_RIGHT;
			} else if (dir == Direction.RIGHT) {
				direction = ReadDirection.RIGHT_LEFT;
			} else if (mFlingDirection != null) {
				if (mFlingDirection == Direction.LEFT) {
					direction = getImageView(Direction.LEFT).getReadDirection();
				} else if (mFlingDirection == Direction.RIGHT) {
					direction = getImageView(Direction.RIGHT)
							.getReadDirection();
				}
			}
		}

		imageview.setReadDirection(direction);
		
		if( dir == Direction.CENTER && bitmap != null && resetscale){
			if( AUTO_BACKGROUND.equals(mBackgroundColor)){
				// Auto background samples the pixel at (2,2), so the bitmap must be at least 3 by
				// 3.
				int color = bitmap.getPixel(2, 2);
				if( LOG_DEBUG) Log.d(TAG, "ImageView Background Color:" + color);
				imageview.setBackgroundColor(color);
			}
		}
		
		imageview.setImageBitmapResetBase(bitmap, position, resetscale);
		if (bitmap != null) {
			// Only a real bitmap marks the slot loaded; a null bitmap leaves the flag false, so
			// the next page turn asks again.
			mImageLoaded[dir.value()] = true;
		}
		if (dir == Direction.CENTER) {
			moveTo(dir);
			if (imageview.isDividePage() && position_index == 1) {
				imageview.setDividePageIndex(1);
			}
			if (resetscale && mImageViewLayoutListener != null) {
				mImageViewLayoutListener.onImageLoadCompleted(position);
			}
		}
		else {
			if (!resetscale) {
				// A side slot set without a reset takes the centre's current scale, so turning to
				// it keeps the zoom level.
				getImageView(dir).setScale(getImageView().getScale());
			}
		}

		// Any bitmap change makes the next pinch start from a factor of 1.
		mScaleFactor = 1.0f;
	}

	public void setFitStyle(FitStyle style) {
		for (int i = 0; i < getChildCount(); i++) {
			ImageViewTouch imageview = (ImageViewTouch) getChildAt(i);
			imageview.setFitStyle(style);
		}
	}

	/**
	 * Besides updating the children, this field decides how LEFT and RIGHT map to child indices
	 * and offsets.
	 */
	public void setReadDirection(ReadDirection dir) {
		mReadDirection = dir;
		for (int i = 0; i < getChildCount(); i++) {
			ImageViewTouch imageview = (ImageViewTouch) getChildAt(i);
			imageview.setReadDirection(dir);
		}
	}

	public void setDividePage(boolean divide) {
		for (int i = 0; i < getChildCount(); i++) {
			ImageViewTouch imageview = (ImageViewTouch) getChildAt(i);
			imageview.setDividePage(divide);
		}
	}

	/**
	 * Returns false before the children exist.
	 */
	public boolean isDividePage() {
		ImageViewTouch imageview = getImageView(Direction.CENTER);
		return imageview == null ? false : imageview.isDividePage();
	}

	public int getDividePageIndex() {
		ImageViewTouch imageview = getImageView(Direction.CENTER);
		// Returns -1 when there is no centre child yet.
		return imageview == null ? -1 : imageview.getDividePageIndex();
	}

	public ImageViewTouch getImageView() {
		return getImageView(Direction.CENTER);
	}

	/**
	 * Under right-to-left reading, LEFT and RIGHT swap before the value is used as a child index;
	 * getPositionOf applies the same swap, so both agree on which child a logical direction means.
	 */
	public ImageViewTouch getImageView(ImageViewTouchBase.Direction dir) {
		if (mReadDirection == ReadDirection.RIGHT_LEFT) {
			if (dir == Direction.RIGHT) {
				dir = Direction.LEFT;
			} else if (dir == Direction.LEFT) {
				dir = Direction.RIGHT;
			}
		}
		int index = dir.value();
		return getImageView(index);

	}

	protected ImageViewTouch getImageView(int i) {
		return (ImageViewTouch) getChildAt(i);
	}

	public void setRecycler(ImageViewTouchBase.Recycler recycler) {
		for (int i = 0; i < getChildCount(); i++) {
			ImageViewTouch imageview = (ImageViewTouch) getChildAt(i);
			imageview.setRecycler(recycler);
		}
	}

	/**
	 * Clears every child, then runs the shared garbage-collection helper.
	 */
	public void clear() {
		for (int i = 0; i < getChildCount(); i++) {
			ImageViewTouch imageview = (ImageViewTouch) getChildAt(i);
			imageview.clear();
		}
		Utils.doGarbageCollection();
	}

	private int getPositionOf(ImageViewTouchBase.Direction dir) {
		if (mReadDirection == ReadDirection.RIGHT_LEFT) {
			if (dir == Direction.RIGHT) {
				dir = Direction.LEFT;
			} else if (dir == Direction.LEFT) {
				dir = Direction.RIGHT;
			}
		}
		return getPositionOf(dir.value());
	}

	/**
	 * Horizontal offset of child index i; index 1 sits at 0.
	 */
	private int getPositionOf(int index) {
		return (mScreenWidth * (index - 1));
	}

	/**
	 * Asks the centre view whether it can move past its edge in dir; callers turn the page when it
	 * can and pan the image when it cannot.
	 */
	protected boolean isFlingable(ImageViewTouchBase.Direction dir) {
		return getImageView(ImageViewTouchBase.Direction.CENTER)
				.isFlingable(dir);
	}

	public void zoomIn() {
		getImageView(ImageViewTouchBase.Direction.CENTER).zoomIn();
	}

	public void zoomOut() {
		getImageView(ImageViewTouchBase.Direction.CENTER).zoomOut();
	}

	/**
	 * A page counts as zoomed when the centre scale is above 1; taps turn pages only when it is
	 * not zoomed.
	 */
	public boolean isZoomed() {
		return getImageView(ImageViewTouchBase.Direction.CENTER).getScale() > 1.0f;
	}

	public void zoomTo(float scale) {
		getImageView(ImageViewTouchBase.Direction.CENTER).zoomTo(scale, 0);
	}

	public void zoomTo(float scale, int durationMs) {
		getImageView(ImageViewTouchBase.Direction.CENTER).zoomTo(scale,
				durationMs);
	}

	public void zoomToPoint(float scale, float pointX, float pointY) {
		getImageView(ImageViewTouchBase.Direction.CENTER).zoomToPoint(scale,
				pointX, pointY, 0);
	}

	public void zoomToPoint(float scale, float pointX, float pointY,
			int durationMs) {
		getImageView(ImageViewTouchBase.Direction.CENTER).zoomToPoint(scale,
				pointX, pointY, durationMs);
	}

	public float getScale() {
		return getImageView(ImageViewTouchBase.Direction.CENTER).getScale();
	}

	/**
	 * Absolute scroll that puts the child for dir at the left edge, using the same direction swap
	 * as getImageView.
	 */
	public void moveTo(ImageViewTouchBase.Direction dir) {
		int position = getPositionOf(dir);
		scrollTo(position, 0);
	}

	int getScrollPosition() {
		return getScrollX();
	}

	public void setEnableTrackballScroll(boolean enable) {
		for (int i = 0; i < getChildCount(); i++) {
			ImageViewTouch imageview = (ImageViewTouch) getChildAt(i);
			imageview.setEnableTrackballScroll(enable);
		}
	}

	/**
	 * Scrolls to the absolute x target rather than by it: 0 returns to child index 1,
	 * +mScreenWidth shows index 2 and -mScreenWidth shows index 0. The sign and the read direction
	 * give the logical direction stored in mFlingDirection. All loaded flags are then cleared
	 * because the slots are about to be refilled, and the listener gets onFlingDone before
	 * onChangedPage.
	 */
	private synchronized void scrollByOffset(int target) {
		if (target == 0) {
			mFlingDirection = Direction.CENTER;
		} else if (target < 0) {
			if (mReadDirection == ReadDirection.RIGHT_LEFT) {
				mFlingDirection = Direction.RIGHT;
			} else {
				mFlingDirection = Direction.LEFT;
			}
		} else {
			if (mReadDirection == ReadDirection.RIGHT_LEFT) {
				mFlingDirection = Direction.LEFT;
			} else {
				mFlingDirection = Direction.RIGHT;
			}
		}
		scrollTo(target, 0);
		clearImageLoaded();
		if( mImageViewLayoutListener != null) {
			mImageViewLayoutListener.onFlingDone(mFlingDirection);
			mImageViewLayoutListener.onChangedPage();
		}
	}

	private class ScaleListener extends
			ScaleGestureDetectorEx.SimpleOnScaleGestureExListener {
		@Override
		public boolean onScale(ScaleGestureDetectorEx detector) {
			boolean result = false;

			if (mScaling) {
				// Factors multiply over the pinch, are clamped to 1..3 and are floored to one
				// decimal: 1.0 times 1.27 gives 1.27, stored as 1.2. The view's own min and max
				// zoom then narrow the value further.
				mScaleFactor *= detector.getScaleFactor();
				mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 3.0f));
				if (mScaleFactor != Float.NaN) {
					mScaleFactor = (float) Math.floor(mScaleFactor * 10f) / 10;
					ImageViewTouch imageView = getImageView();
					if (mScaleFactor < imageView.minZoom()) {
						mScaleFactor = imageView.minZoom();
					} else if (mScaleFactor > imageView.maxZoom()) {
						mScaleFactor = imageView.maxZoom();
					}
					// Zooms only when the rounded factor changed, so small finger jitter does not
					// call zoomTo on every event.
					if (mOldScaleFactor != mScaleFactor) {
						imageView.zoomTo(mScaleFactor, detector.getFocusX(),
								detector.getFocusY());
						mOldScaleFactor = mScaleFactor;
						result = true;
					}
				}
			}
			return result;
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetectorEx detector) {
			// A pinch recentres the row through scrollByOffset(0), which also clears the loaded
			// flags and reports a CENTER fling and a page change to the listener.
			mScaling = true;
			scrollByOffset(0);
			return true;
		}
		@Override
		public boolean onScaleEnd(ScaleGestureDetectorEx detector) {
			boolean result = false;

			if (mScaling) {

				// Block scrolling briefly so the end of a pinch is not taken as a drag
				mPreventScroll = true;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mPreventScroll = false;
					}
				}, 500);
				
				mScaling = false;
				mIgnoreFling = true;
				// Makes the first step of the next pinch zoom even if its factor equals the last
				// one.
				mOldScaleFactor = -1;
				result = true;
			}

			return result;
		}
	}

	private class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * Copy of the last tap-up event, held until either the fallback runnable or the detector's
		 * confirmation handles it.
		 */
		private MotionEvent mMotionEvent;

		/**
		 * True once the fallback has handled the tap, so a later onSingleTapConfirmed for the same
		 * tap does nothing more.
		 */
		private boolean mProcessSingleTapConfirm = false;
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (LOG_DEBUG)
				Log.d(TAG, "onScroll:" + distanceX + "," + distanceY);

			// A scroll means the touch was not a tap, so the pending fallback is cancelled.
			mHandler.removeCallbacks(mSingleTapConfirmRunnable);
			
			boolean result = false;
			
			if( mPreventScroll ){
				return result;
			}
			// Drags pan the centre image by the negated scroll distance, only on move events and
			// outside a pinch.
			if( (mScaleDetector == null || !mScaleDetector.isInProgress()) 
					&& (e2.getAction() == MotionEvent.ACTION_MOVE)) {
				ImageViewTouch imageView = getImageView();
				imageView.postTranslateCenter(-distanceX, -distanceY);
				result = true;
			}

			return result;
		}

		// Handles a tap that was not confirmed by the detector in time
		private Runnable mSingleTapConfirmRunnable = new Runnable() {
			public void run() {
				if (mMotionEvent != null) {
					mProcessSingleTapConfirm  = true;
					onSingleTapProcess(mMotionEvent);
					mMotionEvent = null;
				}
			}
		};

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			if (LOG_DEBUG)
				Log.d(TAG, "onFling");

			mHandler.removeCallbacks(mSingleTapConfirmRunnable);
			
			try {
				// Rejects the fling right after a pinch, during one, when it is more vertical than
				// horizontal, or when it is slower than 300 px/s horizontally.
				if( mPreventScroll){
					return false;
				}
				if( mIgnoreFling){
					mIgnoreFling = false;
					return false;
				}
				if (mScaleDetector != null) {
					if (mScaleDetector.isInProgress())
						return false;
				}
				// horzMove is positive when the finger moved left: down at x=600 and up at x=300
				// gives 300, which, being above mMinFlingDistance, means forward in left-to-right
				// reading.
				float horzMove = e1.getX() - e2.getX();
				float reverseHorz = e2.getX() - e1.getX();
				float vertMove = e1.getY() - e2.getY();
				float reverseVert = e2.getY() - e1.getY();
				if (Math.abs(vertMove) > Math.abs(horzMove)) {
					return false;
				}

				if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)
					return false;

				if (horzMove > mMinFlingDistance) {
					Direction dir;
					if (mReadDirection == ReadDirection.LEFT_RIGHT) {
						dir = Direction.RIGHT;
					} else {
						dir = Direction.LEFT;
					}
					boolean req = true;

					// Flingability is checked on the physical edge of the centre image, while the
					// load request uses the logical direction. A swipe that only switches the halves
					// of a split page loads nothing, so it works on a book's first and last page too.
					if (isFlingable(Direction.RIGHT)) {
						if (!mImageLoaded[dir.value()]
								&& mImageViewLayoutListener != null
								&& !(getImageView().isDividePage() && getImageView().getDividePageIndex() == 0)) {
							req = mImageViewLayoutListener.requestImageLoad(dir);
						}
						if (req) {
							ImageViewTouch imageview = getImageView();
							// Moving to the second half of a split page changes only the half
							// shown; the row does not scroll.
							if (imageview.isDividePage()
									&& imageview.getDividePageIndex() == 0) {
								if( mImageViewLayoutListener != null) {
									mImageViewLayoutListener.onVibrator(-1);
								}
								imageview.setDividePageIndex(1);
								if (mImageViewLayoutListener != null) {
									mImageViewLayoutListener.onChangedPage();
								}
								return true;
							}
							if( mImageViewLayoutListener != null) {
								mImageViewLayoutListener.onVibrator(-1);
							}
							scrollByOffset(mScreenWidth);
							return true;
						}
					} else {
						// When the page cannot turn, the image pans by the move scaled by speed:
						// horzMove 200 at 1500 px/s gives -200*15 = -3000 px horizontally over the
						// animation interval.
						ImageViewTouch imageview = getImageView();
						imageview.postTranslateCenter(-horzMove
								* Math.abs(velocityX / 100), -vertMove
								* Math.abs(velocityY / 100),
								SCROLL_TO_ANIMATION_INTERVAL);
					}
				} else if (reverseHorz > mMinFlingDistance) {

					Direction dir;
					if (mReadDirection == ReadDirection.LEFT_RIGHT) {
						dir = Direction.LEFT;
					} else {
						dir = Direction.RIGHT;
					}

					boolean req = true;

					// Mirror of the forward case: the physical LEFT edge is tested, and showing
					// the second half of a split page is the case that loads nothing.
					if (isFlingable(Direction.LEFT)) {
						if (!mImageLoaded[dir.value()]
								&& mImageViewLayoutListener != null
								&& !(getImageView().isDividePage() && getImageView().getDividePageIndex() == 1)) {
							req = mImageViewLayoutListener.requestImageLoad(dir);
						}
						if (req) {
							ImageViewTouch imageview = getImageView();
							if (imageview.isDividePage()
									&& imageview.getDividePageIndex() == 1) {
								if( mImageViewLayoutListener != null) {
									mImageViewLayoutListener.onVibrator(-1);
								}
								imageview.setDividePageIndex(0);
								if (mImageViewLayoutListener != null) {
									mImageViewLayoutListener.onChangedPage();
								}
								return true;
							}
							if( mImageViewLayoutListener != null) {
								mImageViewLayoutListener.onVibrator(-1);
							}
							scrollByOffset(-mScreenWidth);
							return true;
						}
					} else {
						ImageViewTouch imageview = getImageView();
						imageview.postTranslateCenter(-horzMove
								* Math.abs(velocityX / 100), -vertMove
								* Math.abs(velocityY / 100),
								SCROLL_TO_ANIMATION_INTERVAL);
					}
				} else if (vertMove > mMinFlingDistance) {
					if (isFlingable(Direction.TOP)) {

					}
				} else if (reverseVert > mMinFlingDistance) {
					if (isFlingable(Direction.BOTTOM)) {

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Long presses are dropped during a pinch.
			if( !mScaling && mImageViewLayoutListener != null) {
				mImageViewLayoutListener.onLongPress(e);
			}
		}
		

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (LOG_DEBUG)
				Log.d(TAG, "onSingleTapUp");
			
			// A copy, as the framework recycles e before the fallback runs.
			mMotionEvent = MotionEvent.obtain(e);
			mProcessSingleTapConfirm = false;
			
			if (mImageViewLayoutListener != null) {
				mImageViewLayoutListener.onSingleTapUp(e);
			}
			
			mHandler.removeCallbacks(mSingleTapConfirmRunnable);
			// If onSingleTapConfirmed has not arrived within 600 ms, the fallback processes the
			// saved copy instead.
			mHandler.postDelayed(mSingleTapConfirmRunnable, 600);

			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			
			if (LOG_DEBUG)
				Log.d(TAG, "onSingleTapConfirmed");
			
			// Confirmation takes precedence over the fallback: the saved copy is dropped and the
			// pending runnable cancelled, unless the fallback has already run.
			mMotionEvent = null;
			
			mHandler.removeCallbacks(mSingleTapConfirmRunnable);
			
			boolean result = false;

			if( !mProcessSingleTapConfirm ){
				result = onSingleTapProcess(e);
			} else {
				result = true;
			}
			
			return result;
		}

		// Taps on the left or right third turn the page back or forward
		private boolean onSingleTapProcess(MotionEvent e) {
			
			// Splits the width into thirds: with 1080 px, x below 360 goes back, x above 720 goes
			// forward, and anything between stays CENTER. On a zoomed page the tap is consumed
			// with no callback.
			if( !isZoomed()) {
				Direction direction = Direction.CENTER;
				int part = getWidth() / 3;
				if ((int) e.getX() < part) {
					direction = Direction.LEFT;
					if( mImageViewLayoutListener != null) {
						mImageViewLayoutListener.onVibrator(-1);
					}
					// The page turn is posted so it runs after this gesture callback returns;
					// previousPage and nextPage map it to the logical direction.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							previousPage();
						}
					});
				} else if ((int) e.getX() > getWidth() - part) {
					direction = Direction.RIGHT;
					if( mImageViewLayoutListener != null) {
						mImageViewLayoutListener.onVibrator(-1);
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							nextPage();
						}
					});
				} 
				
				if( mImageViewLayoutListener != null) {
					mImageViewLayoutListener.onSingleTapConfirmed(e, direction);
				}
			}
			
			return true;
			
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (LOG_DEBUG)
				Log.d(TAG, "onDoubleTap");
			
			// A double tap cancels the fallback, so the first tap of the pair does not also turn a
			// page.
			mHandler.removeCallbacks(mSingleTapConfirmRunnable);
			
			if (mImageViewLayoutListener != null) {
				mImageViewLayoutListener.onDoubleTap(e);
			}

			return true;
		}
	}
}
