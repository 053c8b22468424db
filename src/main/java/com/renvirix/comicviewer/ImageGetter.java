/*
 * Runs one background thread that loads pages for the latest request and posts each bitmap to the
 * request's handler. setPosition stores a request and wakes the thread, and loop copies it under
 * the lock. load then walks the callback's offsets around the position, skipping pages that are
 * out of range, absent or fail to extract, and posts thumbnail and full bitmaps. A generation
 * counter, raised by every setPosition, cancelCurrent and stop, makes both the worker and already
 * posted runnables drop stale work. The constructor starts the thread, and only stop ends it.
 */
package com.renvirix.comicviewer;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.renvirix.comicviewer.subclass.IImage;
import com.renvirix.comicviewer.subclass.IImageList;

/**
 * Loads the pages around a position on a worker thread, in the callback's load order, and hands
 * each bitmap to the callback on the UI thread. A new request replaces the running one.
 */
public class ImageGetter {

	/**
	 * Started by the constructor and ended only through stop, which joins it.
	 */
	private final Thread mThread;

	// Guarded by this. mGeneration changes with every request and cancel; work of an older
	// generation is dropped.
	private int mGeneration = 0;
	/**
	 * Set by setPosition and cleared when the worker takes the request; cancelCurrent also clears
	 * it, so a request not yet taken never runs.
	 */
	private boolean mHasRequest = false;
	/**
	 * Set once by stop and never cleared; the worker returns as soon as it sees it.
	 */
	private boolean mDone = false;
	private int mPosition;
	private ImageGetterCallback mCallback;
	private IImageList mImageList;
	private GetterHandler mHandler;

	/** Pages are files on disk, so the resolver is not needed to read them. */
	public ImageGetter(ContentResolver cr) {
		mThread = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "ImageGetter");
		mThread.start();
	}

	/**
	 * The request lives in single fields, so a second call before the worker wakes replaces the
	 * first. A load already running sees the raised generation at its next isCurrent check and
	 * returns.
	 */
	public synchronized void setPosition(int pos, ImageGetterCallback cb, IImageList list, GetterHandler handler) {
		mGeneration++;
		mPosition = pos;
		mCallback = cb;
		mImageList = list;
		mHandler = handler;
		mHasRequest = true;
		notifyAll();
	}

	/**
	 * There is no notifyAll here because there is nothing new for the worker to take; bitmaps
	 * already posted are recycled when their runnable finds the generation stale.
	 */
	public synchronized void cancelCurrent() {
		mGeneration++;
		mHasRequest = false;
	}

	/**
	 * Must be called from a thread other than the worker, because the worker cannot join itself.
	 * If the wait is interrupted, the trace is printed and stop returns without waiting for the
	 * worker.
	 */
	public void stop() {
		synchronized (this) {
			mGeneration++;
			mDone = true;
			notifyAll();
		}
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called on the worker and inside runnables on the handler's thread; the lock lets both see
	 * the latest mGeneration and mDone.
	 */
	private synchronized boolean isCurrent(int generation) {
		return !mDone && generation == mGeneration;
	}

	private void loop() {
		while (true) {
			int generation;
			int pos;
			ImageGetterCallback cb;
			IImageList list;
			GetterHandler handler;
			synchronized (this) {
				// Waiting in a loop rechecks the condition after each wakeup, so a wakeup with no
				// request sends the worker back to waiting.
				while (!mDone && !mHasRequest) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mDone) {
					return;
				}
				// Cleared under the lock before loading, so a setPosition made during load sets it
				// again and the loop runs once more.
				mHasRequest = false;
				// The request is copied into locals so load runs without holding the lock, and
				// setPosition on the UI thread never waits for a page load.
				generation = mGeneration;
				pos = mPosition;
				cb = mCallback;
				list = mImageList;
				handler = mHandler;
			}
			load(generation, pos, cb, list, handler);
		}
	}

	private void load(final int generation, final int pos, final ImageGetterCallback cb, IImageList list, GetterHandler handler) {
		// Offsets are relative to pos; for example, pos 5 with load order {0, 1, -1} loads indices
		// 5, 6 and 4.
		for (final int offset : cb.loadOrder()) {
			final int index = pos + offset;
			// Checked before each page, so a newer request stops this one between pages; returning
			// here also skips the completed post.
			if (!isCurrent(generation)) {
				return;
			}
			// For example, pos 0 with offset -1 gives index -1, which is skipped with no callback.
			if (index < 0 || index >= list.getCount()) {
				continue;
			}
			IImage image = list.getImageAt(index);
			if (image == null) {
				continue;
			}
			// extractImage is only asked for pages that are not yet extracted, and returning false
			// skips the page.
			if (!image.hasExtractedImage() && !cb.extractImage(pos, offset, index)) {
				continue;
			}
			if (cb.wantsThumbnail(pos, offset, index)) {
				deliver(generation, handler, cb, pos, offset, index, image.thumbBitmap(), true);
			}
			// Checked again because the thumbnail step may have taken long enough for a newer
			// request to arrive.
			if (isCurrent(generation) && cb.wantsFullImage(pos, offset, index)) {
				deliver(generation, handler, cb, pos, offset, index, image.fullSizeBitmap(), false);
			}
		}
		// Posted after every delivery runnable of this load, so on the same handler it runs after
		// them.
		handler.postGetterCallback(new Runnable() {
			public void run() {
				if (isCurrent(generation)) {
					cb.completed();
				}
			}
		});
	}

	/**
	 * A null bitmap is dropped before convertBitmap, which runs on the worker. The converted
	 * bitmap goes to imageLoaded if still current, and otherwise it is recycled here.
	 */
	private void deliver(final int generation, GetterHandler handler, final ImageGetterCallback cb, final int pos,
			final int offset, final int index, Bitmap bitmap, final boolean isThumb) {
		if (bitmap == null) {
			return;
		}
		final Bitmap converted = cb.convertBitmap(bitmap);
		handler.postGetterCallback(new Runnable() {
			public void run() {
				if (isCurrent(generation)) {
					cb.imageLoaded(pos, offset, index, converted, isThumb);
				} else {
					converted.recycle();
				}
			}
		});
	}
}
