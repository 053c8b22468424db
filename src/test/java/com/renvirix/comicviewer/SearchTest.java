/*
 * Drives the search screen through Robolectric: books are made and read through the base class,
 * then ACTION_SEARCH intents are delivered at creation and again through onNewIntent. Each step
 * waits for the background search before it checks the result list. The tests also read the
 * activity's searchable XML through its manifest meta-data. They use it to build the suggestion
 * query and the intent for a chosen suggestion the way the system search does, and they follow a
 * result or a suggestion into the viewer.
 */
package com.renvirix.comicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvirix.comicviewer.adapter.FileDataInfo;
import com.renvirix.comicviewer.database.ComicsProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class SearchTest extends AppTestBase {

	private static ListView results(ComicSearchActivity activity) {
		return (ListView) activity.findViewById(R.id.comic_list_view);
	}

	/**
	 * Waits until the progress view is hidden and an adapter exists, so that a check made right
	 * after creation does not run before any result list is set.
	 */
	private static void awaitSearch(ComicSearchActivity activity) {
		idleUntil(() -> activity.findViewById(R.id.scan_list_progress).getVisibility() != View.VISIBLE
				&& results(activity).getAdapter() != null);
	}

	/**
	 * setPackage keeps the intent inside this app, so when the first test resolves it, only the
	 * app's own activities can answer.
	 */
	private static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(SearchManager.QUERY, query);
	}

	/** The attribute of the searchable configuration that the system's search reads. */
	private static String searchable(String attribute) throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), ComicSearchActivity.class),
				PackageManager.GET_META_DATA);
		XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources()
				.getXml(info.metaData.getInt("android.app.searchable"));
		// Skips the document start and any other leading events up to the root element, whose
		// attributes hold the searchable settings.
		while (parser.next() != XmlResourceParser.START_TAG) {
		}
		// Returns null if the root element lacks the attribute.
		return parser.getAttributeValue("http://schemas.android.com/apk/res/android", attribute);
	}

	@Test
	public void searchListsMatchingTitlesReadBeforeAndTapOpensTheViewer() throws Exception {
		File a = book("Alpha Vol1.cbz", 1);
		readBook(a);
		readBook(book("Beta.cbz", 1));
		book("Alpha Vol2.cbz", 1);
		// The query matches no title, so the first search must produce an empty but non-null list.
		// The assertion below also checks that the manifest routes ACTION_SEARCH to this activity.
		Intent request = search("zzz");
		assertEquals(ComicSearchActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(request, 0).activityInfo.name);
		ComicSearchActivity activity = Robolectric.buildActivity(ComicSearchActivity.class, request).setup().get();
		awaitSearch(activity);
		assertEquals(0, results(activity).getAdapter().getCount());

		activity.onNewIntent(search("alpha"));
		awaitSearch(activity);
		assertEquals(String.format(activity.getString(R.string.search_title), "alpha"), activity.getTitle().toString());
		// Only Alpha Vol1 was read, so of the two titles containing alpha, just one is listed.
		assertEquals(1, results(activity).getAdapter().getCount());
		// An empty query must leave the previous alpha results in place rather than clear or widen
		// them.
		activity.onNewIntent(search(""));
		awaitSearch(activity);
		assertEquals(1, results(activity).getAdapter().getCount());
		assertEquals("Alpha Vol1", ((FileDataInfo) results(activity).getAdapter().getItem(0)).getLabel());

		// Tapping a result starts the viewer on that book's file URI and finishes the search
		// screen.
		clickItem(results(activity), 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComicViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(Uri.fromFile(a), view.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void longPressDeleteInTheResultsRemovesTheBookAfterConfirmation() throws Exception {
		File a = book("Delta.cbz", 1);
		readBook(a);
		ComicSearchActivity activity = Robolectric.buildActivity(ComicSearchActivity.class, search("delta")).setup().get();
		awaitSearch(activity);
		assertEquals(1, results(activity).getAdapter().getCount());
		// Deleting from the long-press menu waits for OK in the confirmation dialog. Afterwards
		// the file and its row are gone, and the resume table has no rows left.
		clickContextItem(activity, results(activity), 0, R.string.delete);
		clickOk();
		assertEquals(false, a.exists());
		assertEquals(0, results(activity).getAdapter().getCount());
		try (Cursor c = activity.getContentResolver().query(ComicsProvider.RESUME_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void suggestionForATitleOpensThatBookThroughItsContentUri() throws Exception {
		File a = book("Gamma.cbz", 2);
		readBook(a);
		// Builds the URI that the system search sends for suggestions: the configured authority,
		// the suggest-query path, the typed text and a result limit.
		Uri query = new Uri.Builder().scheme("content").authority(searchable("searchSuggestAuthority"))
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath("amm").appendQueryParameter("limit", "50").build();
		String id;
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(query, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			// amm lies inside Gamma, not at its start, so the provider must match anywhere in the
			// title.
			assertEquals("Gamma", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			id = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		}
		// Rebuilds the intent that the system fires for a chosen suggestion: the configured
		// action, and the configured data base with the row's data id appended.
		Intent chosen = new Intent(searchable("searchSuggestIntentAction"), Uri.parse(searchable("searchSuggestIntentData") + "/" + id))
				.setClass(RuntimeEnvironment.getApplication(), ComicSearchActivity.class);
		assertEquals("content://com.renvirix.comicviewer.provider/book/" + id, chosen.getDataString());
		ComicSearchActivity activity = Robolectric.buildActivity(ComicSearchActivity.class, chosen).setup().get();
		// The search activity only forwards the book to the viewer and finishes at once.
		assertTrue(activity.isFinishing());
		ComicViewActivity viewer = startViewer(shadowOf(activity).getNextStartedActivity()).get();
		// The label 1 / 2 shows that the two-page book opened at its first page.
		idleUntil(() -> "1 / 2".equals(((TextView) viewer.findViewById(R.id.view_bottom_page)).getText().toString()));
		assertEquals("Gamma", ((TextView) viewer.findViewById(R.id.view_bottom_title)).getText().toString());
		// Android requeries the cursors an activity manages when it comes back; a closed one crashes it.
		for (Cursor managed : shadowOf(viewer).getManagedCursors()) {
			assertTrue(managed.requery());
		}
	}
}
