/*
 * Shows the results of a text search over the comic library and opens a chosen comic or image set
 * in ComicViewActivity. A search intent stores the query and builds the list or grid adapter. Each
 * reload runs as an AsyncTask: it asks the shared DataInfoManager for matches on a worker thread,
 * then hands the manager's search list to the adapter on the UI thread. Reloads are posted to
 * mHandler, where a new post replaces a pending one, and a reload that arrives while a task is
 * unfinished is skipped. Opening, deleting and refreshing entries all read that same search list.
 */
package com.renvirix.comicviewer;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renvirix.comicviewer.adapter.BrowseListAdapter;
import com.renvirix.comicviewer.adapter.FileDataInfo;
import com.renvirix.comicviewer.adapter.IDataInfo;
import com.renvirix.comicviewer.database.ComicsDB;
import com.renvirix.comicviewer.database.ComicsSearchSuggestionsProvider;
import com.renvirix.comicviewer.subclass.IndexBarLayout;
import com.renvirix.comicviewer.subclass.RecentGallery;
import com.renvirix.comicviewer.subclass.Utils;

import java.io.File;

public class ComicSearchActivity extends BaseListActivity {

	private final String TAG = "ComicSearchActivity";
	private final boolean LOG_DEBUG = false;

	//メニュー定義
	private final int OPTION_POSITION_SEARCH = 0;

	protected View mNoComicsView;
	
