/*
 * Tests ImageViewTouch directly on a 300 by 400 view with page division on. There, a page wider
 * than it is tall is shown one half at a time. page() paints the left half red and the right half
 * blue, so centerColor can tell which half is drawn. The fit tests give the scale: in AUTO a 100
 * by 100 page scales by 3 to 300 by 300 and is centred, with its top at (400 - 300) / 2 = 50.
 * WIDTH scales a 100 by 200 page by 3 to 300 by 600, starting at the top. HEIGHT scales a 100 by
 * 100 page by 4 to 400 by 400, with its left edge at 0 when reading left to right and its right
 * edge at 300, so left = -100, when reading right to left.
 */
package com.renvirix.comicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renvirix.comicviewer.ComicConfig.FitStyle;
import com.renvirix.comicviewer.ComicConfig.ReadDirection;
import com.renvirix.comicviewer.ImageViewTouchBase.Direction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page view's rules: fit styles, divided halves, panning bounds and page edges. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewTouchTest {

	private static ImageViewTouch view(FitStyle fit, ReadDirection direction, Bitmap page) {
		ImageViewTouch view = new ImageViewTouch(RuntimeEnvironment.getApplication());
		// Gives the view its 300 by 400 size before the bitmap is set.
		view.layout(0, 0, 300, 400);
		view.setFitStyle(fit);
		view.setReadDirection(direction);
		view.setDividePage(true);
		view.setImageBitmapResetBase(page, 0, true);
		return view;
	}

	/** A page whose left half is red and right half blue. */
	private static Bitmap page(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		canvas.drawRect(0, 0, width / 2f, height, red);
		return bitmap;
	}

	private static int centerColor(ImageViewTouch view) {
		// Draws the whole view offscreen and samples its centre pixel at (150, 200).
		Bitmap screen = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen.getPixel(150, 200);
	}

	@Test
	public void fitStylesScaleThePageToHeightWidthOrWhole() {
		RectF auto = view(FitStyle.AUTO, ReadDirection.LEFT_RIGHT, page(100, 100)).getDisplayRect();
		assertEquals(new RectF(0, 50, 300, 350), auto);
		RectF width = view(FitStyle.WIDTH, ReadDirection.LEFT_RIGHT, page(100, 200)).getDisplayRect();
		assertEquals(new RectF(0, 0, 300, 600), width);
		RectF height = view(FitStyle.HEIGHT, ReadDirection.LEFT_RIGHT, page(100, 100)).getDisplayRect();
		assertEquals(new RectF(0, 0, 400, 400), height);
		RectF heightRightToLeft = view(FitStyle.HEIGHT, ReadDirection.RIGHT_LEFT, page(100, 100)).getDisplayRect();
		assertEquals(new RectF(-100, 0, 300, 400), heightRightToLeft);
	}

	@Test
	public void wideDividedPageStartsAtTheHalfReadFirstAndCountsHalvesBySide() {
		ImageViewTouch leftToRight = view(FitStyle.AUTO, ReadDirection.LEFT_RIGHT, page(200, 100));
		// A 200 by 100 page is wider than it is tall, so it is divided.
		assertTrue(leftToRight.isDividePage());
		// Halves are counted by side: index 0 is the left half and index 1 is the right half.
		assertEquals(0, leftToRight.getDividePageIndex());
		assertEquals(Color.RED, centerColor(leftToRight));
		leftToRight.setDividePageIndex(1);
		assertEquals(Color.BLUE, centerColor(leftToRight));

		ImageViewTouch rightToLeft = view(FitStyle.AUTO, ReadDirection.RIGHT_LEFT, page(200, 100));
		// Reading right to left starts at index 1, the right (blue) half.
		assertEquals(1, rightToLeft.getDividePageIndex());
		assertEquals(Color.BLUE, centerColor(rightToLeft));
		rightToLeft.setDividePageIndex(0);
		assertEquals(Color.RED, centerColor(rightToLeft));

		// A tall page is not divided, even with division turned on.
		assertFalse(view(FitStyle.AUTO, ReadDirection.LEFT_RIGHT, page(100, 200)).isDividePage());
		ImageViewTouch undivided = view(FitStyle.AUTO, ReadDirection.LEFT_RIGHT, page(200, 100));
		undivided.setDividePage(false);
		assertFalse(undivided.isDividePage());
		// Shown whole in AUTO, the 200 by 100 page scales by 1.5 to 300 by 150, so its top is at
		// (400 - 150) / 2 = 125.
		assertEquals(new RectF(0, 125, 300, 275), undivided.getDisplayRect());
	}

	@Test
	public void panningStaysInsideThePageAndEdgesInViewAreFlingable() {
		// At 400 px wide the page starts with its left edge at 0 and 100 px hidden past the right
		// side.
		ImageViewTouch wide = view(FitStyle.HEIGHT, ReadDirection.LEFT_RIGHT, page(100, 100));
		assertTrue(wide.isFlingable(Direction.LEFT));
		assertFalse(wide.isFlingable(Direction.RIGHT));
		// The pan is clamped: x stops at -100, where the right edge meets 300. y stays at 0
		// because the height exactly fills the view.
		wide.postTranslateCenter(-1000, 500);
		assertEquals(new RectF(-100, 0, 300, 400), wide.getDisplayRect());
		assertFalse(wide.isFlingable(Direction.LEFT));
		assertTrue(wide.isFlingable(Direction.RIGHT));

		ImageViewTouch small = view(FitStyle.AUTO, ReadDirection.LEFT_RIGHT, page(100, 100));
		// A page that already fits whole cannot be moved off centre.
		small.postTranslateCenter(80, 80);
		assertEquals(new RectF(0, 50, 300, 350), small.getDisplayRect());
		// The zoom request is clamped to maxZoom. At that scale no side edge is flingable.
		small.zoomTo(10f, 0);
		assertEquals(small.maxZoom(), small.getScale(), 0.001f);
		assertFalse(small.isFlingable(Direction.LEFT) || small.isFlingable(Direction.RIGHT));
		// The zoom request is clamped to minZoom. At that scale the top and bottom are both
		// flingable.
		small.zoomTo(0.1f, 0);
		assertEquals(small.minZoom(), small.getScale(), 0.001f);
		assertTrue(small.isFlingable(Direction.TOP) && small.isFlingable(Direction.BOTTOM));
	}
}
