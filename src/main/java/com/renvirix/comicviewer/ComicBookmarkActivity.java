/*
 * Shows the bookmark list in an expandable list, lets the user check, select all and delete
 * bookmarks, and returns a chosen bookmark to the caller as an activity result. onStart registers
 * a storage receiver and reads the intent, and on the first start only it builds the adapter and
 * posts a list rebuild. The rebuild runs as a background task that stops the adapter, reloads it
 * off the UI thread and restarts it, with a progress bar in place of the bottom buttons meanwhile.
 * Mount and unmount broadcasts post the same rebuild after a delay. Clicking a child sets
 * RESULT_OK with a file URI and position and finishes; back sets RESULT_CANCELED.
 */
package com.renvirix.comicviewer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvirix.comicviewer.adapter.BookmarkDataInfo;
import com.renvirix.comicviewer.adapter.BookmarkListAdapter;
import com.renvirix.comicviewer.adapter.IDataInfo;
import com.renvirix.comicviewer.subclass.Utils;

import java.io.File;

public class ComicBookmarkActivity extends Activity implements View.OnClickListener, BookmarkListAdapter.onCheckClickListener {

	private final String TAG = "ComicBookmarkActivity";
	private final boolean LOG_DEBUG = false;

	/**
	 * Created with the activity on the UI thread, so the rebuild runnable posted here runs on the
	 * UI thread, where an AsyncTask may be started.
	 */
	private Handler mHandler = new Handler();

	private ViewGroup mBottomLayout;
	private ProgressBar mScanProgress;

	private TextView mSelectAllText;
	private TextView mDeleteText;

	private ExpandableListView mListView;

	private BookmarkListAdapter mAdapter;
	/**
	 * Set when a rebuild task starts and set back to null by its onPostExecute or onCancelled;
	 * isRebaking also treats a FINISHED task as idle.
	 */
	private rebakeProc mRebakeTask;

	/**
	 * File path from a GET_CONTENT intent; after a rebuild the group holding this path is expanded
	 * and scrolled to. It keeps its previous value when a later intent carries another action.
	 */
	private String mFilepath;
	private Toast mToast;

	private Runnable mRebakeRunnable = new Runnable() {
		public void run() {
			rebake();
		}
	};

