/*
 * Checks that changes made on the settings screen reach the screen that opened it. Each test opens
 * settings from a menu, captures the intent started for a result and stops the caller. It then
 * runs the settings activity on a copy of that intent and changes preferences by tapping rows and
 * dialog items. Finally it presses back and hands the settings result to the restarted caller
 * before resuming it, as Android does on return.
 */
package com.renvirix.comicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {

	/** Taps the preference's row on the settings screen; returns the list of the dialog it opens. */
	private static ListView tap(ComicsSettings settings, String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Rows are matched by identity with the preference object, so the click lands on that
		// exact row's position.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
			}
		}
		// Idling the main looper lets the dialog opened by the click show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// A preference that opens no dialog gives null here when no dialog has been shown.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : ShadowAlertDialog.getLatestAlertDialog().getListView();
	}

	private static void choose(ComicsSettings settings, String key, int item) {
		ListView items = tap(settings, key);
		// Clicks the item by position in the dialog list of the tapped preference. The idle then
		// lets the dialog apply the choice and update the summary.
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fitStyleAndBackgroundChosenInSettingsShowAsSummaryAndTheViewerUsesThem() throws Exception {
		ActivityController<ComicViewActivity> viewer = startViewer(viewIntent(book("vol.cbz", 2)));
		idleUntil(() -> "1 / 2".equals(((TextView) viewer.get().findViewById(R.id.view_bottom_page)).getText().toString()));
		clickMenu(viewer.get(), R.string.option_preference);
		// The intent is kept both to build the settings activity and to match the result back to
		// this request.
		Intent intent = shadowOf(viewer.get()).getNextStartedActivityForResult().intent;
		// Pausing and stopping the viewer mirrors it being covered by the settings screen.
		viewer.pause().stop();
		ComicsSettings settings = Robolectric.buildActivity(ComicsSettings.class, new Intent(intent)).setup().get();
		// Whole page is the summary before any choice is made.
		assertEquals("Whole page", settings.findPreference("PREF_FIT_STYLE").getSummary().toString());

		// Item 0 of the fit dialog is Fit height, the style that the page check at the end relies
		// on.
		choose(settings, "PREF_FIT_STYLE", 0);
		assertEquals("Fit height", settings.findPreference("PREF_FIT_STYLE").getSummary().toString());

		ListView swatches = tap(settings, "PREF_BACK_COLOR");
		View automatic = swatches.getAdapter().getView(0, null, swatches);
		// The first swatch, the automatic choice, shows no color preview.
		assertEquals(View.INVISIBLE, automatic.findViewById(R.id.color_preview).getVisibility());
		View white = swatches.getAdapter().getView(2, null, swatches);
		assertEquals(Color.WHITE, ((ColorDrawable) white.findViewById(R.id.color_preview).getBackground()).getColor());
		swatches.performItemClick(white, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// White is stored as the hex string #FFFFFF.
		assertEquals("#FFFFFF", PreferenceManager.getDefaultSharedPreferences(settings).getString("PREF_BACK_COLOR", null));
		assertEquals("White", settings.findPreference("PREF_BACK_COLOR").getSummary().toString());

		settings.onBackPressed();
		viewer.restart();
		// The result goes back paired with the original request intent, as onActivityResult would
		// receive it.
		shadowOf(viewer.get()).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		viewer.resume();
		idleUntil(() -> ((ImageViewLayout) viewer.get().findViewById(R.id.image_view_layout)).getImageBitmap(true) != null);
		ImageViewTouch page = ((ImageViewLayout) viewer.get().findViewById(R.id.image_view_layout)).getImageView();
		RectF shown = new RectF(0, 0, 60, 80);
		// Maps the 60 by 80 rectangle from image into view coordinates. Under Fit height, its
		// height must equal the view's height within one pixel.
		page.getImageMatrix().mapRect(shown);
		assertEquals(page.getHeight(), shown.height(), 1);
		// The chosen background is applied to the page view itself.
		assertEquals(Color.WHITE, ((ColorDrawable) page.getBackground()).getColor());
	}

	@Test
	public void listFollowsTheThumbnailSettingOnReturn() throws Exception {
		book("vol.cbz", 1);
		ComicViewActivity viewer = startViewer(launcherIntent()).get();
		clickMenu(viewer, R.string.option_open);
		Intent listIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		ActivityController<ComicListActivity> list = Robolectric.buildActivity(ComicListActivity.class, new Intent(listIntent)).setup();
		ListView rows = (ListView) list.get().findViewById(R.id.comic_list_view);
		idleUntil(() -> rows.getAdapter().getCount() == 2);
		// With thumbnails on, the row at position 1 carries a file-size view.
		assertNotNull(rows.getAdapter().getView(1, null, rows).findViewById(R.id.comic_file_size));

		clickMenu(list.get(), R.string.option_preference);
		Intent intent = shadowOf(list.get()).getNextStartedActivityForResult().intent;
		list.pause().stop();
		ComicsSettings settings = Robolectric.buildActivity(ComicsSettings.class, new Intent(intent)).setup().get();
		// The thumbnail preference opens no dialog, and one tap turns it from on to off.
		tap(settings, "PREF_LIST_THUMBNAIL");
		assertEquals(false, PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("PREF_LIST_THUMBNAIL", true));
		settings.onBackPressed();
		list.restart();
		shadowOf(list.get()).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		list.resume();
		// The list reloads on return, so the wait also requires a non-null adapter and a hidden
		// progress view before the row is checked again.
		idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2
				&& list.get().findViewById(R.id.scan_list_progress).getVisibility() != View.VISIBLE);
		// The row layout used with thumbnails off has no file-size view.
		assertNull(rows.getAdapter().getView(1, null, rows).findViewById(R.id.comic_file_size));
	}
}
