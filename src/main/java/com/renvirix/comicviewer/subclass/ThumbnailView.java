/*
 * ImageView for browser entries that shows either small type icons (initNormalImage) or framed,
 * shadowed thumbnails (initThumbnailImage). A book-frame bitmap and a filter overlay are decoded
 * once, on first construction, and shared by every instance through static fields. Both init
 * methods recycle the bitmap the view currently shows before setting a new one, so the view owns
 * what it displays. For comics and image folders, the last-shot file is stretched into the frame's
 * inner area under the filter. Every thumbnail then gets an outer blur shadow, and its layout
 * width is set to the frame width.
 */
package com.renvirix.comicviewer.subclass;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvirix.comicviewer.R;
import com.renvirix.comicviewer.adapter.FileDataInfo;
import com.renvirix.comicviewer.adapter.IDataInfo;

import java.io.File;

public class ThumbnailView extends ImageView {
    /**
     * Shared across instances and never shown directly: initThumbnailImage shows a copy, because
     * the next init call recycles whatever bitmap the view holds.
     */
    private static Bitmap mDefaultBitmap = null;
    private static Bitmap mFilterBitmap = null;
    private Context mContext = null;

    // thumb location defined from png
    private static final int THUMB_PADDING_LEFT = 27;
    /**
     * With a 200x260 frame, the inner area is the rectangle from (27,16) to (171,246).
     */
    private static final int THUMB_PADDING_RIGHT = 29;
    private static final int THUMB_PADDING_TOP = 16;
    private static final int THUMB_PADDING_BOTTOM = 14;

    public ThumbnailView(Context context) {
        this(context, null);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        if (mDefaultBitmap == null) {
            mDefaultBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.book_thumbnail_default);
        }

        if (mFilterBitmap == null) {
            mFilterBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.book_thumbnail_filter);
        }
    }

    // We should recycle the bitmap we put on the container
    public void initNormalImage(FileDataInfo data) {
        Resources res = mContext.getResources();

        // Assumes any current drawable is a BitmapDrawable; another drawable type makes this cast
        // throw ClassCastException.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) this.getDrawable();

        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                // Recycled before replacement, which requires that nothing else still draws this
                // bitmap.
                bitmap.recycle();
            }
        }

        Bitmap thumbBitmap;

        switch (data.getType()) {
            // Every other type gets the small file icon.
            case IDataInfo.TYPE_UP_FOLDER:
                thumbBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_up_folder_small);
                break;
            case IDataInfo.TYPE_FOLDER:
                thumbBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_folder_small);
                break;
            default:
                thumbBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_file_small);
                break;
        }

        setImageBitmap(thumbBitmap);
    }

    public void initThumbnailImage(IDataInfo data) {
        Resources res = mContext.getResources();

        BitmapDrawable bitmapDrawable = (BitmapDrawable) this.getDrawable();

        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        Bitmap thumbBitmap = null;

        switch (data.getType()) {
            case IDataInfo.TYPE_UP_FOLDER:
                thumbBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_up_folder);
                break;
            case IDataInfo.TYPE_FOLDER:
                thumbBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_folder);
                break;
            case IDataInfo.TYPE_COMICS:
            case IDataInfo.TYPE_IMAGES:
                // Only an existing regular file is decoded; otherwise thumbBitmap stays null and
                // the frame copy below is used.
                if (isLastshotFilePath(data.getLastshotFile())) {
                    thumbBitmap = Utils.getBitmapFromFilepath(this.getContext(), data.getLastshotFile(), true, IImage.USE_NATIVE, 2.0f);
                }
                // Compose the last shot into the book frame
                if ((thumbBitmap != null) && (mDefaultBitmap != null)) {
                    Bitmap bitmap = Bitmap.createBitmap(mDefaultBitmap.getWidth(), mDefaultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(mDefaultBitmap, 0, 0, null);

                    // The source is stretched to the inner rectangle, so its aspect ratio is not
                    // kept.
                    canvas.drawBitmap(thumbBitmap,
                            new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight()),
                            new Rect(THUMB_PADDING_LEFT, THUMB_PADDING_TOP, mDefaultBitmap.getWidth() - THUMB_PADDING_RIGHT, mDefaultBitmap.getHeight() - THUMB_PADDING_BOTTOM),
                            null);

                    canvas.drawBitmap(mFilterBitmap, 0, 0, null);
                    // The decoded source is no longer needed once composed, so it is freed right
                    // away.
                    thumbBitmap.recycle();
                    thumbBitmap = bitmap;
                }

                break;
            default:
                break;
        }

        if (thumbBitmap == null) {
            // A copy is shown instead of mDefaultBitmap because the next init call recycles the
            // view's bitmap, which would destroy the shared frame.
            thumbBitmap = mDefaultBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (thumbBitmap == null) {
                return;
            }
        }

        // out shadow
        BlurMaskFilter mOutBlurMaskFilter = new BlurMaskFilter(
                6f, BlurMaskFilter.Blur.OUTER);
        // extractAlpha with a blur filter returns an alpha mask grown by the blur, and stores in
        // outoffsetXY where the original sits relative to it.
        Paint outshadowPaint = new Paint();
        outshadowPaint.setMaskFilter(mOutBlurMaskFilter);
        int[] outoffsetXY = new int[2];
        // This mutable copy is drawn onto the shadow, or shown alone if the shadow bitmap cannot
        // be allocated.
        Bitmap originBitmap = thumbBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap outshadowBitmap = thumbBitmap.extractAlpha(outshadowPaint, outoffsetXY);

        // The offsets are negative, so their absolute values place the original inside the larger
        // mask: an offset of (-6,-6) draws it at (6,6).
        int startX = Math.abs(outoffsetXY[0]);
        int startY = Math.abs(outoffsetXY[1]);

        try {
            // Allocating the larger bitmap can throw OutOfMemoryError, which the catch handles by
            // showing the copy without a shadow.
            Bitmap bitmapWithOutShadowBitmap = Bitmap.createBitmap(outshadowBitmap.getWidth(),
                    outshadowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas oShadowCanvas = new Canvas(bitmapWithOutShadowBitmap);
            // The mask goes down first as the shadow, and the original is drawn over it at the
            // computed offset.
            oShadowCanvas.drawBitmap(outshadowBitmap, 0, 0, null);
            oShadowCanvas.drawBitmap(originBitmap, startX, startY, null);
            this.setImageBitmap(bitmapWithOutShadowBitmap);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // The view must not keep the bitmap recycled above.
            this.setImageBitmap(originBitmap);
        }

        // Basically, thumbnail should follow the same size in this app.
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        // The width is pinned to the frame width while the height wraps, so every thumbnail gets
        // the same width whatever its bitmap size.
        if (lp != null) {
            lp.width = mDefaultBitmap.getWidth();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.setLayoutParams(lp);
        }
    }

    // Returns true if the path points to an existing regular file
    private boolean isLastshotFilePath(String filepath) {
        boolean isExist = false;

        // A null or empty path returns false without touching the file system; directories also
        // return false.
        if ((filepath == null) || (filepath.length() == 0)) {
            isExist = false;
        } else {
            File file = new File(filepath);
            if ((file != null) && file.exists() && file.isFile()) {
                isExist = true;
            } else {
                isExist = false;
            }
        }

        return isExist;
    }
}