	/**
	 * Run by the confirmation box once the user accepts. Deleting the last group leaves nothing to
	 * show, so the screen closes through onBackPressed, which returns RESULT_CANCELED.
	 */
	private final Runnable mConfirmDelete = new Runnable() {
		public void run() {
			mAdapter.removeCheckedItems();
			updateBookmarkButtonsGUI();
			if (mAdapter.getGroupCount() == 0) {
				onBackPressed();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comic_bookmark_list);

		mBottomLayout = (ViewGroup)findViewById(R.id.bookmark_bottom_button_layout);
		mScanProgress = (ProgressBar)findViewById(R.id.scan_list_progress);

		mSelectAllText = (TextView)findViewById(R.id.select_all_button);
		mSelectAllText.setOnClickListener(this);

		mDeleteText = (TextView)findViewById(R.id.delete_button);
		mDeleteText.setOnClickListener(this);
		// Disabled until something is checked; updateBookmarkButtonsGUI keeps it in step with the
		// adapter afterwards.
		mDeleteText.setEnabled(false);

		mListView = (ExpandableListView)findViewById(R.id.comic_list_view);
		if (mListView != null) {
			mListView.setDividerHeight(0);
			mListView.setDivider(null);
			mListView.setFadingEdgeLength(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Registered here and unregistered in onStop, so storage broadcasts reach the receiver
		// only while the activity is started.
		if (mStorageReceiver != null) {
			// when internal/external storage mounted or removed, this broadcast will be sent.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addDataScheme("file");
			registerReceiver(mStorageReceiver, filter);
		}

		super.onStart();

		parseIntent(getIntent());
		// Runs on every start, but builds the adapter and posts the rebuild only the first time;
		// later starts just reapply the orientation setting.
		initView();
	}

	@Override
	protected void onStop() {
		if (mStorageReceiver != null) {
			unregisterReceiver(mStorageReceiver);
		}
		
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the original, so onStart reads the new file path again.
		setIntent(intent);
		parseIntent(intent);
	}
	
	@Override
	public void onBackPressed() {
		// The starting intent goes back unchanged with the cancel result; super finishes the
		// activity first, and the zoom animation is set right after the finish.
		Intent i = getIntent();
		
		setResult(RESULT_CANCELED, i);
		super.onBackPressed();
		
		overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
	}

	/**
	 * Returns false when the action is missing or is anything but GET_CONTENT, and true for
	 * GET_CONTENT or a null intent; only the GET_CONTENT case changes mFilepath.
	 */
	private boolean parseIntent(Intent intent) {
		boolean ret = true;
		if (intent != null) {
			String action = intent.getAction();
			if (action == null) {
				ret = false;
			} else if (Intent.ACTION_GET_CONTENT.equals(action)) {
				mFilepath = intent.getStringExtra(ComicViewActivity.EXTRA_COMICS_FILEPATH);
			} else {
				ret = false;
			}
		}
		return ret;
	}

	private void initView() {
		if (mAdapter == null) {
			mAdapter = new BookmarkListAdapter(this);
			mAdapter.setOnCheckClickListener(this);

			if (mListView != null) {
				mListView.setVisibility(View.VISIBLE);
				mListView.setAdapter(mAdapter);
				mListView.setOnCreateContextMenuListener(this);
				mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
						return listItemClicked(groupPosition, childPosition);
					}
				});
				mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
						Utils.onVibrator(ComicBookmarkActivity.this, ComicViewerApplication.DEFAULT_VIBRATOR_DURATION, false);
						return false;
					}
				});
			}
			// Removing before posting keeps at most one rebuild pending, so a start that coincides
			// with a pending storage event still causes one reload.
			mHandler.removeCallbacks(mRebakeRunnable);
			mHandler.post(mRebakeRunnable);
		}
		
		ComicConfig config = ComicViewerApplication.getConfigManager();
		// Rotation codes: 0 follows the sensor, 1 locks portrait, 2 locks landscape; any other
		// value leaves the requested orientation as it was.
		switch (config.mScreenRotation) {
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	private void rebake() {
		if (mAdapter != null) {
			setTitle(getResources().getString(R.string.bookmark_list));

			// A rebuild already running is not restarted; a request that arrives meanwhile is
			// dropped, not queued.
			if (!isRebaking()) {
				mRebakeTask = new rebakeProc();
				mRebakeTask.execute((Void[])null);
			}
		}
	}

	private boolean isRebaking() {
		// True from execute until the task reaches FINISHED or its callbacks null the field.
		return mRebakeTask != null && !mRebakeTask.getStatus().equals(AsyncTask.Status.FINISHED);
	}

	private boolean listItemClicked(int groupPosition, int childPosition) {
		boolean ret = false;
		Utils.onVibrator(this, ComicViewerApplication.DEFAULT_VIBRATOR_DURATION, false);

		// While a rebuild runs, a click only vibrates and returns false, leaving it unconsumed.
		if (isRebaking() == true) {
		} else {
			BookmarkDataInfo info = (BookmarkDataInfo)mAdapter.getChild(groupPosition, childPosition);
			if (info != null) {
				String filepath = info.getFilepath();
				// A comic opens as a zip archive and an image as a jpeg image. Other types leave the
				// click unconsumed.
				switch (info.getType()) {
					case IDataInfo.TYPE_COMICS:
						runComicsFile(filepath, info.getPosition());
						ret = true;
						break;
					case IDataInfo.TYPE_IMAGES:
						runImagesFile(filepath, info.getPosition());
						ret = true;
						break;
					default:
						break;
				}
			}
		}
		return ret;
	}

	/**
	 * Opens nothing when the path is null or empty, and for a missing file a toast tells whether
	 * storage is unmounted or the file is gone. Otherwise the folder and path are saved as the
	 * last-read comic, and the starting intent is reused as the result: ACTION_VIEW, a file URI
	 * typed application/zip, and the bookmark position in EXTRA_COMICS_POSITION. Returns true only
	 * once the result is set and the activity finished.
	 */
	protected boolean runComicsFile(String filepath, int position) {
		boolean ret = false;

		if (filepath == null || filepath.length() == 0) {
		} else {
			File file = new File(filepath);
			if (file.exists() == false) {
				if (Utils.isMountedInternalStorage() == false) {
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);
				} else {
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_FILE_NOT_FOUND, Toast.LENGTH_LONG);
				}
			} else {
				ComicConfig config = ComicViewerApplication.getConfigManager();
				// The folder is everything before the last slash: "/sdcard/comics/a.zip" gives
				// "/sdcard/comics".
				config.mCurrentFolder = filepath.substring(0, filepath.lastIndexOf("/"));
				config.mLastComicFilepath = filepath;
				config.saveConfig();

				Intent intent = getIntent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/zip");
				intent.putExtra(ComicViewActivity.EXTRA_COMICS_POSITION, position);
				try {
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
					ret = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// run jpeg images extra file.
	protected boolean runImagesFile(String filepath, int position) {
		// Same steps as runComicsFile, except the data type set on the result is image/jpg.
		boolean ret = false;

		if (filepath == null || filepath.length() == 0) {
		} else {
			File file = new File(filepath);
			if (file.exists() == false) {
				if (Utils.isMountedInternalStorage() == false) {
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);
				} else {
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_FILE_NOT_FOUND, Toast.LENGTH_LONG);
				}
			} else {
				ComicConfig config = ComicViewerApplication.getConfigManager();
				config.mCurrentFolder = filepath.substring(0, filepath.lastIndexOf("/"));
				config.mLastComicFilepath = filepath;
				config.saveConfig();

				Intent intent = getIntent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(filepath)), "image/jpg");
				intent.putExtra(ComicViewActivity.EXTRA_COMICS_POSITION, position);
				try {
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
					ret = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	private BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				String path = intent.getData().getPath();
				// Only mount and unmount schedule a rebuild; an eject broadcast, though
				// registered, takes neither branch.
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					mediaMounted(path);
	    		} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
	    			mediaUnmounted(path);
	    		}
	    	}
		}
	};

	public void mediaMounted(String path) {
		// after stable timeout < 1000.
		mHandler.removeCallbacks(mRebakeRunnable);
		// Each event cancels the pending rebuild and restarts the delay, so a burst of storage
		// events inside the interval yields a single reload after the last one.
		mHandler.postDelayed(mRebakeRunnable, BaseListActivity.DELAY_REBAKE_INTERVAL);
	}

	public void mediaUnmounted(String path) {
		// after stable timeout < 1000.
		mHandler.removeCallbacks(mRebakeRunnable);
		mHandler.postDelayed(mRebakeRunnable, BaseListActivity.DELAY_REBAKE_INTERVAL);
	}

	/**
	 * Only the unmounted, file-not-found and empty-bookmark states have text, and any other state
	 * shows nothing. One Toast is reused, so a new message replaces the one showing instead of
	 * stacking.
	 */
	protected void showToastMessage(int state, int duration) {
		Resources res = getResources();
		String message = "";

		switch (state) {
			case ComicViewActivity.TOAST_MESSAGE_UNMOUNTED: message = res.getString(R.string.toast_unmounted_storage); break;
			case ComicViewActivity.TOAST_MESSAGE_FILE_NOT_FOUND: message = res.getString(R.string.toast_file_not_found); break;
			case ComicViewActivity.TOAST_MESSAGE_EMPTY_BOOKMARK: message = res.getString(R.string.toast_empty_bookmark); break;
		}

		if (message.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, message, duration);
			}
			mToast.setText(message);
			mToast.setDuration(duration);
			mToast.show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.isEnabled()) {
			// A view other than the two buttons falls through the switch and does nothing.
			switch (v.getId()) {
				case R.id.select_all_button:
					onSelectAllClicked();
					break;
				case R.id.delete_button:
					onDeleteClicked();
					break;
			}
		}
	}

	/**
	 * Derives every button state from the adapter: with a delete label of "Delete" and 3 items
	 * selected the button reads "Delete (3)", and with 0 just "Delete". Delete is enabled only if
	 * some item is checked, select-all only if there is at least one group, and select-all shows
	 * its deselect label when everything is selected.
	 */
	private void updateBookmarkButtonsGUI() {
		Resources res = getResources();

		int cnt = mAdapter.getSelectedItemCount();
		if (cnt == 0) {
			mDeleteText.setText(res.getString(R.string.delete));
		} else {
			mDeleteText.setText(String.format("%s (%d)", res.getString(R.string.delete), cnt));
		}
		mDeleteText.setEnabled(mAdapter.hasCheckedItem());

		mSelectAllText.setEnabled(mAdapter.getGroupCount() > 0);
		if (mAdapter.isSelectedAll() == true) {
			mSelectAllText.setText(res.getString(R.string.deselect_all));
		} else {
			mSelectAllText.setText(res.getString(R.string.select_all));
		}
	}

	/**
	 * Called by the adapter when a row's check box is tapped; it flips that child's checked flag,
	 * redraws the list and refreshes the button labels and enabled states.
	 */
	public void onCheckClick(int groupPosition, int childPosition) {
		Utils.onVibrator(this, ComicViewerApplication.DEFAULT_VIBRATOR_DURATION, false);

		BookmarkDataInfo info = (BookmarkDataInfo)mAdapter.getChild(groupPosition, childPosition);
		if (info != null) {
			boolean checked = info.isChecked();
			info.setChecked((checked == false) ? true : false);
			mAdapter.notifyDataSetChanged();
		}

		updateBookmarkButtonsGUI();
	}

	private void onSelectAllClicked() {
		Utils.onVibrator(this, ComicViewerApplication.DEFAULT_VIBRATOR_DURATION, false);

		// Before the adapter has loaded, select-all and delete only vibrate.
		if (mAdapter.isLoaded() == true) {
			if (mAdapter.isSelectedAll() == false) {
				mAdapter.setCheckAllItems(true);
			} else {
				mAdapter.setCheckAllItems(false);
			}
			updateBookmarkButtonsGUI();
		}
	}

	private void onDeleteClicked() {
		Utils.onVibrator(this, ComicViewerApplication.DEFAULT_VIBRATOR_DURATION, false);

		if (mAdapter.isLoaded() == true) {
			if (mAdapter.hasCheckedItem() == false) {
				showToastMessage(ComicViewActivity.TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_SHORT);
			} else {
				Resources res = getResources();
				String title = res.getString(R.string.bookmark_delete);
				String message = res.getString(R.string.message_confirm_delete_bookmark);

				// Only mConfirmDelete is supplied, and the deletion happens there once the user
				// confirms.
				Utils.confirmMessageBox(this, title, message, mConfirmDelete, null);
			}
		}
	}

	/**
	 * onPreExecute stops the adapter and swaps the bottom buttons for the progress bar on the UI
	 * thread; doInBackground waits 500 ms and reloads the adapter off it; onPostExecute or
	 * onCancelled restart the adapter, restore the buttons and clear mRebakeTask so the next
	 * rebuild can start.
	 */
	private class rebakeProc extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... voids) {
			SystemClock.sleep(500);
			mAdapter.initAdapter();
			return null;
		}

		@Override
		protected void onCancelled() {
			// Same restoring steps as onPostExecute without expanding the chosen file's group, so
			// a cancelled reload still leaves the buttons usable.
			mAdapter.start();
			mAdapter.notifyDataSetChanged();

			if (mScanProgress != null) {
				mScanProgress.setVisibility(View.GONE);
			}
			if (mBottomLayout != null) {
				mBottomLayout.setVisibility(View.VISIBLE);
			}

			updateBookmarkButtonsGUI();

			mRebakeTask = null;
		}

		@Override
		protected void onPostExecute(Void v) {
			mAdapter.start();
			mAdapter.notifyDataSetChanged();

			if (mFilepath != null) {
				int groupPosition = mAdapter.getGroupPositionByFilepath(mFilepath);
				// A result of -1 means no group holds that path, and the list stays collapsed and
				// unscrolled.
				if (groupPosition != -1) {
					mListView.expandGroup(groupPosition);
					mListView.setSelection(groupPosition);
				}
			}

			if (mScanProgress != null) {
				mScanProgress.setVisibility(View.GONE);
			}
			if (mBottomLayout != null) {
				mBottomLayout.setVisibility(View.VISIBLE);
			}

			updateBookmarkButtonsGUI();

			mRebakeTask = null;
		}

		@Override
		protected void onPreExecute() {
			mAdapter.stop();

			if (mScanProgress != null) {
				mScanProgress.setVisibility(View.VISIBLE);
			}
			if (mBottomLayout != null) {
				mBottomLayout.setVisibility(View.GONE);
			}
		}
	}
}