	/**
	 * Static, so the last query outlives this activity instance and is reused by every later
	 * reload in the same process; only a non-empty query replaces it.
	 */
	private static String mQueryString;
	/**
	 * Title format string from resources; onPreExecute fills it with the query through
	 * String.format.
	 */
	private String mFormat;
	/**
	 * Current reload task; null before the first reload and after a task finishes or is cancelled.
	 * isRebaking() reads it.
	 */
	private rebakeProc mRebakeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comic_list);
		
		mIndexBarLayout = (IndexBarLayout)findViewById(R.id.section_indexer_layout);
		mScanProgress = (ProgressBar)findViewById(R.id.scan_list_progress);
		mListView = (ListView)findViewById(R.id.comic_list_view);
		mGridView = (GridView)findViewById(R.id.comic_grid_view);
		mRecentView = (RecentGallery)findViewById(R.id.recently_book);
		mRecentLayout = (ViewGroup)findViewById(R.id.recently_book_layout);
		mRecentShadow = (ImageView)findViewById(R.id.recently_book_shadow);
		
		//タイトルの書式を取得
		mFormat = getResources().getString(R.string.search_title);
		
		// RecentGalleryは非表示
		if (mRecentLayout != null) {
			mRecentLayout.setVisibility(View.GONE);
		}
		// shadowも非表示
		if (mRecentShadow != null) {
			mRecentShadow.setVisibility(View.GONE);
		}			

		//リストまたはグリッド設定
		if (mListView != null) {
			mListView.setDividerHeight(0);
			mListView.setFadingEdgeLength(0);
		}
		if (mGridView != null) {
			mGridView.setFadingEdgeLength(0);
		}
		//ギャラリーは使用しない
		setUseGallery(false);

		// 引数からデータを読み込む
		if(parseIntent(getIntent()) == false) {
			// Any action other than search closes the screen at once. ACTION_VIEW also ends here,
			// because parseIntent returns false after handing the file to the viewer.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();

		// Redraws the rows from the adapter's current data each time the screen returns to the
		// foreground.
		if (mBrowseAdapter != null) {
			mBrowseAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// onNewIntent does not call setIntent, so getIntent() elsewhere still returns the first
		// intent; doSearchQuery writes the new query into that one.
		if(parseIntent(intent) == false) {
			finish();
		} else {
			// データの再ロード
			mHandler.removeCallbacks(mRebakeRunnable);
			// initView posts a reload only when it first builds the adapter, so a new search on an
			// existing screen needs this explicit reload; removing first leaves a single pending
			// post.
			mHandler.post(mRebakeRunnable);
		}
	}

	@Override
	public void onBackPressed() {
		Intent data = getIntent();
		// Hands back the launching intent, which carries the latest query under
		// SearchManager.QUERY, with RESULT_CANCELED.
		setResult(RESULT_CANCELED, data);
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
	}
	
	/**
	 * Returns true only for ACTION_SEARCH. For ACTION_VIEW the data is forwarded to
	 * ComicViewActivity and false is still returned, so the caller finishes this screen. A null
	 * intent, a null action or any other action also yields false.
	 */
	private boolean parseIntent(Intent intent) {

		boolean ret = false;
	
		if ( intent != null ) {
			String action = intent.getAction();
			if ( action != null ) {
				if(Intent.ACTION_SEARCH.equals(action)) {
					// 検索
					doSearchQuery(intent.getStringExtra(SearchManager.QUERY));
					initView();
					ret = true;
				} else if (Intent.ACTION_VIEW.equals(action)) {
					Intent i = new Intent(ComicSearchActivity.this, ComicViewActivity.class);
					i.setAction(intent.getAction());
					i.setData(intent.getData());
					try {
						// 直接ComicViewActivityを呼び出す
						startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK from the viewer request is handled; the path of the returned data URI
		// identifies which search entry to refresh.
		if ( resultCode == RESULT_OK && requestCode == ComicViewerApplication.REQUEST_CODE_VIEW ) {
			Uri uri = data.getData();
			if ( uri != null ) {
				String filepath = uri.getPath();
				
				// 位置・ページ・評価をデータベースから読み出す
				int[] info = new int[3];
				// getInfos fills info in place. Index 0 becomes the entry's position, 1 its page
				// and 2 its rating.
				ComicsDB.getInfos(getContentResolver(), filepath, info);
				
				DataInfoManager manager = ComicViewerApplication.getFileManager();
				// Looked up by path in the search list; if the file is no longer among the
				// results, nothing is updated.
				FileDataInfo viewing = (FileDataInfo)manager.getSearchFileDataInfo(filepath);
				if (viewing != null) {
					viewing.setPosition(info[0]);
					viewing.setPage(info[1]);
					viewing.setRating(info[2]);
					if (mBrowseAdapter != null) {
						// リスト更新
						mBrowseAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * オプションメニュー作成コールバック
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		addSearchMenu(menu);
		return true;
	}

	private MenuItem addSearchMenu(Menu menu) {
		
		// The listener returns true, so the click is consumed here rather than in
		// onOptionsItemSelected.
		MenuItem searchItem = menu.add(0, OPTION_POSITION_SEARCH, 0, R.string.option_search);
		searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onSearchClicked();
			}
		}).setIcon(R.drawable.ic_menu_search);
		
		return searchItem;
	}

	/**
	 * オプションメニューの検索ボタンがクリックされた時の処理
	 */
	private boolean onSearchClicked() {
	
		onSearchRequested();
		return true;
	}		

	/**
	 * The adapter, its click handling and the first reload are set up only once; if both views
	 * exist, the list view is used. The orientation and index bar rules are reapplied on every
	 * call.
	 */
	private void initView() {
		if (mBrowseAdapter == null) {
			mBrowseAdapter = new BrowseListAdapter(this);
			mBrowseAdapter.setHasRecentGallery(false);
			mBrowseAdapter.setDisplayMode(BrowseListAdapter.BROWSE_MODE_THUMBNAIL);
			if (mListView != null) {
				mListView.setAdapter(mBrowseAdapter);
				mListView.setOnCreateContextMenuListener(this);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						// リスト選択時の処理
						listItemClicked(position);
					}
				});
			} else if (mGridView != null) {
				mGridView.setAdapter(mBrowseAdapter);
				mGridView.setOnCreateContextMenuListener(this);
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						// リスト選択時の処理
						listItemClicked(position);
					}
				});
			}
			mHandler.removeCallbacks(mRebakeRunnable);
			mHandler.post(mRebakeRunnable);
		}

		ComicConfig config = ComicViewerApplication.getConfigManager();
		//画面の向き
		switch (config.mScreenRotation) {
		// mScreenRotation 0 follows the sensor, 1 locks portrait and 2 locks landscape; any other
		// value leaves the requested orientation unchanged.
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

		// IndexBarはPortrait時のみ表示
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		// A display turned 90 or 270 degrees counts as landscape and hides the index bar. Nothing
		// here shows it again; the reload and delete paths decide that.
		if (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) &&
				(mIndexBarLayout != null)) {
			mIndexBarLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	    if (mBrowseAdapter != null) {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	// onContextItemSelected reads the entry back through this saved index.
	    	mContextMenuIndex = info.position;
	    	FileDataInfo item = (FileDataInfo)mBrowseAdapter.getItem(mContextMenuIndex);
	    	// Folders get no menu. The menu ids must match the cases in onContextItemSelected.
	    	if (item != null && item.getType() != IDataInfo.TYPE_FOLDER && item.getType() != IDataInfo.TYPE_UP_FOLDER ) {
	    		menu.add(0, CONTEXT_POSITION_OPEN, 0, R.string.open);
	    		menu.add(0, CONTEXT_POSITION_DELETE, 0, R.string.delete);
	    		menu.setHeaderTitle(item.getLabel());
	    	}
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
	    if (mBrowseAdapter != null) {
	    	FileDataInfo file = (FileDataInfo)mBrowseAdapter.getItem(mContextMenuIndex);
	    	if (file != null) {
	    		int type = file.getType();
	    		switch (item.getItemId()) {
	    		case CONTEXT_POSITION_OPEN:
	    			// Only comics (ZIP) and images can be opened. An item of any other
	    			// type, or one with an empty path, does nothing.
	    			if ((type != IDataInfo.TYPE_FOLDER) &&
	    					(type != IDataInfo.TYPE_UP_FOLDER) &&
	    					(file.getFilepath() != null) &&
	    					(file.getFilepath().length() > 0)) {
	    				if (type == IDataInfo.TYPE_COMICS) {
	    					runComicsFile(file.getFilepath());
	    				} else if (type == IDataInfo.TYPE_IMAGES) {
	    					runImagesFile(file.getFilepath());
	    				}
	    			}
	    			break;
	    			
	    		case CONTEXT_POSITION_DELETE:
	    			// Cleared first, so choosing a folder cannot leave an earlier path for
	    			// mDeleteRunnable to delete.
	    			mSelectedFilepath = null;
	    			if ((file.getType() != IDataInfo.TYPE_FOLDER) &&
	    					(file.getType() != IDataInfo.TYPE_UP_FOLDER)) {
	    				mSelectedFilepath = file.getFilepath();
	    				final String title = getString(R.string.delete);
	    				final String message = getString(R.string.message_confirm_delete);
	    				// Deletion happens only in mDeleteRunnable, after the user confirms; the
	    				// other button has no action.
	    				Utils.confirmMessageBox(this, title, message, mDeleteRunnable, null);
	    			}
	    			break;
	    			
	    		default:
	    			// Unknown ids go to the base class. If the adapter or the entry is missing,
	    			// true is returned without handling anything.
	    			ret = super.onContextItemSelected(item);
	    			break;
	    		}
	    	}
	    }
		return ret;
	}

	@Override
	public void mediaMounted(String path) {
		// 時間をおいて再ロード
		mHandler.removeCallbacks(mRebakeRunnable);
		// Removing and then re-posting with a delay collapses a burst of mount events into one
		// reload after the last event.
		mHandler.postDelayed(mRebakeRunnable, DELAY_REBAKE_INTERVAL);
	}

	@Override
	public void mediaUnmounted(String path) {
		// 時間をおいて再ロード
		mHandler.removeCallbacks(mRebakeRunnable);
		mHandler.postDelayed(mRebakeRunnable, DELAY_REBAKE_INTERVAL);
	}

	// 削除の確認ダイアログで[OK]がクリックされた
	private Runnable mDeleteRunnable = new Runnable() {

		@Override
		public void run() {
			// Set by the delete menu just before the dialog; null means a folder was chosen.
			if (mSelectedFilepath != null) {

				DataInfoManager manager = ComicViewerApplication.getFileManager();
				// The database and the list are touched only when the file itself was deleted.
				if (manager.deleteFile(mSelectedFilepath)) {
					// DBからも削除を試みる
					ComicsDB.deleteResumeData(ComicSearchActivity.this, mSelectedFilepath);
					mBrowseAdapter.notifyDataSetChanged();

					if (mIndexBarLayout != null) {
						// An empty result list detaches and hides the index bar. Otherwise the bar
						// is bound to the list view and shown only if a list view exists, after
						// which the landscape rule can hide it again.
						if (manager.getSearchListCount() == 0) {
							mIndexBarLayout.setListView(null);
							mIndexBarLayout.setVisibility(View.GONE);
						} else {
							mIndexBarLayout.setListView(mListView);
							if(mListView != null) {
								mIndexBarLayout.setVisibility(View.VISIBLE);
							}
						}
						
						// IndexBarはPortrait時のみ表示
						int rotation = getWindowManager().getDefaultDisplay().getRotation();
						if (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) &&
								(mIndexBarLayout != null)) {
							mIndexBarLayout.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	};

	// 検索結果の再ロード
	private Runnable mRebakeRunnable = new Runnable() {

		@Override
		public void run() {
			rebake();
		}
	};

	private void rebake() {
		// Skipped while the adapter is not built yet or a task is still pending or running; a
		// skipped request is not retried.
		if ((mBrowseAdapter != null) && !isRebaking()) {
			mRebakeTask = new rebakeProc();
			// An AsyncTask can run only once, so each reload gets a new instance.
			mRebakeTask.execute((Void[])null);
		}
	}

	private boolean isRebaking() {
		// PENDING and RUNNING count as busy. A task that has finished counts as idle even before
		// its reference is cleared.
		if (mRebakeTask != null && !mRebakeTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			return true;
		}
		return false;
	}

	private class rebakeProc extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {

			// リスト
			DataInfoManager manager = ComicViewerApplication.getFileManager();
			// Runs on a worker thread; the results stay in the manager and are read back in
			// onPostExecute.
			manager.searchQuery(mQueryString);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) {

			// Runs on the UI thread after the search. The adapter takes the manager's search list,
			// and the index bar follows the same visibility rule as after a delete.
			DataInfoManager manager = ComicViewerApplication.getFileManager();
			// リスト
			mBrowseAdapter.setDataList(manager.getSearchList());
			
			if (mScanProgress != null) {
				// ProgressBar非表示
				mScanProgress.setVisibility(View.GONE);
			}
			if (mIndexBarLayout != null) {
				if (manager.getSearchListCount() == 0) {
					mIndexBarLayout.setListView(null);
					mIndexBarLayout.setVisibility(View.GONE);
				} else {
					mIndexBarLayout.setListView(mListView);
					if(mListView != null) {
						mIndexBarLayout.setVisibility(View.VISIBLE);
					}
				}
				
				// IndexBarはPortrait時のみ表示
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				if (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) &&
						(mIndexBarLayout != null)) {
					mIndexBarLayout.setVisibility(View.GONE);
				}
			}
			
			// BackgroundTaskからの開放
			mRebakeTask = null;
		}
		
		/**
		 * Hides the progress bar and clears the task so the next reload can start; setDataList is
		 * not called, so the adapter keeps its earlier list.
		 */
		@Override
		protected void onCancelled() {
			
			if (mScanProgress != null) {
				// ProgressBar非表示
				mScanProgress.setVisibility(View.GONE);
			}
			
			// BackgroundTaskからの開放
			mRebakeTask = null;
		}

		@Override
		protected void onPreExecute() {

			// Example: a format "Search: %s" with the query "abc" gives the title "Search: abc".
			ComicSearchActivity.this.setTitle(String.format(mFormat, mQueryString));

			if (mScanProgress != null) {
				// ProgressBar表示
				mScanProgress.setVisibility(View.VISIBLE);
			}
			
			// リスト更新を中断
			mBrowseAdapter.stop();
			
			// Hidden while loading; onPostExecute decides whether to show it again.
			if (mIndexBarLayout != null) {
				mIndexBarLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Vibrates on every tap, even ignored ones. It then reads the entry by position from the
	 * manager's search list rather than from the adapter. Taps during a reload are ignored, and
	 * entries that are neither comics nor images do nothing.
	 */
	private void listItemClicked(int position) {
		// 短く振動
		Utils.onVibrator(this, ComicViewerApplication.DEFAULT_VIBRATOR_DURATION, false);

		DataInfoManager manager = ComicViewerApplication.getFileManager();
		if (!isRebaking()) {
			FileDataInfo info = (FileDataInfo)manager.getSearchFileDataInfo(position);
			if (info != null) {
				String filepath = info.getFilepath();
				switch (info.getType()) {
				default:
					// 処理しない
					break;

				case IDataInfo.TYPE_COMICS:
					// ZIPを開くだけ
					runComicsFile(filepath);
					break;

				case IDataInfo.TYPE_IMAGES:
					// 画像ファイルを開く
					runImagesFile(filepath);
					break;
				}
			}
		}
	}

	private void doSearchQuery(String query) {
		
		// A null or empty query saves nothing and leaves mQueryString at its earlier value.
		if (query == null || query.length() == 0) {
			return;
		}
		
		// The mode must match the one the suggestions provider was set up with, or the saved
		// queries will not be read back.
		SearchRecentSuggestions srs = new SearchRecentSuggestions(this, ComicsSearchSuggestionsProvider.AUTHORITY,
				ComicsSearchSuggestionsProvider.DATABASE_MODE_QUERIES);
		// Adds the query to the recent-suggestions list; the second argument is the optional
		// second line, left empty.
		srs.saveRecentQuery(query, null);
		
		mQueryString = query;

		Intent intent = getIntent();
		// Keeps the query in the activity's intent, which onBackPressed hands back as the result.
		intent.putExtra(SearchManager.QUERY, mQueryString);
	}

	// ZIP形式のコミックを表示する
	@Override
	protected boolean runComicsFile(String filepath) {
		
		boolean ret = false;
		
		// Returns true only after the viewer has been started; an empty path, a missing file or a
		// launch error gives false.
		if ((filepath != null) && (filepath.length() != 0)) {
			File file = new File(filepath);
			if (!file.exists()) {
				// For a missing file, unmounted internal storage gives the unmounted message;
				// otherwise the file-not-found message is shown.
				if (!Utils.isMountedInternalStorage()) {
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);
				} else {
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_FILE_NOT_FOUND, Toast.LENGTH_LONG);
				}
			} else {
				ComicConfig config = ComicViewerApplication.getConfigManager();
				// The folder is the path up to the last slash, e.g. /sdcard/comics/a.zip gives
				// /sdcard/comics. ComicViewerApplication scans this folder at the next process
				// start.
				config.mCurrentFolder = filepath.substring(0, filepath.lastIndexOf("/"));
				config.mLastComicFilepath = filepath;
				config.saveConfig();

				Intent intent = new Intent(this, ComicViewActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/zip");
				
				try {
					startActivity(intent);
					// This screen closes once the viewer starts, so going back from the viewer
					// skips the search results.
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

	// 複数の画像ファイル を表示する
	@Override
	protected boolean runImagesFile(String filepath) {
		boolean ret = false;
		
		if ((filepath != null) && (filepath.length() != 0)) {
			File file = new File(filepath);
			if (!file.exists()) {
				if (!Utils.isMountedInternalStorage()) {
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);
				} else {
					showToastMessage(ComicViewActivity.TOAST_MESSAGE_FILE_NOT_FOUND, Toast.LENGTH_LONG);
				}
			} else {
				ComicConfig config = ComicViewerApplication.getConfigManager();
				config.mCurrentFolder = filepath.substring(0, filepath.lastIndexOf("/"));
				config.mLastComicFilepath = filepath;
				config.saveConfig();

				Intent intent = new Intent(this, ComicViewActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				// Same flow as runComicsFile, except the viewer gets the path with the image/jpg
				// MIME type.
				intent.setDataAndType(Uri.fromFile(new File(filepath)), "image/jpg");
				
				try {
					startActivity(intent);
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
}
