/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test, it marks storage
 * mounted, enables multitouch, empties the Comicbook folder and sets the splash flag. Helpers
 * build cbz and stored-entry RAR books from generated JPEG pages. Others drive menus, context
 * menus, list rows and dialogs, each followed by draining the main looper. idleUntil lets tests
 * wait for work the app does on its own threads.
 */
package com.renvirix.comicviewer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;

import com.renvirix.comicviewer.subclass.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part for the tests: a mounted phone storage with its Comicbook folder, books made
 * of real JPEG pages, and a looper driven until the app's background work has landed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Every book helper writes into this folder.
	 */
	protected File mComics;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		mComics = new File(Utils.BASE_FOLDER);
		// Deleted and recreated so that no book from an earlier test is left behind.
		delete(mComics);
		mComics.mkdirs();
		ComicViewerApplication.setLoadedSplash(true);
	}

	/** The storage folder outlives a test, as Utils fixes its path once: each test starts it empty. */
	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion
		// there. Children go first because a directory is only removed once it is empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Starts the app process anew, as a phone does, so it scans the storage as it is now. */
	protected static void restartApp() {
		((ComicViewerApplication) RuntimeEnvironment.getApplication()).onCreate();
	}

	/**
	 * Drains the main looper, then checks the condition, then sleeps 10 ms so worker threads can
	 * post their results. The test fails once 20 seconds have passed without the condition
	 * holding.
	 */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Opens the activity's options menu and taps the item with that title. */
	protected static void clickMenu(Activity activity, int titleRes) {
		RoboMenu menu = new RoboMenu(activity);
		// Both create and prepare are called, so an item's enabled and visible state matches what
		// the activity shows now.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		String title = activity.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				// A match that is hidden or disabled fails the test instead of being clicked.
				assertTrue(title, item.isEnabled() && item.isVisible());
				((RoboMenuItem) item).click();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no item has the title.
		fail(title);
	}

	/** Long-presses the row of an adapter view and picks the context menu's item with that title. */
	protected static void clickContextItem(Activity activity, AdapterView<?> view, int position, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// A fresh row view from the adapter stands in for the pressed row; position also serves as
		// the id.
		View row = view.getAdapter().getView(position, null, view);
		activity.onCreateContextMenu(menu, view, new AdapterView.AdapterContextMenuInfo(row, position, position));
		String title = activity.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				activity.onContextItemSelected(menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(title);
	}

	protected static void clickItem(AdapterView<?> view, int position) {
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void clickOk() {
		// Taps the positive button of the most recently shown AlertDialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static byte[] jpeg(int width, int height, int color) {
		return jpeg(width, height, color, color);
	}

	/** A page whose left half is one colour and right half another. */
	protected static byte[] jpeg(int width, int height, int left, int right) {
		// The whole bitmap is filled with the right colour, then the left half is painted over;
		// for example, width 60 covers x from 0 to 30 with the left colour.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(right);
		Paint paint = new Paint();
		paint.setColor(left);
		canvas.drawRect(0, 0, width / 2f, height, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG is lossy, so decoded pixels only come close to the drawn colours.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	protected static final int[] PAGE_COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };

	/** A .cbz whose entry i is a 60 x 80 page of PAGE_COLORS[i], stored under names[i]. */
	protected File cbz(String name, String... names) throws IOException {
		File file = new File(mComics, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < names.length; i++) {
				zip.putNextEntry(new ZipEntry(names[i]));
				// A name ending in "/" becomes an empty folder entry, but it still uses up a
				// colour index; colours wrap every six entries, so entry 6 is red again.
				zip.write(names[i].endsWith("/") ? new byte[0] : jpeg(60, 80, PAGE_COLORS[i % PAGE_COLORS.length]));
				zip.closeEntry();
			}
		}
		return file;
	}

	protected File cbzOf(String name, byte[]... pages) throws IOException {
		File file = new File(mComics, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < pages.length; i++) {
				// Pages are named p01.jpg, p02.jpg and so on in argument order.
				zip.putNextEntry(new ZipEntry(String.format("p%02d.jpg", i + 1)));
				zip.write(pages[i]);
				zip.closeEntry();
			}
		}
		return file;
	}

	protected File book(String name, int pages) throws IOException {
		String[] names = new String[pages];
		for (int i = 0; i < pages; i++) {
			// For example, 3 pages give p01.jpg, p02.jpg and p03.jpg.
			names[i] = String.format("p%02d.jpg", i + 1);
		}
		return cbz(name, names);
	}

	/** A RAR 4 archive of stored entries. */
	protected File rar(String name, String[] names, byte[][] datas) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
		rarHeader(out, 0x73, 0, new byte[6]);
		for (int i = 0; i < names.length; i++) {
			byte[] nameBytes = names[i].getBytes("UTF-8");
			CRC32 crc = new CRC32();
			crc.update(datas[i]);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The packed and unpacked sizes are both the data length, as the entries are stored
			// uncompressed.
			le(body, datas[i].length, 4);
			le(body, datas[i].length, 4);
			body.write(3);
			// The CRC32 of the entry's own data.
			le(body, crc.getValue(), 4);
			le(body, 0x21000000L, 4);
			body.write(20);
			body.write(0x30);
			// The name's UTF-8 byte length as two bytes, with the name itself written after the
			// remaining field.
			le(body, nameBytes.length, 2);
			le(body, 0x20, 4);
			body.write(nameBytes);
			// Each file header is followed at once by its raw data.
			rarHeader(out, 0x74, 0x8000, body.toByteArray());
			out.write(datas[i]);
		}
		// A closing header with an empty body ends the archive.
		rarHeader(out, 0x7b, 0x4000, new byte[0]);
		File file = new File(mComics, name);
		try (FileOutputStream f = new FileOutputStream(file)) {
			f.write(out.toByteArray());
		}
		return file;
	}

	private static void rarHeader(ByteArrayOutputStream out, int type, int flags, byte[] body) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(type);
		le(head, flags, 2);
		// The size counts the seven leading bytes: two of CRC, one of type, two of flags and two
		// of size. An empty body therefore gives 7.
		le(head, 7 + body.length, 2);
		head.write(body);
		CRC32 crc = new CRC32();
		// The CRC covers type through body, not the CRC field itself, and only its low 16 bits are
		// written.
		crc.update(head.toByteArray());
		le(out, crc.getValue() & 0xffff, 2);
		out.write(head.toByteArray());
	}

	private static void le(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			// Little-endian: value 0x0102 written as 2 bytes gives 0x02, then 0x01.
			out.write((int) (value >> (8 * i)) & 0xff);
		}
	}

	protected static Intent viewIntent(File file) {
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	protected static Intent launcherIntent() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolves the package's launcher activity instead of naming it, so the intent names
		// whichever activity the manifest declares.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		return launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** Reads the book in the viewer and leaves it, as a user does. */
	protected static void readBook(File file) {
		ActivityController<ComicViewActivity> controller = startViewer(viewIntent(file));
		ImageViewLayout layout = (ImageViewLayout) controller.get().findViewById(R.id.image_view_layout);
		// Waits until the viewer has a page bitmap, then destroys it through pause and stop as
		// leaving the screen does.
		idleUntil(() -> layout.getImageBitmap(true) != null);
		controller.pause().stop().destroy();
	}

	/** Starts the viewer with the intent, created, started and resumed. */
	protected static ActivityController<ComicViewActivity> startViewer(Intent intent) {
		return Robolectric.buildActivity(ComicViewActivity.class, intent).setup();
	}
}
