/*
 * Base activity for the browse screens that hands a chosen file back to the activity that started
 * it. onStart loads the shared ComicConfig and registers mStorageReceiver for media mount, unmount
 * and eject broadcasts; onStop saves the config and unregisters it, so the two must stay paired.
 * Mount and unmount events go to the empty mediaMounted and mediaUnmounted hooks for subclasses to
 * fill. runComicsFile and runImagesFile record the file's folder and path in the config, set a
 * VIEW result and finish, or show a toast through showToastMessage when the file is missing.
 */
package com.renvirix.comicviewer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renvirix.comicviewer.adapter.BrowseListAdapter;
import com.renvirix.comicviewer.adapter.RecentGalleryAdapter;
import com.renvirix.comicviewer.subclass.IndexBarLayout;
import com.renvirix.comicviewer.subclass.RecentGallery;
import com.renvirix.comicviewer.subclass.Utils;

import java.io.File;

public class BaseListActivity extends Activity {

	private final String TAG = "BaseListActivity";
	private final boolean LOG_DEBUG = BuildConfig.DEBUG & false;

	protected ListView mListView;
	protected BrowseListAdapter mBrowseAdapter;
	
	protected GridView mGridView;
	protected RecentGalleryAdapter mRecentAdapter;
	protected int mRecentPosition = -1;
	protected ViewGroup mRecentLayout;
	protected RecentGallery mRecentView;
	protected ImageView mRecentShadow;
	
	protected IndexBarLayout mIndexBarLayout;
	protected ProgressBar mScanProgress;
	
	protected String mSelectedFilepath;
	protected boolean mUseGallery = true;
	
	/**
	 * The CONTEXT_TYPE values say whether a context menu came from the list or the gallery, and
	 * the CONTEXT_POSITION values are menu item indexes, open first and delete second.
	 */
	protected int mContextMenuType;
	protected static final int CONTEXT_TYPE_LISTVIEW = 0;
	protected static final int CONTEXT_TYPE_GALLERY  = 1;
	protected static final int CONTEXT_POSITION_OPEN = 0;
	protected static final int CONTEXT_POSITION_DELETE = 1;
	protected int mContextMenuIndex;
	
	protected Handler mHandler = new Handler();
	public static final int DELAY_REBAKE_INTERVAL = 1000;

	protected void setUseGallery(boolean useGallery) {
		mUseGallery = useGallery;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Remove index hint window.
		if (mIndexBarLayout!=null)
			mIndexBarLayout.hideToast();
	}
	
