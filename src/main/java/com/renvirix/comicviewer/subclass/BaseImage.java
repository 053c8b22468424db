/*
 * Represents one page image backed by a file on disk. The file is either a cache file under a
 * directory, named by hex-encoding the archive entry name, or a plain file path used as is.
 * BaseImageList calls one of the buildImageInfo overloads first, and the path that call sets
 * drives existence checks, decoding, dimension reads and deletion. Bitmaps come from
 * Utils.getBitmapFromFilepath, with a second attempt using other arguments when the first returns
 * null. Width and height are read lazily from the file header and cached, and close clears the
 * path so later calls report no extracted image.
 */
package com.renvirix.comicviewer.subclass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class BaseImage implements IImage {
    /**
     * Sentinel for an unset index, width or height; getWidth and getHeight also return it while
     * the file is missing.
     */
    private static final int UNKNOWN_LENGTH = -1;

    // Properties
    private int mIndex = UNKNOWN_LENGTH;
    private int mWidth = UNKNOWN_LENGTH;
    private int mHeight = UNKNOWN_LENGTH;
    private BaseImageList mContainer;
    private String mTitle;
    private boolean mExtracted = false;
    private boolean mCorrupted = false;
    private Context mContext;
    private String mCacheImagePath;

    BaseImage(Context context) {
        mContext = context;
    }

    /**
     * Overload for archive entries: the file is expected to be extracted to the returned cache
     * path later, and until then hasExtractedImage is false.
     */
    public void buildImageInfo(BaseImageList container, int index, String filename, String cacheDir) {
        mIndex = index;
        mContainer = container;

        // The whole entry name is encoded, so entries with the same base name in different
        // folders map to different cache files.
        final String file = filename.substring(filename.lastIndexOf("/") + 1);
        final String hex_file = Utils.stringToHex(filename);

        mCacheImagePath = cacheDir + "/" + hex_file;

        // The title is the base name without its extension, e.g. "dir/page01.jpg" gives "page01".
        // The name must contain a dot, since lastIndexOf returns -1 otherwise and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        int idx_ext = file.lastIndexOf('.');
        mTitle = file.substring(0, idx_ext);

    }

    /**
     * Overload for files already on disk: the path itself becomes the cache path, so
     * deleteCacheImage removes that file.
     */
    public void buildImageInfo(BaseImageList container, int index, String filepath) {
        mIndex = index;
        mContainer = container;

        final String file = filepath.substring(filepath.lastIndexOf("/") + 1);

        mCacheImagePath = filepath;

        int idx_ext = file.lastIndexOf('.');
        mTitle = file.substring(0, idx_ext);
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    // This is used for full screen
    @Override
    public Bitmap fullSizeBitmap() {
        Bitmap bitmap = null;
        // A missing file returns null without attempting any decode.
        if (!hasExtractedImage()) {
            return bitmap;
        }

        // The first attempt uses NO_NATIVE with 2.0f; only when it returns null is USE_NATIVE with
        // 1.5f tried.
        bitmap = Utils.getBitmapFromFilepath(mContext, mCacheImagePath, false, IImage.NO_NATIVE, 2.0f);
        if (bitmap == null) {
            bitmap = Utils.getBitmapFromFilepath(mContext, mCacheImagePath, false, IImage.USE_NATIVE, 1.5f);
        }
        return bitmap;
    }

    // This is used for mini thumb
    @Override
    public Bitmap thumbBitmap() {
        Bitmap bitmap = null;
        if (!hasExtractedImage()) {
            return bitmap;
        }

        bitmap = Utils.getBitmapFromFilepath(mContext, mCacheImagePath, false, IImage.NO_NATIVE, 2.0f);
        if (bitmap == null) {
            // Differs from fullSizeBitmap only in passing true as the fallback's third argument.
            bitmap = Utils.getBitmapFromFilepath(mContext, mCacheImagePath, true, IImage.USE_NATIVE, 1.5f);
        }
        return bitmap;
    }

    @Override
    public IImageList getContainer() {
        return mContainer;
    }

    @Override
    public String getCacheImagePath() {
        return mCacheImagePath;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int getWidth() {
        if (!hasExtractedImage()) {
            return UNKNOWN_LENGTH;
        }

        // setupDimension fills both width and height, so whichever getter runs first also caches
        // the other value.
        if (mWidth == UNKNOWN_LENGTH) {
            setupDimension();
        }
        return mWidth;
    }

    @Override
    public int getHeight() {
        if (!hasExtractedImage()) {
            return UNKNOWN_LENGTH;
        }

        if (mHeight == UNKNOWN_LENGTH) {
            setupDimension();
        }
        return mHeight;
    }

    @Override
    public boolean hasExtractedImage() {
        if (mCacheImagePath == null) {
            return false;
        }

        // Existence is re-checked on each call, so a cache file removed after building is noticed.
        File file = new File(mCacheImagePath);
        mExtracted = file.exists();

        return mExtracted;
    }

    private void setupDimension() {
        if (hasExtractedImage()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(mCacheImagePath);
                if (fis != null) {
                    FileDescriptor fd = fis.getFD();

                    // get the dimensions
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Bounds-only decoding reads the header without allocating pixels. If decoding
                    // fails, outWidth and outHeight stay -1, which leaves the cache unset, so the
                    // next getter call tries again.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd, null, opts);

                    mWidth = opts.outWidth;
                    mHeight = opts.outHeight;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception stores 0 rather than -1, so no retry happens after it.
                mWidth = 0;
                mHeight = 0;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void deleteCacheImage() {
        if (mCacheImagePath != null) {
            File file = new File(mCacheImagePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void close() {
        // After close, hasExtractedImage is false and the dimension getters return -1; title and
        // container are kept.
        mCacheImagePath = null;
        mWidth = UNKNOWN_LENGTH;
        mHeight = UNKNOWN_LENGTH;
        mIndex = UNKNOWN_LENGTH;
    }

    @Override
    public void setCorruptedImage(boolean set) {
        mCorrupted = set;
    }
}
