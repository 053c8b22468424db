/*
 * Contract for one page image: index, title, cache path, lazily known dimensions, full-size and
 * thumbnail decoding, cache deletion and release. It also holds size and flag constants shared
 * with decoding code.
 */
package com.renvirix.comicviewer.subclass;

import android.graphics.Bitmap;

public interface IImage {
    int THUMBNAIL_TARGET_SIZE = 320;
    int THUMBNAIL_MAX_NUM_PIXELS = 512 * 384;
    int MINI_THUMB_TARGET_SIZE = 96;
    int MINI_THUMB_MAX_NUM_PIXELS = 128 * 128;

    int UNCONSTRAINED = -1;

    /**
     * Passed as the flag argument of Utils.getBitmapFromFilepath in the shown callers.
     */
    boolean USE_NATIVE = true;
    boolean NO_NATIVE = false;

    public int getIndex();

    public Bitmap fullSizeBitmap();

    public Bitmap thumbBitmap();

    public String getCacheImagePath();

    public String getTitle();

    public int getWidth();

    public int getHeight();

    public boolean hasExtractedImage();

    public IImageList getContainer();

    public void deleteCacheImage();

    public void close();

    public void setCorruptedImage(boolean set);
}
