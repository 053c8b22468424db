/*
 * Runs ComicViewActivity end to end: launch and splash, opening zip, rar, image-folder and broken
 * books, and turning pages by taps, swipes, menus and the seek bar. It also covers divided wide
 * pages, pinch zoom with panning, bookmarks, sharing, saving the read position, and display
 * settings. pageText reads the "page / total" label, which is written as "page (half) / total"
 * while a divided page is shown. awaitPage polls until a bitmap is present, the label matches and
 * the loading spinner is hidden. Each step therefore waits for loading to finish before the next
 * input. The touch helpers build single-pointer MotionEvents at y = 200, and then advance the main
 * looper so that the handlers run.
 */
package com.renvirix.comicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvirix.comicviewer.adapter.BookmarkDataInfo;
import com.renvirix.comicviewer.database.ComicsProvider;
import com.renvirix.comicviewer.subclass.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class ReadingTest extends AppTestBase {

	private static String pageText(Activity activity) {
		return ((TextView) activity.findViewById(R.id.view_bottom_page)).getText().toString();
	}

	private static ImageViewLayout layout(Activity activity) {
		return (ImageViewLayout) activity.findViewById(R.id.image_view_layout);
	}

	private static Bitmap shownPage(Activity activity) {
		return layout(activity).getImageBitmap(true);
	}

	/** The colour in the middle of the page the viewer shows now. */
	private static int shownColor(Activity activity) {
		Bitmap page = shownPage(activity);
		// Samples the centre of the page bitmap itself, not of the screen.
		return page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
	}

	private static void awaitPage(Activity activity, String text) {
		idleUntil(() -> shownPage(activity) != null && text.equals(pageText(activity))
				&& activity.findViewById(R.id.loading_progress).getVisibility() != View.VISIBLE);
	}

	private static void touch(View view, int action, float x, long down, long time) {
		// Uses a single pointer at the given x with y fixed at 200, and recycles the event after
		// dispatch.
		MotionEvent event = MotionEvent.obtain(down, time, action, x, 200, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, x, now, now);
		touch(view, MotionEvent.ACTION_UP, x, now, now + 50);
		// Down and up are 50 ms apart. Then the main looper runs everything due within the next
		// 700 ms of clock time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
	}

	private static void swipe(View view, float from, float to) {
		long now = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, from, now, now);
		// Four moves in equal steps, 10 ms apart. A swipe from 250 to 50 passes through x = 200,
		// 150, 100 and 50.
		for (int i = 1; i <= 4; i++) {
			touch(view, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, now, now + 10 * i);
		}
		touch(view, MotionEvent.ACTION_UP, to, now, now + 50);
		// Runs only the tasks that are due now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherShowsSplashThenStartTextAndTapOpensList() {
		// Clears the loaded-splash flag so that this start shows the splash.
		ComicViewerApplication.setLoadedSplash(false);
		Intent launcher = launcherIntent();
		assertEquals(ComicViewActivity.class.getName(), launcher.getComponent().getClassName());
		ComicViewActivity activity = startViewer(launcher).get();
		View splash = activity.findViewById(R.id.splashContainer);
		assertEquals(View.VISIBLE, splash.getVisibility());
		idleUntil(() -> splash.getVisibility() == View.GONE);
		assertEquals(activity.getString(R.string.comic_start_content),
				((TextView) activity.findViewById(R.id.view_bottom_title)).getText().toString());
		// A tap at x = 160 on the start screen opens the list for a result.
		tap(layout(activity), 160);
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ComicListActivity.class.getName(), list.getComponent().getClassName());
	}

	@Test
	public void viewIntentOpensZipAtFirstPageInNameOrder() throws Exception {
		// Only the three jpg entries count as pages. Name order puts p01.jpg first, whatever order
		// the entries are stored in the archive.
		File file = cbz("vol1.cbz", "p03.jpg", "p01.jpg", "notes.txt", "p02.jpg");
		ComicViewActivity activity = startViewer(viewIntent(file)).get();
		awaitPage(activity, "1 / 3");
		assertColor(PAGE_COLORS[1], shownColor(activity));
		// Pages of one name in different folders are different pages.
		activity = startViewer(viewIntent(cbz("same.cbz", "a/p01.jpg", "b/p01.jpg"))).get();
		awaitPage(activity, "1 / 2");
		assertColor(PAGE_COLORS[0], shownColor(activity));
		tap(layout(activity), 300);
		awaitPage(activity, "2 / 2");
		assertColor(PAGE_COLORS[1], shownColor(activity));
	}

	@Test
	public void archiveWithoutImagesToastsAndOpensList() throws Exception {
		File file = cbz("empty.cbz", "readme.txt");
		ComicViewActivity activity = startViewer(viewIntent(file)).get();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.toast_invalid_comics_file), ShadowToast.getTextOfLatestToast());
		assertEquals(ComicListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void missingFileOpensTheList() throws Exception {
		ComicViewActivity activity = startViewer(viewIntent(new File(mComics, "gone.cbz"))).get();
		assertEquals(ComicListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void rarBookOpensThroughTheNativeLibrary() throws Exception {
		// Entries are stored b then a, and name order shows a (red) first.
		File file = rar("vol2.cbr", new String[] { "b.jpg", "a.jpg" },
				new byte[][] { jpeg(60, 80, Color.BLUE), jpeg(60, 80, Color.RED) });
		ComicViewActivity activity = startViewer(viewIntent(file)).get();
		awaitPage(activity, "1 / 2");
		assertColor(Color.RED, shownColor(activity));
		tap(layout(activity), 300);
		awaitPage(activity, "2 / 2");
		assertColor(Color.BLUE, shownColor(activity));
	}

	@Test
	public void fileNamedCbrThatIsNoRarToastsCorrupted() throws Exception {
		// The file gets a .cbr name but is built the same way as the zip books, so it cannot be
		// read as a rar.
		File file = book("fake.cbr", 2);
		ComicViewActivity activity = startViewer(viewIntent(file)).get();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.toast_corrupted_comics_file), ShadowToast.getTextOfLatestToast());
	}


	@Test
	public void imageFileOpensEveryImageOfItsFolderAtThatImage() throws Exception {
		File folder = new File(mComics, "shots");
		folder.mkdirs();
		String[] names = { "c.png", "a.jpg", "b.jpg" };
		for (int i = 0; i < names.length; i++) {
			java.nio.file.Files.write(new File(folder, names[i]).toPath(), jpeg(60, 80, PAGE_COLORS[i]));
		}
		// Name order a, b, c makes b.jpg the 2nd of 3 pages, and b.jpg was written with
		// PAGE_COLORS[2].
		ComicViewActivity activity = startViewer(viewIntent(new File(folder, "b.jpg"))).get();
		awaitPage(activity, "2 / 3");
		assertColor(PAGE_COLORS[2], shownColor(activity));
		// A tap at x = 10 goes back to a.jpg, which was written with PAGE_COLORS[1].
		tap(layout(activity), 10);
		awaitPage(activity, "1 / 3");
		assertColor(PAGE_COLORS[1], shownColor(activity));
	}

	@Test
	public void tapsAndSwipesTurnPagesByReadDirection() throws Exception {
		ComicViewActivity activity = startViewer(viewIntent(book("vol.cbz", 3))).get();
		awaitPage(activity, "1 / 3");
		// A right-to-left swipe moves forward one page. The seek bar is 0-based, so page 2 is
		// progress 1.
		swipe(layout(activity), 250, 50);
		awaitPage(activity, "2 / 3");
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.page_seekbar);
		assertEquals(1, seekBar.getProgress());
		clickMenu(activity, R.string.option_readdirection);
		// Choosing item 1 stores read direction 1, after which taps work the other way round: x =
		// 10 moves forward and x = 300 moves back.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ComicViewerApplication.getConfigManager().mReadDirection);
		awaitPage(activity, "2 / 3");
		tap(layout(activity), 10);
		awaitPage(activity, "3 / 3");
		assertEquals(2, seekBar.getProgress());
		assertColor(PAGE_COLORS[2], shownColor(activity));
		tap(layout(activity), 300);
		awaitPage(activity, "2 / 3");
	}

	@Test
	public void pastTheLastPageConfirmOpensTheNextBookOfTheFolder() throws Exception {
		File first = book("a.cbz", 2);
		book("b.cbz", 3);
		restartApp();
		ComicViewActivity activity = startViewer(viewIntent(first)).get();
		awaitPage(activity, "1 / 2");
		tap(layout(activity), 300);
		awaitPage(activity, "2 / 2");
		// A forward tap on the last page asks whether to open the next book instead of turning a
		// page.
		tap(layout(activity), 300);
		assertEquals(activity.getString(R.string.message_confirm_open_next_book),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickOk();
		// The next book in the folder is b.cbz, which opens at its first of 3 pages.
		awaitPage(activity, "1 / 3");
		assertEquals("b", ((TextView) activity.findViewById(R.id.view_bottom_title)).getText().toString());
	}

	@Test
	public void goToPageClampsNumbersAndIgnoresText() throws Exception {
		ComicViewActivity activity = startViewer(viewIntent(book("vol.cbz", 4))).get();
		awaitPage(activity, "1 / 4");
		clickMenu(activity, R.string.option_goto);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.page_edit)).setText("99");
		clickOk();
		// 99 is clamped to the last page, 4.
		awaitPage(activity, "4 / 4");
		clickMenu(activity, R.string.option_goto);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.page_edit)).setText("two");
		// Text that is not a number leaves the page unchanged. No wait follows, and the next
		// dialog opens on page 4.
		clickOk();
		clickMenu(activity, R.string.option_goto);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.page_edit)).setText("0");
		// The dialog shows the page count, 4. A value of 0 is clamped to page 1.
		assertEquals("4", ((TextView) dialog.findViewById(R.id.last_page_text)).getText().toString());
		clickOk();
		awaitPage(activity, "1 / 4");
	}

	@Test
	public void doubleTapShowsPageSeekbarThatMovesToThePage() throws Exception {
		ComicViewActivity activity = startViewer(viewIntent(book("vol.cbz", 4))).get();
		awaitPage(activity, "1 / 4");
		long now = SystemClock.uptimeMillis();
		// Two down-up pairs at the centre, 100 ms apart, form a double tap, which shows the seek
		// bar panel.
		touch(layout(activity), MotionEvent.ACTION_DOWN, 160, now, now);
		touch(layout(activity), MotionEvent.ACTION_UP, 160, now, now + 30);
		touch(layout(activity), MotionEvent.ACTION_DOWN, 160, now + 100, now + 100);
		touch(layout(activity), MotionEvent.ACTION_UP, 160, now + 100, now + 130);
		shadowOf(Looper.getMainLooper()).idle();
		View panel = activity.findViewById(R.id.view_page_seekbar_layout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.page_seekbar);
		// Calls the tracking callbacks around setProgress, as a drag would. Progress 2 is 0-based,
		// so it means page 3.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
		seekBar.setProgress(2);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		awaitPage(activity, "3 / 4");
		assertColor(PAGE_COLORS[2], shownColor(activity));
	}

	@Test
	public void fitStyleMenuFitsThePageHeight() throws Exception {
		ComicViewActivity activity = startViewer(viewIntent(book("vol.cbz", 2))).get();
		awaitPage(activity, "1 / 2");
		clickMenu(activity, R.string.option_fitstyle);
		// Item 0 of the fit-style dialog fits the page height, and it is stored as mFitStyle 0.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		awaitPage(activity, "1 / 2");
		ImageViewTouch view = layout(activity).getImageView();
		// Maps the 60 by 80 page rectangle through the image matrix, then compares its drawn
		// height with the view height to within 1 px.
		RectF shown = new RectF(0, 0, 60, 80);
		view.getImageMatrix().mapRect(shown);
		assertEquals(view.getHeight(), shown.height(), 1);
		assertEquals(0, ComicViewerApplication.getConfigManager().mFitStyle);
	}

	/** Waits for the page text, then checks the colour in the middle of the half that the viewer shows. */
	private static void assertHalf(Activity activity, String text, int color) {
		awaitPage(activity, text);
		// Samples the drawn view, not the bitmap, because the bitmap holds both halves and only
		// the screen shows which half is in view.
		ImageViewTouch view = layout(activity).getImageView();
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		assertColor(color, screen.getPixel(view.getWidth() / 2, view.getHeight() / 2));
	}

	@Test
	public void widePageIsShownOneHalfThenTheOther() throws Exception {
		ComicViewActivity activity = startViewer(viewIntent(cbz("wide.cbz", "p1.jpg", "p2.jpg"))).get();
		awaitPage(activity, "1 / 2");
		File wide = cbzOf("wide2.cbz", jpeg(160, 80, Color.RED), jpeg(60, 80, Color.BLUE));
		// Sends a new book to the same activity. Its first page, 160 by 80, is divided, so the
		// label shows the half in brackets.
		activity.onNewIntent(viewIntent(wide));
		awaitPage(activity, "1 (1) / 2");
		tap(layout(activity), 300);
		awaitPage(activity, "1 (2) / 2");
		tap(layout(activity), 300);
		// Page 2 is 60 by 80, so it is shown whole, without a half number.
		awaitPage(activity, "2 / 2");

		File halves = cbzOf("halves.cbz", jpeg(160, 80, Color.RED, Color.GREEN), jpeg(160, 80, Color.BLUE, Color.YELLOW));
		activity.onNewIntent(viewIntent(halves));
		// Each page in this book has distinct left and right colours, so every half can be told
		// apart by its centre colour.
		assertHalf(activity, "1 (1) / 2", Color.RED);
		swipe(layout(activity), 250, 50);
		assertHalf(activity, "1 (2) / 2", Color.GREEN);
		swipe(layout(activity), 250, 50);
		assertHalf(activity, "2 (1) / 2", Color.BLUE);
		// A tap at x = 10 goes back from page 2 half 1 to the second half of page 1.
		tap(layout(activity), 10);
		assertHalf(activity, "1 (2) / 2", Color.GREEN);
		// A left-to-right swipe also moves back one half.
		swipe(layout(activity), 50, 250);
		assertHalf(activity, "1 (1) / 2", Color.RED);

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ComicConfig.PREF_INT_READ_DIRECTION, "1").commit();
		restartApp();
		activity = startViewer(viewIntent(halves)).get();
		// Read direction 1, stored in the preferences before the restart, opens at half 2, the
		// right side (green).
		assertHalf(activity, "1 (2) / 2", Color.GREEN);
		// In this direction a tap at x = 10 moves forward, from the right half to the left half of
		// the same page.
		tap(layout(activity), 10);
		assertHalf(activity, "1 (1) / 2", Color.RED);
		swipe(layout(activity), 50, 250);
		// Moving forward past the left half reaches page 2 at its right half, which is yellow.
		assertHalf(activity, "2 (2) / 2", Color.YELLOW);
	}

	private static void pinch(View view, float fromSpan, float toSpan) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		int steps = 8;
		for (int step = -1; step <= steps + 1; step++) {
			// The span is clamped to [fromSpan, toSpan], so steps -1 and 0 use fromSpan and steps
			// 8 and 9 use toSpan. For 80 to 240, step 4 gives 160, putting the pointers at x = 80
			// and 240.
			float span = fromSpan + (toSpan - fromSpan) * Math.max(0, Math.min(steps, step)) / steps;
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				coords[i] = new MotionEvent.PointerCoords();
				coords[i].x = 160 + (i == 0 ? -span : span) / 2;
				coords[i].y = 200;
			}
			int action = MotionEvent.ACTION_MOVE;
			int count = 2;
			if (step == -1) {
				// Step -1 first puts pointer 0 down alone, then adds pointer 1 with POINTER_DOWN
				// at index 1.
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0,
						InputDevice.SOURCE_TOUCHSCREEN, 0));
				action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			} else if (step == steps + 1) {
				// The last step lifts pointer 1, and the lone ACTION_UP that follows ends the
				// gesture.
				action = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			}
			// Event times advance by 20 ms per step, starting at the down time.
			long time = now + 20 * (step + 1);
			view.dispatchTouchEvent(MotionEvent.obtain(now, time, action, count, props, coords, 0, 0, 1, 1, 0, 0,
					InputDevice.SOURCE_TOUCHSCREEN, 0));
			if (step == steps + 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(now, time + 10, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0,
						0, InputDevice.SOURCE_TOUCHSCREEN, 0));
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	@Test
	public void pinchZoomsAndThenSwipesPanUntilTheEdgeIsInView() throws Exception {
		ComicViewActivity activity = startViewer(viewIntent(book("vol.cbz", 3))).get();
		awaitPage(activity, "1 / 3");
		ImageViewTouch view = layout(activity).getImageView();
		// Pinching the span from 80 to 240 zooms in, taking the scale above 1.2.
		pinch(layout(activity), 80, 240);
		assertTrue(view.getScale() > 1.2f);
		RectF before = new RectF(0, 0, 60, 80);
		view.getImageMatrix().mapRect(before);
		// A short swipe of 30 px pans the zoomed page instead of turning it.
		swipe(layout(activity), 250, 220);
		RectF after = new RectF(0, 0, 60, 80);
		view.getImageMatrix().mapRect(after);
		assertTrue(after.left < before.left);
		assertEquals("1 / 3", pageText(activity));
		// Pans at most 10 times, stopping once the right edge is flingable.
		for (int i = 0; i < 10 && !view.isFlingable(ImageViewTouchBase.Direction.RIGHT); i++) {
			swipe(layout(activity), 250, 220);
		}
		// The page's right edge now lines up with the view's right side, and the page has not
		// changed.
		assertEquals(view.getWidth(), view.getDisplayRect().right, 1);
		assertEquals("1 / 3", pageText(activity));
		// With the edge already in view, a long swipe turns to the next page.
		swipe(layout(activity), 250, 50);
		awaitPage(activity, "2 / 3");
	}

	@Test
	public void bookmarkTogglesWithThumbnailAndShowsInTheBookmarkList() throws Exception {
		File file = book("vol.cbz", 4);
		ComicViewActivity activity = startViewer(viewIntent(file)).get();
		awaitPage(activity, "1 / 4");
		tap(layout(activity), 300);
		awaitPage(activity, "2 / 4");
		tap(layout(activity), 300);
		awaitPage(activity, "3 / 4");
		long now = SystemClock.uptimeMillis();
		touch(layout(activity), MotionEvent.ACTION_DOWN, 160, now, now);
		// Holding the finger down for 1000 ms of looper time makes this a long press, after which
		// the bookmark button is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(layout(activity), MotionEvent.ACTION_UP, 160, now, now + 1000);
		activity.findViewById(R.id.bookmark_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmark_icon).getVisibility());
		assertEquals(activity.getString(R.string.bookmark_release),
				((TextView) activity.findViewById(R.id.bookmark_button)).getText().toString());
		try (Cursor c = activity.getContentResolver().query(ComicsProvider.BOOKMARK_URI, new String[] { "_position", "_thumb" },
				"_data = ?", new String[] { file.getPath() }, null)) {
			assertTrue(c.moveToFirst());
			// The stored position is 0-based, so page 3 is stored as 2. A thumbnail file is
			// written with the bookmark.
			assertEquals(2, c.getInt(0));
			assertTrue(new File(c.getString(1)).isFile());
		}

		activity.findViewById(R.id.bookmark_list_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ComicBookmarkActivity bookmarks = Robolectric.buildActivity(ComicBookmarkActivity.class, intent).setup().get();
		ExpandableListView list = (ExpandableListView) bookmarks.findViewById(R.id.comic_list_view);
		// The bookmark list groups its bookmarks under one group per book. This book is the only
		// group.
		idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		BookmarkDataInfo child = (BookmarkDataInfo) list.getExpandableListAdapter().getChild(0, 0);
		assertEquals(2, child.getPosition());
	}

	@Test
	public void shareSendsTheCapturedPageAsJpeg() throws Exception {
		ComicViewActivity activity = startViewer(viewIntent(book("vol.cbz", 2))).get();
		awaitPage(activity, "1 / 2");
		clickMenu(activity, R.string.option_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a SEND intent, which carries the page as a JPEG stream.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		byte[] jpeg = java.nio.file.Files.readAllBytes(new File(stream.getPath()).toPath());
		Bitmap captured = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The captured image decodes to the first page's colour at its centre.
		assertColor(PAGE_COLORS[0], captured.getPixel(captured.getWidth() / 2, captured.getHeight() / 2));
	}

	@Test
	public void leavingSavesThePageAndTheLauncherReopensThereWithProgressInTheList() throws Exception {
		File file = book("vol.cbz", 5);
		ActivityController<ComicViewActivity> controller = startViewer(viewIntent(file));
		ComicViewActivity activity = controller.get();
		awaitPage(activity, "1 / 5");
		for (int page = 2; page <= 4; page++) {
			tap(layout(activity), 300);
			awaitPage(activity, page + " / 5");
		}
		// Leaving the viewer stores the page reached, page 4.
		controller.pause().stop().destroy();

		restartApp();
		ComicViewActivity again = startViewer(launcherIntent()).get();
		// Started from the launcher after a restart, the viewer reopens the last book at page 4.
		awaitPage(again, "4 / 5");
		assertColor(PAGE_COLORS[3], shownColor(again));

		clickMenu(again, R.string.option_open);
		Intent intent = shadowOf(again).getNextStartedActivityForResult().intent;
		ComicListActivity list = Robolectric.buildActivity(ComicListActivity.class, intent).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.comic_list_view);
		idleUntil(() -> listView.getAdapter().getCount() > 1);
		// Row 1 is the book, after the ". ." row. Its progress text reads "(4/5)".
		View row = listView.getAdapter().getView(1, null, listView);
		assertEquals("(4/5)", ((TextView) row.findViewById(R.id.comic_file_progress_text)).getText().toString());
		assertTrue(new File(Utils.makeThumbnailFilepath(file.getPath())).isFile());
	}

	@Test
	public void grayscaleSettingTurnsARedPageGrey() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(ComicConfig.PREF_BOOL_GRAY_SCALE, true).commit();
		ComicViewActivity activity = startViewer(viewIntent(book("vol.cbz", 1))).get();
		awaitPage(activity, "1 / 1");
		int pixel = shownColor(activity);
		// A grey pixel has nearly equal channels: each pair must be within 10 of each other, with
		// red above 40.
		assertTrue(Color.red(pixel) > 40 && Math.abs(Color.red(pixel) - Color.green(pixel)) < 10
				&& Math.abs(Color.red(pixel) - Color.blue(pixel)) < 10);
	}

	@Test
	public void viewerFollowsBackgroundPageToastScreenAndRotationSettings() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ComicConfig.PREF_STRING_BACK_COLOR, ImageViewLayout.AUTO_BACKGROUND)
				.putBoolean(ComicConfig.PREF_BOOL_SHOW_PAGE, true)
				.putString(ComicConfig.PREF_INT_SCREEN_ROTATION, "2").commit();
		restartApp();
		ComicViewActivity activity = startViewer(viewIntent(cbzOf("vol.cbz", jpeg(60, 80, Color.YELLOW), jpeg(60, 80, Color.BLUE)))).get();
		awaitPage(activity, "1 / 2");
		// With the automatic background, the view's background takes the page's yellow.
		assertColor(Color.YELLOW, ((ColorDrawable) layout(activity).getImageView().getBackground()).getColor());
		assertEquals(String.format(activity.getString(R.string.toast_page), 1), ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		tap(layout(activity), 300);
		awaitPage(activity, "2 / 2");
		// Turning to page 2 under these settings makes the vibrator run for 30 ms.
		assertEquals(30, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void backAsksAndOkClosesTheViewer() throws Exception {
		ComicViewActivity activity = startViewer(viewIntent(book("vol.cbz", 1))).get();
		awaitPage(activity, "1 / 1");
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.message_confirm_exit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickOk();
		assertTrue(activity.isFinishing());
	}

	static void assertColor(int expected, int actual) {
		// Each of the red, green and blue channels may differ by less than 40, which absorbs
		// JPEG's lossy colour shifts. Alpha is not compared. On failure, the message shows both
		// colours as 8-digit hex.
		assertTrue(String.format("%08x ~ %08x", expected, actual),
				Math.abs(Color.red(expected) - Color.red(actual)) < 40
						&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}
}
