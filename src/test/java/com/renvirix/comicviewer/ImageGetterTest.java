/*
 * Tests ImageGetter over a BaseImageList built from page files already in a cache folder, driven
 * by a callback that records each report. pages() writes a JPEG into .cache, under the hex form of
 * its entry name, for every page except index 3. Page 3 can therefore only appear through
 * extractImage, which mCalls and mExtracted record. The callback asks for a thumbnail at every
 * offset and for a full image only at offset 0, and its load order is 0, +1, -1, which fixes the
 * order of the expected report strings. completed() sets mCompleted, and the tests poll that flag
 * with idleUntil.
 */
package com.renvirix.comicviewer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.renvirix.comicviewer.subclass.BaseImageList;
import com.renvirix.comicviewer.subclass.Utils;
import com.renvirix.compress.IEntryInfo;
import com.renvirix.compress.zipEntryEx;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The getter loads around a position in the callback's order, off the UI thread, and drops cancelled work. */
public class ImageGetterTest extends AppTestBase {

	private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
	private final List<Integer> mExtracted = Collections.synchronizedList(new ArrayList<Integer>());
	private boolean mCompleted;
	private File mCache;

	private BaseImageList pages(int count) throws Exception {
		mCache = new File(mComics, ".cache");
		mCache.mkdirs();
		List<IEntryInfo> entries = new ArrayList<IEntryInfo>();
		for (int i = 0; i < count; i++) {
			entries.add(new zipEntryEx("p" + i + ".jpg"));
			if (i != 3) {
				// Page 3 is left out of the cache on purpose, so the getter has to call
				// extractImage for it.
				Files.write(new File(mCache, Utils.stringToHex("p" + i + ".jpg")).toPath(), jpeg(20, 20, PAGE_COLORS[i]));
			}
		}
		BaseImageList list = new BaseImageList(RuntimeEnvironment.getApplication());
		list.makeImageList(entries, mCache.getPath());
		return list;
	}

	private ImageGetterCallback callback() {
		return new ImageGetterCallback() {
			public void completed() {
				mCompleted = true;
			}

			public Bitmap convertBitmap(Bitmap bitmap) {
				return bitmap;
			}

			public boolean extractImage(int pos, int offset, int index) {
				mExtracted.add(index);
				try {
					// Extraction writes a black page under the same hex name that the list
					// expects, then reports success.
					Files.write(new File(mCache, Utils.stringToHex("p" + index + ".jpg")).toPath(), jpeg(20, 20, 0xFF000000));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return true;
			}

			public boolean wantsThumbnail(int pos, int offset, int index) {
				return true;
			}

			public boolean wantsFullImage(int pos, int offset, int index) {
				// A full image is wanted only for the requested position itself. Neighbours get
				// thumbnails only.
				return offset == 0;
			}

			public int[] loadOrder() {
				// Offsets relative to the position: the page itself, then the next page, then the
				// previous one.
				return new int[] { 0, 1, -1 };
			}

			public void imageLoaded(int pos, int offset, int index, Bitmap bitmap, boolean isThumb) {
				mCalls.add(pos + ":" + index + (isThumb ? " thumb" : " full"));
			}
		};
	}

	@Test
	public void loadsThePageThenItsNeighboursExtractingWhatIsNotOnDisk() throws Exception {
		ImageGetter getter = new ImageGetter(RuntimeEnvironment.getApplication().getContentResolver());
		getter.setPosition(2, callback(), pages(4), new GetterHandler());
		idleUntil(() -> mCompleted);
		// At position 2 of 4: offset 0 gives index 2 as a thumbnail and then in full, +1 gives 3,
		// and -1 gives 1. Every report carries pos 2.
		assertEquals("[2:2 thumb, 2:2 full, 2:3 thumb, 2:1 thumb]", mCalls.toString());
		// Only the uncached page 3 needed extracting.
		assertEquals("[3]", mExtracted.toString());
		mCalls.clear();
		mCompleted = false;
		getter.setPosition(0, callback(), pages(4), new GetterHandler());
		idleUntil(() -> mCompleted);
		// At position 0 the -1 neighbour would be index -1, so only indices 0 and 1 are reported.
		assertEquals("[0:0 thumb, 0:0 full, 0:1 thumb]", mCalls.toString());
		getter.stop();
	}

	@Test
	public void aNewRequestOrACancelDropsTheOldOnesResults() throws Exception {
		ImageGetter getter = new ImageGetter(RuntimeEnvironment.getApplication().getContentResolver());
		BaseImageList list = pages(5);
		GetterHandler handler = new GetterHandler();
		getter.setPosition(1, callback(), list, handler);
		// The second request replaces the first at once, so every report that arrives must be for
		// position 4. With 5 pages, those are indices 4 and 3.
		getter.setPosition(4, callback(), list, handler);
		idleUntil(() -> mCompleted);
		for (String call : mCalls) {
			assertEquals(true, call.startsWith("4:"));
		}
		mCalls.clear();
		getter.setPosition(2, callback(), list, handler);
		getter.cancelCurrent();
		// Gives any background loading time to finish and post results, and the following
		// idleUntil runs whatever was posted. No report should arrive after the cancel.
		Thread.sleep(300);
		idleUntil(() -> true);
		assertEquals("[]", mCalls.toString());
		getter.stop();
	}
}