	// For storage mount action 
	@Override
	protected void onStart() {
		super.onStart();
		
		// Load saved config.
		ComicConfig comicConfig = ComicViewerApplication.getConfigManager();
		// Loads the config before anything else here, so the config is current when media events
		// arrive.
		comicConfig.loadConfig();

		if (mStorageReceiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT); 
			// Media broadcasts carry a file: URI, so without this data scheme the filter would not
			// match them.
			filter.addDataScheme("file"); 
			registerReceiver(mStorageReceiver,filter);
		}

	}

	@Override
	protected void onStop() {
		ComicConfig comicConfig = ComicViewerApplication.getConfigManager();
		// Saves the config before unregistering, so changes made while visible are kept even if
		// the process is later killed.
		comicConfig.saveConfig();

		if (mStorageReceiver != null) {
			unregisterReceiver(mStorageReceiver);
		}
		if (mScanProgress != null)
			mScanProgress.setVisibility(View.GONE);
		
		super.onStop();
	}
	
	// When storage is mounted or unmounted
	protected BroadcastReceiver mStorageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent data) {

			if (data != null) {
				String action = data.getAction();
				
				// The path is taken from the broadcast's URI, for example the mount point of the
				// storage that changed.
				String path = data.getData().getPath();
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					mediaMounted(path);
				}
				else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					mediaUnmounted(path);
				}
			}
		}
	};
	
	/**
	 * Empty here; subclasses override these to refresh their lists when storage appears or
	 * disappears.
	 */
	public void mediaMounted(String path) {

	}
	public void mediaUnmounted(String path) {

	}
	
	/**
	 * Try to run comics file as a zip archive
	 * @param filepath
	 * @return True if file is exist and run or else false
	 */
	protected boolean runComicsFile(String filepath) {
		// Returns true only when the file exists and the result was set without an exception. For
		// "/sdcard/comics/a.zip", mCurrentFolder becomes "/sdcard/comics" and mLastComicFilepath
		// the full path, both saved before finishing.
		boolean isFileExist = false;
		
		if (filepath!=null && filepath.length() != 0) {
			File file = new File(filepath);
			if (!file.exists()) {
				
				// File not found
				if ( !Utils.isMountedInternalStorage() )
				{
					// Storage is not mounted
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);
				}
				else
				{
					// Toast message File not found
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_FILE_NOT_FOUND, Toast.LENGTH_LONG);
				}
			}
			else {
				/* Create runZipView intent */
				ComicConfig comicConfig = ComicViewerApplication.getConfigManager();

				// Save comic folder path
				comicConfig.mCurrentFolder = filepath.substring(0, filepath.lastIndexOf("/"));
				// Save last comic path
				comicConfig.mLastComicFilepath = filepath;
				// Save updated config
				comicConfig.saveConfig();

				// Run Comic
				Intent runZipView = getIntent();
				// Reuses the intent that started this activity as the result, so the caller
				// receives the file URI with an application/zip type.
				runZipView.setAction(Intent.ACTION_VIEW);
				runZipView.setDataAndType(Uri.fromFile(new File(filepath)), 
						"application/zip");
				// isFileExist is set only after setResult and finish succeed, so a thrown
				// exception leaves the method returning false.
				try{
					setResult(Activity.RESULT_OK, runZipView);
					finish();
					// Called right after finish so the zoom animation replaces the default
					// transition for this exit.
					overridePendingTransition(R.anim.activity_zoom_enter,R.anim.activity_zoom_exit);
					isFileExist = true;
				}	catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return isFileExist;
	}
	
	protected boolean runImagesFile(String filepath) {
		// Same flow as runComicsFile, except the result carries an image/jpg type so the caller
		// opens the file as a single image.
		boolean isFileExist = false;
		
		if (filepath!=null && filepath.length() != 0) {
			File file = new File(filepath);
			if (!file.exists()) {
				
				// File not found
				if ( !Utils.isMountedInternalStorage() )
				{
					// Storage is not mounted
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);
				}
				else
				{
					// Toast message File not found
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_FILE_NOT_FOUND, Toast.LENGTH_LONG);
				}
			}
			else {
				/* Create runImagesView intent */
				ComicConfig comicConfig = ComicViewerApplication.getConfigManager();

				// Save comic folder path
				comicConfig.mCurrentFolder = filepath.substring(0, filepath.lastIndexOf("/"));
				// Save last comic path
				comicConfig.mLastComicFilepath = filepath;
				// Save updated config
				comicConfig.saveConfig();

				Intent runImagesView = getIntent();
				runImagesView.setAction(Intent.ACTION_VIEW);
				runImagesView.setDataAndType(Uri.fromFile(new File(filepath)), 
						"image/jpg");
				try{
					setResult(Activity.RESULT_OK, runImagesView);
					finish();
					overridePendingTransition(R.anim.activity_zoom_enter,R.anim.activity_zoom_exit);
					isFileExist = true;
				}	catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return isFileExist;
	}
	
	/**
	 * Created on first use and kept for the activity's life.
	 */
	private Toast mToast;
	/**
	 * Only storage unmounted and file not found produce text; any other code shows
	 * nothing. One Toast is reused so a new message replaces the one on screen instead of queuing.
	 */
	protected void showToastMessage(int status, int duration)
	{
		Resources res = getResources();
		// Stays empty for any other status code, which makes the length check below skip showing
		// anything.
		String msg = "";
		
		switch(status)
		{
		case ComicViewActivity.TOAST_MESSAGE_UNMOUNTED:
			msg = res.getString(R.string.toast_unmounted_storage);
			break;
		case ComicViewActivity.TOAST_MESSAGE_FILE_NOT_FOUND:
			msg = res.getString(R.string.toast_file_not_found);
			break;
		}
		
		if (msg.length() > 0)
		{
			if (mToast == null)
			{
				mToast = Toast.makeText(this, msg, duration);
			}
			// Text and duration are set on every call because a reused toast still holds the
			// previous message and duration.
			mToast.setText(msg);
			mToast.setDuration(duration);
			mToast.show();
		}
	}	
}
