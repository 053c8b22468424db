/*
 * Holds the viewer settings as public fields with built-in defaults, reads them from the app's
 * default SharedPreferences in loadConfig and writes all of them back in saveConfig. Callers
 * change the fields directly and then call saveConfig to persist them; resetDefault only changes
 * memory. Read direction and fit style are stored as int codes, and the nested enums map between
 * codes and constants. loadConfig and saveConfig do nothing when the context is null.
 */
package com.renvirix.comicviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renvirix.comicviewer.subclass.Utils;

import java.io.File;
import java.util.TreeMap;

public class ComicConfig {
	public static final String PREF_STRING_LAST_FOLDER				= "PREF_LAST_FOLDER";
	public static final String PREF_STRING_LAST_FILEPATH			= "PREF_LAST_FILEPATH";
	public static final String PREF_INT_READ_DIRECTION				= "PREF_READ_DIRECTION";
	public static final String PREF_INT_FIT_STYLE					= "PREF_FIT_STYLE";
	public static final String PREF_STRING_BACK_COLOR				= "PREF_BACK_COLOR";
	public static final String PREF_INT_SCREEN_ROTATION				= "PREF_SCREEN_ROTATION";
	public static final String PREF_BOOL_SHOW_PAGE					= "PREF_SHOW_PAGE";
	public static final String PREF_BOOL_LCD_TIMEOUT				= "PREF_LCD_TIMEOUT";
	public static final String PREF_BOOL_DIVIDE_PAGE				= "PREF_DIVIDE_PAGE";
	public static final String PREF_BOOL_VIBRATOR_FEEDBACK			= "PREF_VIBRATOR_FEEDBACK";
	public static final String PREF_BOOL_LIST_RECENT				= "PREF_LIST_RECENT";
	public static final String PREF_BOOL_LIST_THUMBNAIL				= "PREF_LIST_THUMBNAIL";
	public static final String PREF_BOOL_GRAY_SCALE					= "PREF_GRAY_SCALE";
	public static final String PREF_INT_BRIGHT						= "PREF_BRIGHT";
	public static final String PREF_INT_CONTRAST					= "PREF_CONTRAST";

	/**
	 * The brightness and contrast defaults, 45 and 180, are each half of these maximums.
	 */
	public static final int MAX_BRIGHTNESS							= 90;
	public static final int MAX_CONTRAST							= 360;

	public enum ReadDirection {
		LEFT_RIGHT(0),
		RIGHT_LEFT(1);

		/**
		 * Filled by the static block from each constant's code, so lookup(1) returns RIGHT_LEFT
		 * and a code with no constant returns null.
		 */
		private static TreeMap<Integer, ReadDirection> _map = new TreeMap<Integer, ReadDirection>();
		private int _value;

		static {
			ReadDirection[] values = ReadDirection.values();
			for (ReadDirection num : values) {
				_map.put(num.value(), num);
			}
		}

		ReadDirection(int value) { _value = value; }
		public int value() { return _value; }

		public static ReadDirection lookup(int value) {
			return _map.get(value);
		}
	};

	public enum FitStyle {
		HEIGHT	(0),
		WIDTH	(1),
		AUTO	(2);

		private static TreeMap<Integer, FitStyle> _map = new TreeMap<Integer, FitStyle>();
		private int _value;

		static {
			FitStyle[] values = FitStyle.values();
			for (FitStyle num : values) {
				_map.put(num.value(), num);
			}
		}

		FitStyle(int value) { _value = value; }
		public int value() { return _value; }

		/**
		 * Same mapping as ReadDirection.lookup: 2 gives AUTO, and a code with no constant, such as
		 * 5, gives null.
		 */
		public static FitStyle lookup(int value) {
			return _map.get(value);
		}
	};

	public String mCurrentFolder = Utils.BASE_FOLDER;
	public String mLastComicFilepath = null;
	public int mReadDirection = ReadDirection.LEFT_RIGHT.value();
	public int mFitStyle = FitStyle.AUTO.value();
	/**
	 * Has no field default; it stays null until resetDefault or loadConfig fills it from the
	 * default_back_color_values string.
	 */
	public String mBackColor;
	/**
	 * Rotation code read by the bookmark screen: 0 sensor, 1 portrait, 2 landscape.
	 */
	public int mScreenRotation = 0;

	public boolean mShowPage = false;
	public boolean mLcdTimeout = false;
	public boolean mDividePage = true;
	public boolean mVibratorFeedback = true;
	public boolean mListRecent = true;
	public boolean mListThumbnail = true;
	public boolean mGrayscale = false;
	public int mBrightness = 45;
	public int mContrast = 180;

	private Context mContext;

	ComicConfig(Context context) {
		mContext = context;
	}

