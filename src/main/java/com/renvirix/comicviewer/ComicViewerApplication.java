/*
 * Creates the process-wide file manager and configuration at startup and exposes them through
 * static getters used by the activities. onCreate writes the .nomedia file, loads the saved
 * settings and, if the manager has no data yet, scans the configured folder, all before
 * super.onCreate. Until onCreate runs, both getters return null.
 */
package com.renvirix.comicviewer;

import android.app.Application;
import android.content.Context;

import com.renvirix.comicviewer.subclass.Utils;

public class ComicViewerApplication extends Application {

	private final String TAG = "ComicViewerApplication";

	public static final int REQUEST_CODE_LIST = 1;
	public static final int REQUEST_CODE_VIEW = 2;
	public static final int REQUEST_CODE_BOOKMARK = 3;
	public static final int REQUEST_CODE_SETTINGS = 4;

	public static final int DEFAULT_VIBRATOR_DURATION = 30;
	
	public static final int THUMBNAIL_WIDTH = 160;
	public static final int THUMBNAIL_HEIGHT = 160;
	public static final boolean USE_CACHE_THUMBNAIL_IMAGE = false;
	
	private static DataInfoManager mManager = null;
	private static ComicConfig mConfig = null;

	@Override
	public void onCreate() {

		// .nomediaファイルを作成
		Utils.makeNomediaFile();
		
		Context context = getApplicationContext();

		mManager = new DataInfoManager(context);
		mConfig = new ComicConfig(context);
		
		// 設定をロード
		mConfig.loadConfig();
		
		// データがまだ無ければスキャンする
		if (!mManager.isDataLoaded()) {
			// Uses the folder just read from settings, so loadConfig must run first.
			mManager.scanFolder(mConfig.mCurrentFolder, false);
		}
		
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		Utils.doGarbageCollection();
	}
		
	// Splash画面が表示されたか
	private static boolean mLoadedSplash = false;
	/**
	 * Static flag that starts as false each time the process starts.
	 */
	public static boolean isLoadedSplash() {
		return mLoadedSplash;
	}
	public static void setLoadedSplash(boolean set) {
		mLoadedSplash = set;
	}

	public static DataInfoManager getFileManager() {
		return mManager;
	}
	
	public static ComicConfig getConfigManager() {
		return mConfig;
	}
}
