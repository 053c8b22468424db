package com.renvirix.comicviewer;

import android.graphics.Bitmap;

/**
 * What ImageGetter asks and tells its caller while it loads the pages around a position. Every
 * method but completed and imageLoaded runs on the getter's thread.
 */
public interface ImageGetterCallback {
	void completed();

	Bitmap convertBitmap(Bitmap bitmap);

	boolean extractImage(int pos, int offset, int index);

	boolean wantsThumbnail(int pos, int offset, int index);

	boolean wantsFullImage(int pos, int offset, int index);

	int[] loadOrder();

	void imageLoaded(int pos, int offset, int index, Bitmap bitmap, boolean isThumb);
}