	/**
	 * Restores the same values as the field initialisers and loadConfig's fallbacks, plus the
	 * background color resource, but stores nothing until saveConfig is called.
	 */
	public void resetDefault() {
		mCurrentFolder = Utils.BASE_FOLDER;
		mLastComicFilepath = null;
		mReadDirection = ReadDirection.LEFT_RIGHT.value();
		mFitStyle = FitStyle.AUTO.value();
		mScreenRotation = 0;

		mShowPage = false;
		mLcdTimeout = false;
		mDividePage = true;
		mVibratorFeedback = true;
		mListRecent = true;
		mListThumbnail = true;
		mGrayscale = false;
		mBrightness = 45;
		mContrast = 180;

		mBackColor = mContext.getString(R.string.default_back_color_values);
	}

	public void loadConfig() {
		if (mContext != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

			// get last folder.
			mCurrentFolder = pref.getString(PREF_STRING_LAST_FOLDER, Utils.BASE_FOLDER);
			// if the folder doesn't exist, set to default.
			File fOld = new File(mCurrentFolder);
			// Only the folder is checked against the file system; the last file path is loaded as
			// stored even if that file is gone.
			if (fOld.exists() == false) {
				mCurrentFolder = Utils.BASE_FOLDER;
			}

			mLastComicFilepath = pref.getString(PREF_STRING_LAST_FILEPATH, null);

			mBackColor = pref.getString(PREF_STRING_BACK_COLOR, mContext.getString(R.string.default_back_color_values));
			// Integers go through the Utils helpers, paired with setPreferencesInteger in
			// saveConfig under the same keys, and each fallback here matches the field
			// initialiser.
			mReadDirection = Utils.getPreferencesInteger(pref, PREF_INT_READ_DIRECTION, ReadDirection.LEFT_RIGHT.value());
			mFitStyle = Utils.getPreferencesInteger(pref, PREF_INT_FIT_STYLE, FitStyle.AUTO.value());
			mScreenRotation = Utils.getPreferencesInteger(pref, PREF_INT_SCREEN_ROTATION, 0);

			mShowPage = pref.getBoolean(PREF_BOOL_SHOW_PAGE, false);
			mLcdTimeout = pref.getBoolean(PREF_BOOL_LCD_TIMEOUT, false);
			mDividePage = pref.getBoolean(PREF_BOOL_DIVIDE_PAGE, true);
			mVibratorFeedback = pref.getBoolean(PREF_BOOL_VIBRATOR_FEEDBACK, true);
			mListRecent = pref.getBoolean(PREF_BOOL_LIST_RECENT, true);
			mListThumbnail = pref.getBoolean(PREF_BOOL_LIST_THUMBNAIL, true);
			mGrayscale = pref.getBoolean(PREF_BOOL_GRAY_SCALE, false);
			mBrightness = Utils.getPreferencesInteger(pref, PREF_INT_BRIGHT, 45);
			mContrast = Utils.getPreferencesInteger(pref, PREF_INT_CONTRAST, 180);
		}
	}

	public void saveConfig() {
		if (mContext != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor edit = pref.edit();

			// Each field is written under the key loadConfig reads, so renaming a key constant
			// leaves values saved under the old key unread.
			edit.putString(PREF_STRING_LAST_FOLDER, mCurrentFolder);
			edit.putString(PREF_STRING_LAST_FILEPATH, mLastComicFilepath);
			Utils.setPreferencesInteger(edit, PREF_INT_READ_DIRECTION, mReadDirection);
			Utils.setPreferencesInteger(edit, PREF_INT_FIT_STYLE, mFitStyle);
			edit.putString(PREF_STRING_BACK_COLOR, mBackColor);
			Utils.setPreferencesInteger(edit, PREF_INT_SCREEN_ROTATION, mScreenRotation);

			edit.putBoolean(PREF_BOOL_SHOW_PAGE, mShowPage);
			edit.putBoolean(PREF_BOOL_LCD_TIMEOUT, mLcdTimeout);
			edit.putBoolean(PREF_BOOL_DIVIDE_PAGE, mDividePage);
			edit.putBoolean(PREF_BOOL_VIBRATOR_FEEDBACK, mVibratorFeedback);
			edit.putBoolean(PREF_BOOL_LIST_RECENT, mListRecent);
			edit.putBoolean(PREF_BOOL_LIST_THUMBNAIL, mListThumbnail);
			edit.putBoolean(PREF_BOOL_GRAY_SCALE, mGrayscale);
			Utils.setPreferencesInteger(edit, PREF_INT_BRIGHT, mBrightness);
			Utils.setPreferencesInteger(edit, PREF_INT_CONTRAST, mContrast);

			// commit writes the whole batch synchronously on the calling thread before returning.
			edit.commit();
		}
	}
}
