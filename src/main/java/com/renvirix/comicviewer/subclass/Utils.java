package com.renvirix.comicviewer.subclass;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.renvirix.comicviewer.ComicConfig;
import com.renvirix.comicviewer.ComicViewerApplication;
import com.renvirix.comicviewer.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils
{
    /** The folder's name to search and show. */
    public static final String COMICBOOK_FOLDER = "Comicbook";
    
    /** The thumbnails folder's name for comic book. */
    public static final String THUMBNAIL_FOLDER = Utils.getInternalRootDirectory() + "/" + Utils.COMICBOOK_FOLDER + "/.thumbnails";

    /** The root folder to search and show.[such as /sdcard/Comicbook] */
    public static final String BASE_FOLDER = getInternalComicsDirectory();

    /** The root folder to save data. [such as /sdcard/Comicbook/.cache] */
    public static final String CACHE_FOLDER = getInternalCacheDirectory();

    /** The unconstrained bitmap size.(full size) */
    public static final int UNCONSTRAINED = -1;

    /** The .nomedia file name. For disable scanning media. */
    public static final String NOMEDIA_FILENAME = ".nomedia";

    /** The base scale added to the contrast value. */
    private static final float CONVERT_CONTRAST_BASE_SCALE = 1.0f;

    /** The base scale added to the brightness value. */
    private static final float CONVERT_BRIGHTNESS_BASE_SCALE = 0.5f;

    private static final String TAG = "Utils";

    private static final boolean LOG_DEBUG = false;

    /** The vibrator object. */
    private static Vibrator mVibrator;

    // returns the comic book directory on the internal storage, creating it if needed
    public static String getInternalComicsDirectory() {
        String strInternalSDCardPath = getInternalRootDirectory() + "/" + COMICBOOK_FOLDER;
        File dirFile = new File(strInternalSDCardPath);

        try {
            if(!dirFile.exists()) dirFile.mkdirs();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return strInternalSDCardPath;
    }
    
    // returns the cache directory on the internal storage, creating it if needed
    public static String getInternalCacheDirectory() {
        String strInternalSDCardPath = getInternalRootDirectory() + "/" + COMICBOOK_FOLDER + "/.cache";
        File dirFile = new File(strInternalSDCardPath);

        try {
            if(!dirFile.exists()) dirFile.mkdirs();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return strInternalSDCardPath;
    }

    // returns the root path of the internal storage
    public static String getInternalRootDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    // returns true if the internal storage is mounted
    public static boolean isMountedInternalStorage() {
        boolean bRet = false;

        try {
            String strState = getInternalStorageState();
            // Any error while reading the state is treated as not mounted.
            if(strState.equals(Environment.MEDIA_MOUNTED)) bRet = true;
        } catch(NoSuchMethodError e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return bRet;
    }

    // returns the current internal storage state
    public static String getInternalStorageState() {
        return Environment.getExternalStorageState();
    }
    
    // create .nomedia file to disable media scanning of the comic book folder.
    public static void makeNomediaFile() {
        // Skipped when storage is not mounted. An existing file is left untouched.
        if(isMountedInternalStorage()) {
            String filepath = Utils.getInternalRootDirectory() + "/" + Utils.COMICBOOK_FOLDER + "/" + NOMEDIA_FILENAME;
            File nomedia_file = new File(filepath);
            if(!nomedia_file.exists()) {
                try {
                    nomedia_file.createNewFile();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String calculUnitKB(long kilobytes) {
        if(kilobytes > 0) {
            // Shifting by 20 tests for at least 1,048,576 KB (1 GB), and shifting
            // by 10 tests for at least 1024 KB. Example: 1536 gives "1.50 MB".
            if(kilobytes >> 20 > 0) {
                return String.format("%.2f GB", (float)kilobytes / (float)(1024 * 1024));
                
            } else if(kilobytes >> 10 > 0) {
                return String.format("%.2f MB", (float)kilobytes / (float)1024);
                
            } else {
                return String.format("%d KB", kilobytes);
            }
        }

        // Zero and negative sizes are shown as the smallest unit.
        return "1 KB";
    }

    /**
     * @param value float value
     * @return round(value)
     */
    public static int floatToInteger(float value) {
        // Rounds half up for non-negative values. Negative values move toward zero instead, so
        // -1.7 gives -1.
        return (int)((double)value + 0.5d);
    }

    /**
     * Save bitmap to file.
     * 
     * @param filepath saving bitmap file path.
     * @param bitmap bitmap to save.
     * @param quality jpeg quality.
     * @return Returns true if successful. otherwize false.
     */
    public static boolean saveBitmapToFile(String filepath, Bitmap bitmap, int quality) {
        File file = new File(filepath);
        boolean ret = false;

        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            // createNewFile leaves an existing file in place, and FileOutputStream then truncates
            // it. On failure an empty or partial file can remain while false is returned.
            file.createNewFile();
            out = new FileOutputStream(file);
            if(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                ret = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Mask bitmap exposed. Fix exposed bitmap.
     * 
     * @param bitmap bitmap to do mask.
     * @return Masked colors array.
     */
    public static int[] maskColors(Bitmap bitmap) {
        // Pixels are copied row-major, with pixel (x, y) at index y * w + x. Results are written
        // back into the same array the later sums read from.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] colors = new int[w * h];
        int avrcolor = 0;
        int[] masks = {
                -1, -1, -1, -1, 15, -1, -1, -1, -1
        };
        int mh = 3;
        int mw = 3;

        for(int y = 0; y < h; y++) {
            for(int x = 0; x < w; x++) {
                colors[y * w + x] = bitmap.getPixel(x, y);
            }
        }

        for(int i = 0; i < w * h; i++)
            avrcolor += colors[i];
        avrcolor /= (w * h);
        for(int i = 0; i < (h - mh) * (w - mw); i++) {

            int sum = colors[i] * masks[0] + colors[i + 1] * masks[1] + colors[i + 2] * masks[2]
                    + colors[w + i] * masks[3] + colors[w + i + 1] * masks[4] + colors[w + i + 2] * masks[5]
                    + colors[2 * w + i] * masks[6] + colors[2 * w + i + 1] * masks[7] + colors[2 * w + i + 2]
                    * masks[8] + avrcolor;

            colors[i] = sum;
        }

        return colors;
    }

    /**
     * Make a ColorMatrix that sets the contrast.
     * 
     * @param cm Color matrix
     * @param contrast Contrast Value
     */
    public static void setContrast(ColorMatrix cm, float contrast) {
        // Scales each channel around mid-gray so that 127.5 stays fixed. Example: contrast 0.5
        // gives scale 1.5 and translate -63.75, and 127.5*1.5 - 63.75 = 127.5. A contrast of 0 is
        // the identity.
        float mScale = contrast + CONVERT_CONTRAST_BASE_SCALE;
        float mTranslate = (-.5f * mScale + .5f) * 255.f;
        cm.set(new float[] {
                mScale, 0, 0, 0, mTranslate, 0, mScale, 0, 0, mTranslate, 0, 0, mScale, 0, mTranslate, 0, 0, 0, 1, 0
        });
    }

    /**
     * Make a ColorMatrix that sets the brightness.
     * 
     * @param cm Color matrix
     * @param brightness Brightness Value
     */
    public static void setBrightness(ColorMatrix cm, float brightness) {
        // A brightness of 0.5 gives scale 1, which is unchanged. Lower values darken and higher
        // values brighten by plain multiplication, since the matrix uses no offset.
        float mScale = brightness + CONVERT_BRIGHTNESS_BASE_SCALE;
        float mTranslate = (-.5f * mScale + .5f) * 255.f;
        cm.set(new float[] {
                mScale, 0, 0, 0, 0, 0, mScale, 0, 0, 0, 0, 0, mScale, 0, 0, 0, 0, 0, 1, 0
        });
    }

    /**
     * Make a bitmap to load from filepath.
     * 
     * @param filepath bitmap image file path.
     * @param usedefault set default thumbnail image if loading fails.
     * @return bitmap load result.
     */
    public static Bitmap getBitmapFromFilepath(Context context, String filepath, boolean thumbnail, boolean usedefault,
            float scale) {
        Bitmap bitmap = null;

        Display disp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int dispLen = Math.max(disp.getWidth(), disp.getHeight());
        // The decode budget is the square of the longer screen side times scale. Example: dispLen
        // 1280 and scale 1.5 give 2,457,600 pixels, with a minimum side of 1280.
        int nMaxNumOfPixels = (int)(dispLen * scale * dispLen);
        int nMinSideLength = dispLen;
        Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

        // Thumbnails ignore scale. They allow one screen-square of pixels and only half the screen
        // length per side.
        if(thumbnail) {
            nMaxNumOfPixels = (int)(1.0f * dispLen * dispLen);
            nMinSideLength = dispLen / 2;
            bitmapConfig = Bitmap.Config.RGB_565;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filepath);
            if(fis != null) {
                FileDescriptor fd = fis.getFD();
                if(fd != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // The first pass fills only outWidth and outHeight and allocates no pixels.
                    // The sample size is then chosen from those values.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd, null, options);

                    options.inSampleSize = computeSampleSize(options, nMinSideLength, nMaxNumOfPixels);
                    options.inDither = true;
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = bitmapConfig;

                    bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                }
            }
        } catch(OutOfMemoryError e) {
            Utils.doGarbageCollection();
            e.printStackTrace();
            Log.e(TAG, "OutOfMemoryError paperChanged::BitmapFactory.decodeFile");
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception paperChanged::BitmapFactory.decodeFile");
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs after any failure, including OutOfMemoryError. Without usedefault the caller
            // gets null.
            if(bitmap == null && usedefault) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_thumbnail_default);
            }
        }

        return bitmap;
    }

    /**
     * Steps up to 8 are rounded up to a power of two, and larger ones up to a multiple of 8.
     * Example: 3 becomes 4, 5 becomes 8, and 11 becomes 16. An initial size of 0 still gives 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if(initialSize <= 8) {
            roundedSize = 1;
            while(roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * Derives a sample size from two limits. lowerBound is the smallest step that keeps
     * w*h/(step*step) under maxNumOfPixels. upperBound is the largest step that keeps both sides
     * at or above minSideLength. -1 (UNCONSTRAINED) turns a limit off. Example: a 2000x3000 image
     * with maxNumOfPixels 1,638,400 gives lowerBound ceil(sqrt(3.66)) = 2. With minSideLength 640
     * it gives upperBound min(3, 4) = 3, so 3 is returned.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h
                / minSideLength));

        // An image smaller than minSideLength makes upperBound 0, so the pixel limit wins here.
        if(upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if(minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    public static void Assert(boolean cond) {
        // Unlike the assert keyword, this throws even when JVM assertions are disabled.
        if(!cond) {
            throw new AssertionError();
        }
    }

    /**
     * Save bitmap to file.
     * 
     * @param filepath saving bitmap file path.
     * @param bitmap bitmap to save.
     * @return Returns true if successful. otherwize false.
     */
    public static boolean saveBitmapToFile(String filepath, Bitmap bitmap) {
        File file = new File(filepath);
        boolean ret = false;

        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
            out = new FileOutputStream(file);
            // Fixed JPEG quality on the 0-100 scale.
            if(bitmap.compress(Bitmap.CompressFormat.JPEG, 99, out)) {
                ret = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to create jpeg file.");
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Make thumbnail filepath thumbnail file path.
     * 
     * @param filepath original comic image file path.
     * @return thumbnail filepath thumbnail image file path.
     */
    public static String makeThumbnailFilepath(String filepath) {
        String thumbnailpath = null;

        try {
            int idx = filepath.lastIndexOf('/');
            int idx_ext = filepath.lastIndexOf('.');
            // Throws if the path has no '.' or if the last '.' comes before the last '/'. The
            // catch then makes the method return null.
            String filename = filepath.substring(idx + 1, idx_ext);
            // The hash of the full path keeps same-named files from different folders apart.
            // Example: ".../a/vol1.zip" becomes "<THUMBNAIL_FOLDER>/vol1.<hash>.jpg". Math.abs
            // leaves a hash of Integer.MIN_VALUE negative.
            thumbnailpath = String.format("%s/%s.%d.jpg", Utils.THUMBNAIL_FOLDER, filename, Math
                    .abs(filepath.hashCode()));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return thumbnailpath;
    }

    /**
     * Make thumbnail filepath thumbnail file path.
     * 
     * @param filepath original comic image file path.
     * @param position the page of comic book in a archive.
     * @return thumbnail filepath thumbnail image file path.
     */
    public static String makeThumbnailFilepath(String filepath, int position) {
        String thumbnailpath = null;

        try {
            int idx = filepath.lastIndexOf('/');
            int idx_ext = filepath.lastIndexOf('.');
            String filename = filepath.substring(idx + 1, idx_ext);
            // Example: page 3 of ".../a/vol1.zip" becomes "vol1.<hash>.3.jpg". Pages of one
            // archive share the name and hash and differ only by position.
            thumbnailpath = String.format("%s/%s.%d.%d.jpg", Utils.THUMBNAIL_FOLDER, filename, Math.abs(filepath
                    .hashCode()), position);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return thumbnailpath;
    }

    /**
     * Get preference value as integer.
     * 
     * @param prefs SharedPreferences object.
     * @param key Integer type value key.
     * @param defaultValue default value
     * @return int value.
     */
    public static int getPreferencesInteger(SharedPreferences prefs, String key, int defaultValue) {
        int retVal = defaultValue;
        String preferenceValue = null;

        try {
            // Values are stored as strings. A key saved under another type makes getString throw,
            // and the default is kept.
            preferenceValue = prefs.getString(key, null);
        } catch(Exception e1) {
            e1.printStackTrace();
        }
        if(preferenceValue != null) {
            try {
                retVal = Integer.parseInt(preferenceValue);
            } catch(NumberFormatException ex) {
                Log.e(TAG, "couldn't parse preference: " + preferenceValue, ex);
            }
        }

        return retVal;
    }

    /**
     * Set integer value to Shared Preferences.
     * 
     * @param editor SharedPreferences editor object.
     * @param key integer value key.
     * @param value preference value.
     */
    public static void setPreferencesInteger(SharedPreferences.Editor editor, String key, int value) {
        try {
            // Writes the decimal string that getPreferencesInteger parses back. The caller still
            // has to commit or apply the editor.
            editor.putString(key, String.format("%s", value));
        } catch(NumberFormatException ex) {
            Log.e(TAG, "couldn't parse preference: " + value, ex);
        } catch(Exception e) {
            Log.e(TAG, "couldn't parse preference: " + value, e);
        }
    }

    /** Returns a time format string. */
    public static String getTimeFormatString(long time) {
        Date date = new java.util.Date(time);
        // A new formatter per call, since SimpleDateFormat is not thread-safe. The am/pm and
        // weekday text follow the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd aaa hh:mm:ss (EEE)");

        return dateFormat.format(date);
    }

    public static void doGarbageCollection() {
        try {
            // The second gc collects objects released by the finalizers that just ran.
            System.gc();
            System.runFinalization();
            System.gc();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show confirm message box.
     * 
     * @param title message box title.
     * @param message message.
     * @param action run when the positive button is pressed.
     * @param dismissaction run when the dialog is dismissed.
     * @return the shown dialog.
     */
    public static AlertDialog confirmMessageBox(Context context, String title, String message, final Runnable action,
                                                final Runnable dismissaction) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // Cancel only closes the dialog. The dismiss listener still runs after either
                    // button, so dismissaction follows action after OK.
                    case DialogInterface.BUTTON_POSITIVE:
                        if (action != null)
                            action.run();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissaction != null)
                    dismissaction.run();
            }
        };

        // Wrapping the context forces the light theme on the dialog regardless of the caller's
        // theme.
        AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Light));
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(title);
        ad.setMessage(message);
        ad.setPositiveButton(android.R.string.ok, listener);
        ad.setNegativeButton(android.R.string.cancel, listener);
        AlertDialog aDialog = ad.create();
        aDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {         
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // consume a long press of the search key
                if (  keyCode == KeyEvent.KEYCODE_SEARCH ) {
                    // A long press of the search key is consumed while the dialog is open, and
                    // every other key passes through.
                    final boolean isLongPress = (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0;        
                    if( isLongPress ) {            
                            return true;
                    }           
                }        
                        return false;
        }});
        aDialog.setOnDismissListener(dismiss);
        aDialog.show();
        
        return aDialog;
    }

    public static void onVibrator(Context context, int milliseconds, boolean flag) {
        ComicConfig comicConfig = ComicViewerApplication.getConfigManager();
        // flag forces vibration even when the vibration setting is off. The service is looked up
        // once from the first caller's context.
        if (comicConfig.mVibratorFeedback || flag) {
            if (mVibrator == null) mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(milliseconds);
        }
    }

    public static String stringToHex(String filepath) {
        // Only the part before the last '.' is URL-encoded, and the extension is kept as is.
        // Example: "my book.zip" becomes "my+book.zip". A name without '.' throws.
        String name = filepath.substring(0, filepath.lastIndexOf("."));
        String ext = filepath.substring(filepath.lastIndexOf("."));
        return URLEncoder.encode(name)+ext;
    }

    /**
     * Checks whether the device has a hardware menu key.
     * 
     * @return True if a hardware menu button exists. Always true below API 11.
     */
    @SuppressLint("NewApi")
    @TargetApi(11)
    public static boolean hasPermanentMenuKey(Context context) {
        // Before API 11 a hardware menu key is assumed, and the check runs only from API 11 on.
        if (!isHoneycomb(context))
            return true;
        else
            return ViewConfiguration.get(context).hasPermanentMenuKey();
    }
      
    public static boolean isHoneycomb(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
  
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isHoneycombTablet(Context context) {
        return isHoneycomb(context) && isTablet(context);
    }
}
