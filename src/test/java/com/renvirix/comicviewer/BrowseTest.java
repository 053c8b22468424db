/*
 * Tests the comic list screen as the viewer opens it from its Open menu. The tests cover the
 * recent-books strip, clearing the reading history, deleting a file together with its stored rows
 * and thumbnails, rescanning, jumping by the letter index, and walking folders until a chosen book
 * returns to the viewer. openList is the entry point for every test, and it fills mViewer and
 * mListIntent. The last test later uses those two fields to hand the list's result back into the
 * viewer. After any action that starts a scan, awaitScan must run before the rows are read.
 */
package com.renvirix.comicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvirix.comicviewer.adapter.FileDataInfo;
import com.renvirix.comicviewer.database.ComicsDB;
import com.renvirix.comicviewer.database.ComicsProvider;
import com.renvirix.comicviewer.subclass.RecentGallery;
import com.renvirix.comicviewer.subclass.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

public class BrowseTest extends AppTestBase {

	/**
	 * Set by openList. The folder test uses it to receive the list's result and to check which
	 * page the viewer then shows.
	 */
	private ComicViewActivity mViewer;
	/**
	 * The request the viewer started for the list, kept so that receiveResult can be answered
	 * against it.
	 */
	private Intent mListIntent;

	/** The viewer, started from the launcher, opens the list through its Open menu. */
	private ComicListActivity openList() {
		mViewer = startViewer(launcherIntent()).get();
		clickMenu(mViewer, R.string.option_open);
		mListIntent = shadowOf(mViewer).getNextStartedActivityForResult().intent;
		// The list activity gets a copy made with the Intent copy constructor, so mListIntent
		// stays a separate object from the activity's own intent.
		ComicListActivity list = Robolectric.buildActivity(ComicListActivity.class, new Intent(mListIntent)).setup().get();
		awaitScan(list);
		return list;
	}

	/**
	 * Returns the application, which serves as the Context for opening ComicsDB directly.
	 */
	private static android.content.Context mViewerContext() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	private static ListView listView(Activity list) {
		return (ListView) list.findViewById(R.id.comic_list_view);
	}

	private static void awaitScan(Activity list) {
		// Both conditions are needed: a row count above zero alone could pass while a scan is
		// still running with its progress view shown.
		idleUntil(() -> listView(list).getAdapter().getCount() > 0
				&& list.findViewById(R.id.scan_list_progress).getVisibility() != View.VISIBLE);
	}

