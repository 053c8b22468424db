/*
 * Tests the bookmark screen reached as a user reaches it: the viewer's Open menu, then the list's
 * Bookmarks menu. Robolectric does not deliver activity results between these activities, so the
 * tests capture each started intent and hand the results back with receiveResult. Bookmarks are
 * written straight through ComicsDB, and the checks read the screen's widgets and the bookmark
 * provider.
 */
package com.renvirix.comicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renvirix.comicviewer.adapter.BookmarkDataInfo;
import com.renvirix.comicviewer.database.ComicsDB;
import com.renvirix.comicviewer.database.ComicsProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class BookmarkListTest extends AppTestBase {

	private ComicViewActivity mViewer;
	private Intent mListIntent;
	private ComicListActivity mList;
	private Intent mBookmarkIntent;

	/** Viewer, its Open menu, then the list's Bookmarks menu. */
	private ComicBookmarkActivity openBookmarks() {
		// Started from the launcher intent, so no book is open yet.
		mViewer = startViewer(launcherIntent()).get();
		clickMenu(mViewer, R.string.option_open);
		// Kept so the list's result can later be passed back as the answer to this request.
		mListIntent = shadowOf(mViewer).getNextStartedActivityForResult().intent;
		mList = Robolectric.buildActivity(ComicListActivity.class, new Intent(mListIntent)).setup().get();
		clickMenu(mList, R.string.option_bookmark);
		mBookmarkIntent = shadowOf(mList).getNextStartedActivityForResult().intent;
		ComicBookmarkActivity bookmarks = Robolectric.buildActivity(ComicBookmarkActivity.class, new Intent(mBookmarkIntent))
				.setup().get();
		ExpandableListView list = (ExpandableListView) bookmarks.findViewById(R.id.comic_list_view);
		// Bookmarks fill in after setup, so the helper waits until at least one group appears.
		idleUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0);
		return bookmarks;
	}

	@Test
	public void tappingABookmarkOpensTheViewerAtThatPage() throws Exception {
		File a = book("a.cbz", 4);
		ComicsDB db = new ComicsDB(RuntimeEnvironment.getApplication());
		db.setBookmark(a.getPath(), 2, "");
		// The pause keeps the two bookmarks apart in time. The asserts below expect page index 2,
		// set first, as the second child.
		Thread.sleep(5);
		db.setBookmark(a.getPath(), 0, "");
		ComicBookmarkActivity bookmarks = openBookmarks();
		ExpandableListView list = (ExpandableListView) bookmarks.findViewById(R.id.comic_list_view);
		// The group title is the book's name without its extension, so a.cbz shows as "a".
		assertEquals("a", ((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list)
				.findViewById(R.id.bookmark_group_list_title)).getText().toString());
		list.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(2, ((BookmarkDataInfo) list.getExpandableListAdapter().getChild(0, 1)).getPosition());
		// performItemClick takes the flat position, which counts the group row. With group 0
		// expanded, the group is 0, child 0 is 1 and child 1 is 2.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
		list.performItemClick(list.getExpandableListAdapter().getChildView(0, 1, true, null, list), flat, 1);

		assertEquals(Activity.RESULT_OK, shadowOf(bookmarks).getResultCode());
		// The bookmark's result goes to the list, which finishes and passes its own result on to
		// the viewer.
		shadowOf(mList).receiveResult(mBookmarkIntent, Activity.RESULT_OK, shadowOf(bookmarks).getResultIntent());
		assertTrue(mList.isFinishing());
		shadowOf(mViewer).receiveResult(mListIntent, Activity.RESULT_OK, shadowOf(mList).getResultIntent());
		// Page index 2 of a 4-page book is shown counting from 1, so it reads "3 / 4".
		idleUntil(() -> "3 / 4".equals(((TextView) mViewer.findViewById(R.id.view_bottom_page)).getText().toString()));
	}

	@Test
	public void selectAllThenDeleteRemovesEveryBookmarkAndClosesTheScreen() throws Exception {
		File a = book("a.cbz", 3);
		File b = book("b.cbz", 3);
		ComicsDB db = new ComicsDB(RuntimeEnvironment.getApplication());
		db.setBookmark(a.getPath(), 1, "");
		db.setBookmark(b.getPath(), 0, "");
		db.setBookmark(b.getPath(), 2, "");
		ComicBookmarkActivity bookmarks = openBookmarks();
		TextView selectAll = (TextView) bookmarks.findViewById(R.id.select_all_button);
		TextView delete = (TextView) bookmarks.findViewById(R.id.delete_button);
		// With nothing selected, Delete starts disabled.
		assertEquals(false, delete.isEnabled());
		selectAll.performClick();
		assertEquals(bookmarks.getString(R.string.deselect_all), selectAll.getText().toString());
		// The count is 3: one bookmark of a and two of b.
		assertEquals(bookmarks.getString(R.string.delete) + " (3)", delete.getText().toString());
		// The second click deselects everything and the third selects everything again before
		// deleting.
		selectAll.performClick();
		assertEquals(false, delete.isEnabled());
		selectAll.performClick();
		delete.performClick();
		clickOk();
		// After the confirmed delete, the provider holds no bookmark rows at all.
		try (Cursor c = bookmarks.getContentResolver().query(ComicsProvider.BOOKMARK_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
		assertTrue(bookmarks.isFinishing());
	}
}