	/**
	 * Joins each row's label followed by '|'. Two rows give "x|y|", and an empty adapter gives "".
	 */
	private static String labels(ListView listView) {
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			labels.append(((FileDataInfo) listView.getAdapter().getItem(i)).getLabel()).append('|');
		}
		return labels.toString();
	}

	@Test
	public void recentStripListsNewestFirstForgetsOneAndOpensOnTap() throws Exception {
		File a = book("a.cbz", 1);
		File b = book("b.cbz", 1);
		readBook(a);
		// Puts the two reads at different clock times, so the newest-first order asserted below is
		// fixed.
		Thread.sleep(5);
		readBook(b);
		ComicListActivity list = openList();
		RecentGallery gallery = (RecentGallery) list.findViewById(R.id.recently_book);
		assertEquals(View.VISIBLE, list.findViewById(R.id.recently_book_layout).getVisibility());
		assertEquals(2, gallery.getAdapter().getCount());
		// b was read last, so it is at index 0 and a is at index 1.
		assertEquals("b", ((FileDataInfo) gallery.getAdapter().getItem(0)).getLabel());
		// Forgets the older entry, a, through its context menu. Only b remains, at index 0.
		clickContextItem(list, gallery, 1, R.string.delete);
		assertEquals(1, gallery.getAdapter().getCount());
		clickItem(gallery, 0);
		assertEquals(Uri.fromFile(b), shadowOf(list).getResultIntent().getData());
	}

	@Test
	public void deleteHistoryEmptiesTheRecentStripAfterConfirmation() throws Exception {
		File a = book("a.cbz", 1);
		readBook(a);
		ComicListActivity list = openList();
		RecentGallery gallery = (RecentGallery) list.findViewById(R.id.recently_book);
		assertEquals(1, gallery.getAdapter().getCount());
		clickMenu(list, R.string.option_recent_delete);
		clickOk();
		assertEquals(0, gallery.getAdapter().getCount());
		assertEquals(View.GONE, list.findViewById(R.id.recently_book_layout).getVisibility());
		// Recreating the activity shows that the cleared history was stored, not just emptied from
		// the adapter.
		list.recreate();
		awaitScan(list);
		assertEquals(View.GONE, list.findViewById(R.id.recently_book_layout).getVisibility());
	}

	@Test
	public void deletingAFileRemovesItsResumeRowBookmarksAndThumbnails() throws Exception {
		File a = book("a.cbz", 2);
		readBook(a);
		// The per-page thumbnail path for page 1 is filled with a small green JPEG and then
		// recorded as the bookmark thumbnail.
		File mark = new File(Utils.makeThumbnailFilepath(a.getPath(), 1));
		java.nio.file.Files.write(mark.toPath(), jpeg(10, 10, 0xFF00FF00));
		assertTrue(new ComicsDB(mViewerContext()).setBookmark(a.getPath(), 1, mark.getPath()));
		// The book's own thumbnail, made while it was read, sits at the path built without a page
		// number.
		File shot = new File(Utils.makeThumbnailFilepath(a.getPath()));
		assertTrue(shot.isFile());
		ComicListActivity list = openList();
		// Row 0 is the ". ." parent entry, so the book a is row 1.
		clickContextItem(list, listView(list), 1, R.string.delete);
		// The file must still be there until the confirmation dialog is accepted.
		assertTrue(a.exists());
		clickOk();
		assertFalse(a.exists());
		assertFalse(shot.exists());
		assertFalse(mark.exists());
		// Only the parent entry is left after the deletion.
		assertEquals(". .|", labels(listView(list)));
		// Both the resume table and the bookmark table must now be empty for all books.
		for (Uri uri : new Uri[] { ComicsProvider.RESUME_URI, ComicsProvider.BOOKMARK_URI }) {
			try (Cursor c = list.getContentResolver().query(uri, null, null, null, null)) {
				assertEquals(0, c.getCount());
			}
		}
	}

	@Test
	public void refreshRescansAndTheIndexBarJumpsToALetter() throws Exception {
		for (String name : new String[] { "apple", "banana", "cherry", "damson", "elder", "fig", "grape", "kiwi", "lemon", "mango" }) {
			book(name + ".cbz", 1);
		}
		ComicListActivity list = openList();
		// This book is added after the list was scanned, so only the refresh can bring it in.
		book("zucchini.cbz", 1);
		clickMenu(list, R.string.option_refresh);
		awaitScan(list);
		assertTrue(labels(listView(list)).endsWith("|mango|zucchini|"));
		View bar = list.findViewById(R.id.section_indexer_layout);
		// Advances the main looper by 100 ms so that the index bar's delayed work can run before
		// its visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, bar.getVisibility());
		String index = list.getString(R.string.index_bar_txt);
		// The bar is split into one slot per index character plus one more. For example, a 280 px
		// bar with a 27-character index gives 10 px slots, and the character at index 11 is
		// touched at y = (11 + 0.5) * 10 = 115.
		float slot = bar.getHeight() / (index.length() + 1f);
		float y = (index.indexOf('L') + 0.5f) * slot;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Rows are ". ."(0), apple(1) through kiwi(8), then lemon(9), so touching L puts lemon at
		// the top.
		assertEquals(9, listView(list).getFirstVisiblePosition());
	}

	@Test
	public void browseListsFoldersFirstGoesUpAndReturnsTheChosenBookToTheViewer() throws Exception {
		book("b.cbz", 2);
		File a = book("a.cbz", 3);
		new File(mComics, "sub").mkdirs();
		book("sub/c.cbz", 1);
		ComicListActivity list = openList();
		// Folders are listed before books, and each group is sorted by name, whatever order the
		// files were created in.
		assertEquals(". .|sub|a|b|", labels(listView(list)));
		// Row 2 is a, whose size text is expected to end in KB.
		View row = listView(list).getAdapter().getView(2, null, listView(list));
		assertTrue(((TextView) row.findViewById(R.id.comic_file_size)).getText().toString().endsWith("KB"));

		// Row 1 is the folder sub. Opening it rescans to show its one book.
		clickItem(listView(list), 1);
		awaitScan(list);
		assertEquals(". .|c|", labels(listView(list)));
		// Row 0 (". .") goes back up to the parent folder.
		clickItem(listView(list), 0);
		awaitScan(list);
		assertEquals(". .|sub|a|b|", labels(listView(list)));

		// Choosing a book finishes the list with RESULT_OK and the book's file Uri as data.
		clickItem(listView(list), 2);
		ShadowActivity shadow = shadowOf(list);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(Uri.fromFile(a), shadow.getResultIntent().getData());
		// Passes the list's result back to the viewer, which then opens a at the first of its 3
		// pages.
		shadowOf(mViewer).receiveResult(mListIntent, Activity.RESULT_OK, shadow.getResultIntent());
		idleUntil(() -> "1 / 3".equals(((TextView) mViewer.findViewById(R.id.view_bottom_page)).getText().toString()));
	}
}
