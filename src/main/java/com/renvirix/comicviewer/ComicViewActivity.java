/*
 * Shows one comic book page by page and keeps its reading state per file. An intent is turned by
 * parseIntent into a path, type and empty flag. openIntent and openComicbook then reset the view,
 * cache and bookmarks and ask FileLibrary to open the archive or image folder. FileLibrary answers
 * through onStateChanged, whose DONE state builds the image list, restores the saved position and
 * calls setImage. setImage and gettingImage hand a callback and mHandler to the shared
 * ImageGetter, and the callback drops any bitmap whose position no longer matches
 * mCurrentPosition. Gestures from ImageViewLayout move between pages or, past either end, offer
 * the neighbouring book from the browse list, while updateResumeData writes position, thumbnail
 * and rating to ComicsDB on pause and before switching books.
 */
package com.renvirix.comicviewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.renvirix.comicviewer.adapter.FileDataInfo;
import com.renvirix.comicviewer.adapter.IDataInfo;
import com.renvirix.comicviewer.database.ComicsDB;
import com.renvirix.comicviewer.database.FileSystem;
import com.renvirix.comicviewer.subclass.BaseImageList;
import com.renvirix.comicviewer.subclass.Utils;

import java.io.File;

/**
 * Full-screen reader for one comic at a time, either an archive (TYPE_COMICS) or an image folder
 * (TYPE_IMAGES). Pages load through ImageGetter into a BitmapCache. Reading position, rating and
 * bookmarks are kept in ComicsDB per file path.
 */
public class ComicViewActivity extends Activity 
							   implements View.OnClickListener, ImageViewLayout.ImageViewLayoutListener, FileLibrary.fileCallbackListener {
	
	private static final String TAG = "ComicViewActivity";
	private final boolean LOG_DEBUG = false;

	/**
	 * Extra key under which the bookmark screen receives the path of the open book; it is set in
	 * onBookmarkListClicked.
	 */
	public static final String EXTRA_COMICS_FILEPATH = "extra.comics.filepath";
	/**
	 * Extra read by parseIntent as a zero-based page to open. When it is absent or -1, the saved
	 * resume position is used instead.
	 */
	public static final String EXTRA_COMICS_POSITION = "extra.comics.position";

	
	/**
	 * Delay in milliseconds before scheduleDismissTitlebar hides the title bar again.
	 */
	private static final int SHOW_HIDE_TITLEBARS_INTERVAL = 5000;
	/**
	 * Delay before scheduleDismissPageSeekbar hides the seekbar panel; every show of the panel and
	 * every bookmark toggle restarts it.
	 */
	private static final int SHOW_HIDE_CONTROLS_INTERVAL = 5000;
	
	/**
	 * Message codes understood by showToastMessage. FILE_NOT_FOUND and NULL produce no text, so no
	 * toast appears for them.
	 */
	public static final int TOAST_MESSAGE_FIRST_PAGE = 0;
	public static final int TOAST_MESSAGE_LAST_PAGE = 1;
	public static final int TOAST_MESSAGE_OUT_OF_RANGE = 2;
	public static final int TOAST_MESSAGE_SHOW_PAGE = 3;
	public static final int TOAST_MESSAGE_INVALID_COMICS_FILE = 4;
	public static final int TOAST_MESSAGE_CORRUPTED_FILE = 5;
	public static final int TOAST_MESSAGE_CORRUPTED_IMAGE = 6;
	public static final int TOAST_MESSAGE_UNMOUNTED = 7;
	public static final int TOAST_MESSAGE_FILE_NOT_FOUND = 8;
	public static final int TOAST_MESSAGE_EMPTY_BOOKMARK = 9;
	public static final int TOAST_MESSAGE_NULL = 10;

	/**
	 * Fade durations in milliseconds for the title bar and for the seekbar panel.
	 */
	private static final int TITLEBAR_ANIMATION_INTERVAL = 400;
	private static final int PANEL_ANIMATION_INTERVAL = 500;

	/**
	 * Records whether this activity acquired mWakeLock, so setWakeLockOnOff does not acquire it
	 * twice and only releases a lock it took itself.
	 */
	private boolean mWakeLockSet = false;
	/**
	 * True while the page seekbar panel is shown; long press and double tap only open the panel
	 * while it is false.
	 */
	private boolean mIsShownControls = false;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Non-cancelable dialog shown from OPEN_READY until DONE. Its dismiss listener clears this
	 * field, and onDestroy dismisses it if it is still set.
	 */
	private Dialog mWaitDialog = null;

	// Handler for runnables and image getter callbacks.
	private final GetterHandler mHandler = new GetterHandler();

	/**
	 * Path of the open archive, or of one image inside the folder for TYPE_IMAGES. It keys
	 * ComicsDB rows and browse-list lookups; null means no book.
	 */
	private String mZipFilepath;
	/**
	 * Display title: the archive name without extension, the folder name, or the app name when
	 * nothing is open.
	 */
	private String mZipTitle;
	private FileLibrary mFileLibrary;

	// List of the book's images.
	private BaseImageList mAllImages = new BaseImageList(this);
	/**
	 * Zero-based index of the shown page, -1 while no book is open. ImageGetter callbacks compare
	 * their position against it to discard stale bitmaps.
	 */
	private int mCurrentPosition = -1;
	/**
	 * Capacity passed to BitmapCache; the load order in sOrderAdjacents also has three entries.
	 */
	private static final int CACHE_SIZE = 3;
	private BitmapCache mCache;

	private ImageViewLayout mImageViewLayout;
	
	/**
	 * Page requested by the intent extra, reset to -1 by every parseIntent call. When it is not
	 * -1, it overrides the resume position in onStateChanged.
	 */
	private int mIntentPosition = -1;
	/**
	 * True when there is nothing readable to show: no path, a missing file, or after
	 * clearComicbook. Menus, gestures, the title bar and the splash wait all check it.
	 */
	private boolean mEmptyContent = false;
	// An archive or an image folder.
	private int mFileType = IDataInfo.TYPE_COMICS;
	/**
	 * Resume record read from and written back to ComicsDB. updateResumeData only writes it while
	 * isValid is true, and setValid(true) happens only after a book opened successfully in
	 * onStateChanged.
	 */
	private ComicsDB.comicsResumeInfo mResumeInfo = new ComicsDB.comicsResumeInfo();
	private ComicsDB mDB;
	/**
	 * Confirmation dialog for opening the previous or next book. While it is non-null no second
	 * one is created; it is cleared by mDismissRunnable, which is handed to
	 * Utils.confirmMessageBox together with it.
	 */
	private AlertDialog mConfirmDialog;

	// Option menu item ids.
	private final int VIEW_OPTION_OPEN = 0;
	private final int VIEW_OPTION_FIT_STYLE = 1;
	private final int VIEW_OPTION_READ_DIRECTION = 2;
	private final int VIEW_OPTION_GOTO_PAGE = 3;
	private final int VIEW_OPTION_ROTATION = 4;
	private final int VIEW_OPTION_RATING = 5;
	private final int VIEW_OPTION_SET_AS = 6;
	private final int VIEW_OPTION_SHARE = 7;
	private final int VIEW_OPTION_CLEAR = 8;
	private final int VIEW_OPTION_PREFERENCE = 9;

	// Splash screen timing in milliseconds.
	private final int MIN_SPLASH_TIME = 2000;
	/**
	 * splashProc keeps the splash for at least MIN_SPLASH_TIME and until the book is open or
	 * nothing is to be opened, but never longer than MAX_SPLASH_TIME.
	 */
	private final int MAX_SPLASH_TIME = 15000;

	// Menu items.
	private MenuItem mOpenMenu;
	private MenuItem mFitStyleMenu;
	private MenuItem mRatingMenu;
	private MenuItem mReadDirectionMenu;
	private MenuItem mRotationMenu;
	private MenuItem mClearMenu;
	private MenuItem mGotoPageMenu;
	private MenuItem mSetAsMenu;
	private MenuItem mShareMenu;

	/**
	 * Index preselected in the single-choice dialogs for fit style, read direction and rotation.
	 */
	private int mSelectedId;

	/**
	 * A single Toast is reused for all messages, so each message updates the same toast instead of
	 * creating a new one.
	 */
	private Toast mToast;
	/**
	 * Format strings for the page toast, one taking only the page and one also taking the divided
	 * part; both are loaded once in onCreate.
	 */
	private String mPageFormat;
	private String mPageDivideFormat;
	
	
	// Load order: current page, then next and previous.
	private static final int[] sOrderAdjacents = { 0, 1, -1 };

	// Views for this activity.

	private TextView mTitleText;
	private TextView mPageText;
	private ViewGroup mTitlePanel;
	// Loading progress indicator.
	private ProgressBar mLoadingBar;

	// Bookmark indicator and its animations.
	private ImageView mBookmarkImage;
	/**
	 * Both animations are loaded lazily, the first time the indicator is shown or hidden.
	 */
	private Animation mBookmarkAppear;
	private Animation mBookmarkDisappear;

	/**
	 * The arrows are shown together with the title bar, but only when a book is open.
	 */
	private ImageView mLeftArrow;
	private ImageView mRightArrow;

	
	// Views for GUI panels associated with user controls.
	// Seekbar panel
	private ViewGroup mSeekbarPanel;
	/**
	 * Page seekbar whose progress is the zero-based page and whose max is the page count minus
	 * one; setPagePosition keeps it in step with the shown page.
	 */
	private SeekBar mSeekBar;
	private TextView mSeekBarCurrentPageText;
	private TextView mSeekBarTotalPageText;
	/**
	 * Buttons inside the seekbar panel; their clicks are dispatched in onClick.
	 */
	private TextView mBookmarkListText;
	private TextView mBookmarkText;

	/**
	 * Target page of the go-to dialog, zero-based.
	 */
	private int mGotoPosition;
	
	// Splash screen.
	private ViewGroup mSplashPanel;
	
	// Runnable.
	private Runnable mConfirmExit = new Runnable() {
		// Runs when exit is confirmed. Clearing the splash flag makes the next launch show the
		// splash again, because onStart checks it.
		public void run() {
			ComicViewerApplication.setLoadedSplash(false);
			finish();
		}
	};
	
	private OnSeekBarChangeListener mSeekBarChangeListener = new OnSeekBarChangeListener() {
		// Only user drags update the label; changes made through setPagePosition arrive with
		// fromUser false and are ignored. Showing the panel again restarts its hide timer.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			if (fromUser) {
				int lastPage = mFileLibrary.getItemCount();
				// Progress 0 is page 1, so for example progress 4 displays 5.
				int currentPage = progress + 1;
				
				if (currentPage <= lastPage) { 
					mSeekBarCurrentPageText.setText(String.valueOf(currentPage));
					onShowPageSeekbar();
				}
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// The page is loaded only when the drag ends, not for every intermediate value, and
		// gotoPage clamps it to the book.
		public void onStopTrackingTouch(SeekBar seekBar)  {
			int position = seekBar.getProgress();
			
			gotoPage(position);
		}
	};
	
	private Runnable mDismissRunnable = new Runnable() {

		@Override
		public void run() {

			// Clearing the field lets requestImageLoad create a fresh confirmation the next time
			// the reader hits a book edge.
			if (mConfirmDialog != null) {
				mConfirmDialog = null;
			}
		}
	};
	
	private Runnable mPrevOpenRunnable = new Runnable() {
		// Runs after the user confirms opening the previous book. The current book's resume data
		// is saved first because openIntent replaces mZipFilepath, and the activity's own intent
		// is reused with the new file as its data.
		public void run() {
			DataInfoManager manager = ComicViewerApplication.getFileManager();
			FileDataInfo fileDataInfo = (FileDataInfo)manager.getPrevBrowseFileDataInfo(mZipFilepath);

			// A null entry means there is no previous book, so nothing happens.
			if (fileDataInfo != null) {
				int fileType = fileDataInfo.getType();
				
				if (fileType == IDataInfo.TYPE_COMICS || fileType == IDataInfo.TYPE_IMAGES) {
					updateResumeData();
					
					Intent intent = getIntent();
					intent.setData(Uri.fromFile(new File(fileDataInfo.getFilepath())));
					
					openIntent(intent);
				}
				else {
					// Any entry that is neither an archive nor an image folder clears the viewer
					// instead.
					clearComicbook();
				}
			}
		}
	};

	private Runnable mNextOpenRunnable = new Runnable() {
		// Same flow as mPrevOpenRunnable for the next book. mCurrentPosition is set to 0 before
		// updateResumeData, so the finished book is stored at its first page.
		public void run() {
			DataInfoManager manager = ComicViewerApplication.getFileManager();
			FileDataInfo fileDataInfo = (FileDataInfo)manager.getNextBrowseFileDataInfo(mZipFilepath);

			if (fileDataInfo != null) {
				int fileType = fileDataInfo.getType();
				
				if (fileType == IDataInfo.TYPE_COMICS || fileType == IDataInfo.TYPE_IMAGES) {
					// First page.
					mCurrentPosition = 0;
					
					updateResumeData();

					Intent intent = getIntent();
					intent.setData(Uri.fromFile(new File(fileDataInfo.getFilepath())));
					
					openIntent(intent);
				}
				else {
					clearComicbook();
				}
			}
		}
	};
	
	/**
	 * Posted with a delay by scheduleDismissPageSeekbar and removed before each new post.
	 */
	private Runnable mDismissPageSeekbarRunner = new Runnable() {
		public void run() {
			onHidePageSeekbar();
		}
	};
	
	/**
	 * Posted with a delay by scheduleDismissTitlebar; onHideTitlebar also removes it when a book
	 * is open.
	 */
	private Runnable mDismissControlbarsRunner = new Runnable() {
		public void run() {
			
			onHideTitlebar();
		}
	};
	
	/**
	 * Handles storage events for the file scheme. When the volume holding the open book is
	 * unmounted, the library is closed and released, and the file list is opened.
	 */
	private BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent != null) {
				String action = intent.getAction();
				Uri uri = intent.getData();
				String path = uri.getPath();
				
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED) == true) {
				}
				else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) == true) {
					
					// Prefix match: any book whose path starts with the unmounted volume's path is
					// affected.
					if (mZipFilepath != null && mZipFilepath.startsWith(path) == true) {
						
						if (mFileLibrary.isOpened() == true) {
							mFileLibrary.close();
						}
						
						mFileLibrary.release();
						
						onOpenMenuClicked();
					}
				}
			}
		}
	};

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@TargetApi(11)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Before Honeycomb the window gets no title. From Honeycomb on the action bar overlays the
		// content, so showing and hiding it leaves the page layout alone. Window features must be
		// requested before setContentView.
		if (Utils.isHoneycomb(this) == false) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// ActionBar requires Android SDK 3.0 (11) or greater.
		else {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            
			try {
				ActionBar actionBar = getActionBar();
				actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewcomics);
		
		// Before Honeycomb the layout may extend over the status bar area, which onShowStatusBar
		// and onHideStatusBar then toggle through FLAG_FULLSCREEN.
		if (Utils.isHoneycomb(this) == false) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

		// Initial view settings come from the shared config; openComicbook applies them again for
		// every book.
		ComicConfig config = ComicViewerApplication.getConfigManager();
		
		// FileLibrary reports its open progress back to this activity through onStateChanged.
		mFileLibrary = new FileLibrary();
		mFileLibrary.setFileCallbackListener(this);
		
		// ComicsDB holds the resume record and the bookmark list for the current path.
		mDB = new ComicsDB(this);

		mSplashPanel = (ViewGroup)findViewById(R.id.splashContainer);

		// Set view flipping layout
		mImageViewLayout = (ImageViewLayout)findViewById(R.id.image_view_layout);
		mImageViewLayout.setImageViewLayoutListener(this);
		mImageViewLayout.setEnableTrackballScroll(true);
		mImageViewLayout.setBackgroundColor(config.mBackColor);
		mImageViewLayout.setFitStyle(ComicConfig.FitStyle.lookup(config.mFitStyle));
		mImageViewLayout.setReadDirection(ComicConfig.ReadDirection.lookup(config.mReadDirection));
		mImageViewLayout.setDividePage(config.mDividePage);

		// Initialize page seekbar panel.
		mSeekbarPanel = (ViewGroup)findViewById(R.id.view_page_seekbar_layout);
		
		mSeekBar = (SeekBar)findViewById(R.id.page_seekbar);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
		mSeekBar.setIndeterminate(false);

		mSeekBarCurrentPageText = (TextView)findViewById(R.id.view_seekbar_current_page);
		mSeekBarTotalPageText = (TextView)findViewById(R.id.view_seekbar_total_page);

		// Register click listeners for the buttons in the panel
		mBookmarkListText = (TextView)findViewById(R.id.bookmark_list_button);
		mBookmarkListText.setOnClickListener(this);
		mBookmarkText = (TextView)findViewById(R.id.bookmark_button);
		mBookmarkText.setOnClickListener(this);

		// Locate some views for panel controls we'll need to access
		mTitlePanel = (ViewGroup)findViewById(R.id.view_bottom_controls_layout);

		mTitleText = (TextView)mTitlePanel.findViewById(R.id.view_bottom_title);
		mTitleText.setText(R.string.comic_start_content);

		mPageText = (TextView)mTitlePanel.findViewById(R.id.view_bottom_page);
		mPageText.setVisibility(View.GONE);
		mPageText.setText(null);

		// Loading progress wheel.
		mLoadingBar = (ProgressBar)findViewById(R.id.loading_progress);

		// Icon to indicate this is a bookmarked page.
		mBookmarkImage = (ImageView)findViewById(R.id.bookmark_icon);
		mBookmarkImage.setVisibility(View.GONE);

		// Page flip arrows.
		mLeftArrow = (ImageView)findViewById(R.id.left_arrow_icon);
		mRightArrow = (ImageView)findViewById(R.id.right_arrow_icon);

		// Allocate the bitmap cache shared with the ImageViewLayout.
		mCache = new BitmapCache(mImageViewLayout, mFileLibrary, CACHE_SIZE);
		mImageViewLayout.setRecycler(mCache);

		mPageFormat = getResources().getString(R.string.toast_page);
		mPageDivideFormat =  getResources().getString(R.string.toast_page_divide);

		setupOnTouchListeners(findViewById(R.id.rootLayout));

		// The viewer starts full screen.
		onHideStatusBar();
		
		// The launch intent is handled like any later one; an ACTION_MAIN intent without data
		// reopens the last book from config.
		openIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		
		// Loading is stopped before the layout, cache, image list and library it works with are
		// cleared and released.
		if (mGetter != null) {
			mGetter.cancelCurrent();
			mGetter.stop();
			mGetter = null;
		}
		
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}

		// Clear all views and caches of references
		mImageViewLayout.clear();
		mCache.clear();
		
		mAllImages.close();

		mFileLibrary.release();
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		
		// Registered here and unregistered in onStop, so storage events are only handled between
		// start and stop. The data scheme is required because media broadcasts carry a file URI,
		// and a filter without a scheme would not match them.
		if (mStorageReceiver != null) {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addDataScheme("file");
			
			registerReceiver(mStorageReceiver, intentFilter);
		}

		// Config is reloaded on every start so changes from the settings screen apply. The wake
		// lock is taken only when mLcdTimeout is false.
		ComicConfig config = ComicViewerApplication.getConfigManager();
		config.loadConfig();
		
		if (config.mLcdTimeout == false) {
			setWakeLockOnOff(true);
		}
		
		// 0 follows the sensor, 1 locks portrait and 2 locks landscape; any other value leaves the
		// orientation as it is.
		switch (config.mScreenRotation) {
		case 0: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); break;
		case 1: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
		case 2: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
		}

		// Show splash screen
		if (ComicViewerApplication.isLoadedSplash()) {
			mSplashPanel.setVisibility(View.GONE);
		}
		else {
			splashProc splash = new splashProc();
			splash.execute((Void)null);
		}
		
		onShowTitlebar();
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		
		// Pending getter callbacks are dropped so none of them run while the activity is stopped.
		mHandler.removeAllGetterCallbacks();
		
		if (mStorageReceiver != null) {
			unregisterReceiver(mStorageReceiver);
		}
		
		// Releases the wake lock if this activity holds it.
		setWakeLockOnOff(false);
		
		super.onStop();
	}

	@Override
	protected void onPause() {
		
		// Config is saved and the resume record written on every pause, so the position is stored
		// before the activity may be killed.
		ComicConfig config = ComicViewerApplication.getConfigManager();
		config.saveConfig();
		
		onHideTitlebar();
		onHidePageSeekbar();
		onHideBookmark();
		
		updateResumeData();

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Returning from another screen, for example the bookmark list, may have changed the
		// bookmarks, so the list is reloaded and the indicator and button text are refreshed. This
		// needs an open book with a shown page.
		if (mEmptyContent == false) {

			if (mZipFilepath != null) {

				if (mDB != null && mCurrentPosition != -1) {
					
					mDB.getBookmarkList(mZipFilepath);
					
					if (mDB.hasBookmark(mCurrentPosition) == true) {
						onShowBookmark();
					}
					
					updateBookmarkButtonsGUI();
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			// A relaunch from the launcher keeps the current book. Only when its file appeared or
			// disappeared since the last check is openComicbook called, which either opens it or
			// shows the start screen.
			if (action != null && Intent.ACTION_MAIN.equals(action)) {
				File file;
				boolean emptyContents = this.mEmptyContent;
				
				if (mZipFilepath != null) {
					file = new File(mZipFilepath);
					mEmptyContent = !(file.exists());
					
					if (emptyContents != mEmptyContent) {
						openComicbook();
					}
				}
				
				return;
			}
		}

		// Any other intent opens the book it names.
		openIntent(intent);
	}
	
	@Override
	public void onBackPressed() {
		Resources res = getResources();
		String title = res.getString(R.string.button_exit);
		String message = res.getString(R.string.message_confirm_exit);
		
		// Exit goes through a confirmation dialog; mConfirmExit finishes the activity.
		Utils.confirmMessageBox(this, title, message, mConfirmExit, null);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		
        super.onConfigurationChanged(newConfig);

        ComicConfig config = ComicViewerApplication.getConfigManager();
        
		// With sensor rotation and an opened hardware keyboard, the screen is forced to landscape.
		if (config.mScreenRotation == 0 && newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
        
        mSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
        mSeekBar.setIndeterminate(false);
     }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// References are kept so onPrepareOptionsMenu can enable or hide the items; the preference
		// item is never changed after this.
		mOpenMenu = addOpenMenu(menu);
		mFitStyleMenu = addFitStyleMenu(menu);
		mReadDirectionMenu = addReadDirectionMenu(menu);
		mGotoPageMenu = addGotoPageMenu(menu);
		mSetAsMenu = addSetAsMenu(menu);
		mShareMenu = addShareMenu(menu);
		mRotationMenu = addRotationMenu(menu);
		mRatingMenu = addRatingMenu(menu);
		mClearMenu = addClearMenu(menu);
		addPreferenceMenu(menu);

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Open needs only mounted storage, while the reading items also need a book. Rotation,
		// set-as, rating and clear are hidden every time the menu is prepared.
		boolean mounted = Utils.isMountedInternalStorage();
		boolean state = false;
		
		if (mounted == true && mEmptyContent == false) {
			state = true;
		}

		if (mOpenMenu != null) {
			mOpenMenu.setEnabled(mounted);
		}

		if (mFitStyleMenu != null) {
			mFitStyleMenu.setEnabled(state);
		}
		
		if (mReadDirectionMenu != null) {
			mReadDirectionMenu.setEnabled(state);
		}
		
		if (mShareMenu != null) {
			mShareMenu.setEnabled(state);
		}
		
		if (mGotoPageMenu != null) {
			mGotoPageMenu.setEnabled(state);
		}
		
		if (mRotationMenu != null) {
			mRotationMenu.setVisible(false);
		}
		
		if (mSetAsMenu != null) {
			mSetAsMenu.setVisible(false);
		}

		if (mRatingMenu != null) {
			mRatingMenu.setVisible(false);
		}

		if (mClearMenu != null) {
			mClearMenu.setVisible(false);
		}

		// Go-to-page is disabled for books with fewer than two pages, such as a single image.
		if (state == true && mGotoPageMenu != null) {
			int pageNum = mFileLibrary.getItemCount();
			
			if (pageNum < 2) {
				mGotoPageMenu.setEnabled(false);
			}
			else {
				mGotoPageMenu.setEnabled(true);
			}
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// On a canceled or failed result, a book file removed in the meantime marks the content
		// empty; with no book at all, openComicbook shows the start screen.
		if (resultCode != RESULT_OK) {

			if (mZipFilepath != null) {
				File file = new File(mZipFilepath);
				
				if (file.exists() == false) {
					mEmptyContent = true;
				}
			}
			else {
				openComicbook();
			}

			return;
		}

		// Settings only need the current book reopened with the new config.
		switch (requestCode) {
		// The list and bookmark screens return an intent naming the book, optionally with a page
		// extra.
		case ComicViewerApplication.REQUEST_CODE_LIST:
		case ComicViewerApplication.REQUEST_CODE_BOOKMARK:
			openIntent(intent);
			break;
			
		case ComicViewerApplication.REQUEST_CODE_SETTINGS:
			openComicbook();
			break;
		}
	}
	
	/**
	 * The lock is created on the first call. on=true acquires it when this activity has not taken
	 * it yet, and on=false releases it only if this activity acquired it and it is still held.
	 */
	protected void setWakeLockOnOff(boolean on) {
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		
		if (mWakeLock == null) {
			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while it is held; the
			// class name serves as the lock tag.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
		}
		
		if (mWakeLock != null) {
			
			if (on == true && mWakeLockSet == false) {
				mWakeLock.acquire();
				mWakeLockSet = true;
			}
			else if (mWakeLock.isHeld() == true && mWakeLockSet == true) {
				mWakeLock.release();
				mWakeLockSet = false;
			}
		}
	}

	/**
	 * Turns an intent into mZipFilepath, mFileType and mEmptyContent. Returns false for a null
	 * intent, for a data-less intent that is not ACTION_MAIN, and for an unusable file. A missing
	 * file still returns true with mEmptyContent set, so openIntent opens the file list.
	 */
	private boolean parseIntent(Intent intent) {
		
		// Reset first so that a page extra from an earlier intent never applies to a new book.
		mIntentPosition = -1;
		
		if (intent == null) {
			return false;
		}

		mEmptyContent = false;
		
		Uri uri = intent.getData();
		
		if (uri == null) {
			String action = intent.getAction();
			
			// A launcher start without data reopens the last book stored in config.
			if (Intent.ACTION_MAIN.equals(action) == true) {
				ComicConfig config = ComicViewerApplication.getConfigManager();
				
				mZipFilepath = config.mLastComicFilepath;
				mFileType = FileDataInfo.getType(mZipFilepath);
				
				if (mZipFilepath == null) {
					mEmptyContent = true;
				}
				else {
					File file = new File(mZipFilepath);
					
					if (file.exists() == false) {
						mEmptyContent = true;
					}
				}
				
				return true;
			}
			
			return false;
		}
		
		boolean checkName = true;
		String filepath = uri.getPath();
		String scheme = uri.getScheme();
		
		// Content URIs are resolved to a file path through the MediaStore DATA column. If the
		// query returns no row or throws, checkName becomes false and the intent is rejected
		// below.
		if (scheme != null) {			
			
			if (URLUtil.isContentUrl(scheme) == true || scheme.startsWith(ContentResolver.SCHEME_CONTENT) == true) {
				Cursor c = null;

				try {
					c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
					
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						
						filepath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
					}
					else {
						checkName = false;
					}
				}
				catch (SQLException ex) {
					ex.printStackTrace();
					
					checkName = false;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					
					checkName = false;
				}
				finally {
					if (c != null) {
						c.close();
					}
				}				
			}
		}
		
		mIntentPosition = intent.getIntExtra(EXTRA_COMICS_POSITION, -1);
		mZipFilepath = filepath;
		mFileType = FileDataInfo.getType(mZipFilepath);
		
		// A missing file keeps its path but marks the content empty.
		if (mZipFilepath == null) {
			mEmptyContent = true;
		}
		else {
			File file = new File(mZipFilepath);
			
			if (file.exists() == false) {
				mEmptyContent = true;
			}
		}
		
		// TYPE_NULL is an unrecognised file. In that case, or when the content URI could not be
		// resolved, the toast is shown and the view is cleared. The open book was saved when the
		// activity paused; its data must not be stored under the new path.
		if (mFileType == IDataInfo.TYPE_NULL || checkName == false) {
			showToastMessage(TOAST_MESSAGE_INVALID_COMICS_FILE, Toast.LENGTH_SHORT);
			
			mResumeInfo.setValid(false);
			clearComicbook();
			
			return false;
		}

		return true;
	}

	/**
	 * Opens the named book, or shows the file list when the file is missing. The previous and next
	 * book lookups later read the browse list that is copied here.
	 */
	private void openIntent(Intent intent) {
		
		if (parseIntent(intent) == true) {
			
			if (mEmptyContent == false) {
				// Copy filedata list to browse cache list.
				DataInfoManager manager = ComicViewerApplication.getFileManager();
				manager.copyBrowseCacheList();
				
				openComicbook();
			}
			else {
				onOpenMenuClicked();
			}
		}
	}
	
	/**
	 * Resets everything tied to the previous book, reapplies the view settings from config and
	 * starts opening mZipFilepath. Opening is asynchronous: FileLibrary answers through
	 * onStateChanged, which restores the position. Only when the library still reports itself open
	 * does this method call setImage directly.
	 */
	private void openComicbook() {
		
		if (mGetter == null) {
			makeGetter();
		}

		if (mFileLibrary.isOpened() == true) {
			mFileLibrary.close();
		}
		
		// Cleared so that ImageGetter results for the old book are discarded until a page is
		// chosen.
		mCurrentPosition = -1;
		
		mDB.clearBookmark();
		
		// Clear all views and caches of references
		mImageViewLayout.clear();
		mCache.clear();
		
		mResumeInfo.reset();
		
		onHideBookmark();

		ComicConfig config = ComicViewerApplication.getConfigManager();
		
		mImageViewLayout.setBackgroundColor(config.mBackColor);
		mImageViewLayout.setFitStyle(ComicConfig.FitStyle.lookup(config.mFitStyle));
		mImageViewLayout.setReadDirection(ComicConfig.ReadDirection.lookup(config.mReadDirection));
		mImageViewLayout.setDividePage(config.mDividePage);
		
		boolean mounted = Utils.isMountedInternalStorage();
		
		if (mounted == false) {
			Resources res = getResources();

			mZipTitle = res.getString(R.string.app_name);
			mTitleText.setText(res.getString(R.string.comic_unmount_content));
			mPageText.setText(null);
			
			showToastMessage(TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);						
		}	
		else if (mEmptyContent == false) {

			mCurrentPosition = 0;

			if (mFileLibrary.isOpened() == false) {
				
				// The title is the file name without its extension, for example /books/Vol1.cbz
				// gives Vol1; the extension chooses the zip or the rar reader.
				if (mFileType == IDataInfo.TYPE_COMICS) {
					int idx = mZipFilepath.lastIndexOf('/');
					int idx_ext = mZipFilepath.lastIndexOf('.');
					String ext = mZipFilepath.substring(idx_ext);
					
					ext = ext.toLowerCase();
					mZipTitle = mZipFilepath.substring(idx + 1, idx_ext);

					setTitle(mZipTitle);
					mTitleText.setText(mZipTitle);
					mPageText.setText(null);

					if (".zip".equalsIgnoreCase(ext) == true || ".cbz".equalsIgnoreCase(ext) == true) {
						mFileLibrary.openZip(mZipFilepath);
					}
					else if (".rar".equals(ext) || ".cbr".equalsIgnoreCase(ext) == true) {
						mFileLibrary.openRar(mZipFilepath);
					}
				}
				else if (mFileType == IDataInfo.TYPE_IMAGES) {
					// For an image folder the title is the folder name, for example
					// /pics/trip/001.jpg gives trip, and the library opens that image.
					String folderName = mZipFilepath.substring(0, mZipFilepath.lastIndexOf("/"));

					mZipTitle = folderName.substring(folderName.lastIndexOf("/") + 1);

					setTitle(mZipTitle);
					mTitleText.setText(mZipTitle);
					mPageText.setText(null);

					mFileLibrary.openImage(mZipFilepath);
				}
			}
			else {
				setImage(mCurrentPosition, 0);
			}
			
			// The bar is hidden now; onStateChanged shows it again once the book is ready.
			onHideTitlebar();
		}
		else {
			// Nothing to show, so the start text is set and the title bar stays visible.
			Resources res = getResources();

			mZipTitle = res.getString(R.string.app_name);

			setTitle(mZipTitle);
			mTitleText.setText(res.getString(R.string.comic_start_content));
			mPageText.setText(null);

			onShowTitlebar();
		}
	}
	
	/**
	 * Saves the current book, removes it from config so the next launch starts empty, and redraws
	 * the empty state. Returns true so it can answer a menu click.
	 */
	private boolean clearComicbook() {
		
		updateResumeData();

		ComicConfig config = ComicViewerApplication.getConfigManager();
		config.mLastComicFilepath = null;
		
		mZipFilepath = null;
		mEmptyContent = true;
		mPageText.setVisibility(View.GONE);

		openComicbook();

		return true;
	}
	
	private void onShowBookmark() {

		// The visibility check keeps the animation from replaying when the indicator is already
		// shown.
		if (mBookmarkImage.getVisibility() != View.VISIBLE) {
			mBookmarkImage.setVisibility(View.VISIBLE);
		
			if (mBookmarkAppear == null) {
				mBookmarkAppear = AnimationUtils.loadAnimation(this, R.anim.bookmark_appear);
			}

			mBookmarkImage.startAnimation(mBookmarkAppear);
		}
	}

	private void onHideBookmark() {
		
		// Same check for hiding, so the disappear animation only plays on a real change.
		if (mBookmarkImage.getVisibility() == View.VISIBLE) {
			mBookmarkImage.setVisibility(View.GONE);
			
			if (mBookmarkDisappear == null) {
				mBookmarkDisappear = AnimationUtils.loadAnimation(this, R.anim.bookmark_disappear);
			}

			mBookmarkImage.startAnimation(mBookmarkDisappear);
		}
	}

	private boolean isShowBookmark() {
		
		return  (mBookmarkImage.getVisibility() == View.VISIBLE) ? true : false;
	}

	/**
	 * Before Honeycomb only the fullscreen flag is cleared; later the action bar is shown as well.
	 * Exceptions, such as a missing action bar, are only logged.
	 */
	@SuppressLint("NewApi")
	private void onShowStatusBar() {
		
		if (Utils.isHoneycomb(this) == false) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
		}
		else {
			try {
				ActionBar actionBar = getActionBar();
				actionBar.show();				
				
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setAttributes(attrs);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	private void onHideStatusBar() {
		
		if (Utils.isHoneycomb(this) == false) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
		else {
			try {
				ActionBar actionBar = getActionBar();
				actionBar.hide();				
				
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				getWindow().setAttributes(attrs);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Before Honeycomb the status bar counts as shown when FLAG_FULLSCREEN is clear; later the
	 * action bar state decides. The result stays true if the action bar cannot be read.
	 */
	@SuppressLint("NewApi")
	private boolean isShowStatusBar() {
		
		boolean show = true;

		if (Utils.isHoneycomb(this) == false) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();

			show = ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
		}
		else {
			try {
				ActionBar actionBar = getActionBar();
				show = actionBar.isShowing();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return show;
	}
	
	/**
	 * Each add method registers one item with its own click listener, and the order argument
	 * equals the item id.
	 */
	private MenuItem addFitStyleMenu(Menu menu) {
		
		final MenuItem item = menu.add(0, VIEW_OPTION_FIT_STYLE, 1, R.string.option_fitstyle);
		item.setIcon(R.drawable.ic_menu_fit_style);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {

				return onFitStyleMenuClicked();
			}
		});

		return item;
	}

	/**
	 * Single-choice dialog with the current style preselected. Choosing an entry applies it at
	 * once and closes the dialog, while Cancel keeps the old style.
	 */
	private boolean onFitStyleMenuClicked() {
		ComicConfig config = ComicViewerApplication.getConfigManager();

		mSelectedId = config.mFitStyle;
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		ad.setTitle(R.string.option_fitstyle);
		ad.setCancelable(true);
		ad.setSingleChoiceItems(R.array.fit_style, mSelectedId, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				onChangedFitStyle(which);
				
				dialog.dismiss();
			}
		});

		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		
		ad.show();
	
		return true;
	}
	
	private MenuItem addGotoPageMenu(Menu menu) {
		
		final MenuItem item = menu.add(0, VIEW_OPTION_GOTO_PAGE, 3, R.string.option_goto);

		item.setIcon(R.drawable.ic_menu_goto);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			public boolean onMenuItemClick(MenuItem item) {
				
				return onMovePageClicked();
			}
		});

		return item;
	}
	
	private MenuItem addSetAsMenu(Menu menu) {
		
		final MenuItem item = menu.add(0, VIEW_OPTION_SET_AS, 6, R.string.option_setas);

		item.setIcon(R.drawable.ic_menu_set_as);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			public boolean onMenuItemClick(MenuItem item) {
				
				return onSetAsClicked();
			}
		});

		return item;
	}

	private MenuItem addShareMenu(Menu menu) {
		
		final MenuItem item = menu.add(0, VIEW_OPTION_SHARE, 7, R.string.option_share);

		item.setIcon(R.drawable.ic_menu_share);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			public boolean onMenuItemClick(MenuItem item) {
				
				return onShareClicked();
			}
		});

		return item;
	}
	
	private MenuItem addReadDirectionMenu(Menu menu) {

		final MenuItem item = menu.add(0, VIEW_OPTION_READ_DIRECTION, 2, R.string.option_readdirection);

		item.setIcon(R.drawable.ic_menu_read_direction);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {

				return onReadDirectionMenuClicked();
			}
		});

		return item;
	}
	
	/**
	 * Same dialog pattern as the fit style menu, here for the reading direction.
	 */
	private boolean onReadDirectionMenuClicked() {
		ComicConfig config = ComicViewerApplication.getConfigManager();

		mSelectedId = config.mReadDirection;
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		ad.setTitle(R.string.option_readdirection);
		ad.setCancelable(true);
		ad.setSingleChoiceItems(R.array.read_direction, mSelectedId, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				onChangeReadDirection(which);
				
				dialog.dismiss();
			}
		});

		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		
		ad.show();
	
		return true;
	}
	
	private MenuItem addRotationMenu(Menu menu) {
		
		final MenuItem item = menu.add(0, VIEW_OPTION_ROTATION, 4, R.string.option_rotation);
		item.setIcon(R.drawable.ic_menu_rotation);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			public boolean onMenuItemClick(MenuItem item) {
				
				return onRotationMenuClicked();
			}
		});

		return item;
	}

	/**
	 * Same dialog pattern for screen rotation.
	 */
	private boolean onRotationMenuClicked() {
		ComicConfig config = ComicViewerApplication.getConfigManager();

		mSelectedId = config.mScreenRotation;
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		ad.setTitle(R.string.option_rotation);
		ad.setCancelable(true);
		ad.setSingleChoiceItems(R.array.screen_rotation, mSelectedId, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				onChangeRotation(which);
				
				dialog.dismiss();
			}
		});

		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		
		ad.show();
		
		return true;
	}
	
	private MenuItem addPreferenceMenu(Menu menu) {
		
		final MenuItem item = menu.add(0, VIEW_OPTION_PREFERENCE, 9, R.string.option_preference);
		item.setIcon(R.drawable.ic_menu_preferences);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			public boolean onMenuItemClick(MenuItem item) {
				
				return onPreferenceMenuClicked();
			}
		});

		return item;
	}

	/**
	 * Settings return with REQUEST_CODE_SETTINGS, and a RESULT_OK makes onActivityResult reopen
	 * the book with the new config.
	 */
	private boolean onPreferenceMenuClicked() {
		
		Intent intent = new Intent();
		
		intent.setClass(this, ComicsSettings.class);

		try {
			startActivityForResult(intent, ComicViewerApplication.REQUEST_CODE_SETTINGS);
			overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return true;
	}

	private MenuItem addRatingMenu(Menu menu) {
		
		final MenuItem item = menu.add(0, VIEW_OPTION_RATING, 5, R.string.option_rating);
		item.setIcon(R.drawable.ic_menu_rating);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			public boolean onMenuItemClick(MenuItem item) {
				
				return onRatingMenuClicked();
			}
		});

		return item;
	}

	private MenuItem addOpenMenu(Menu menu) {
		
		final MenuItem item = menu.add(0, VIEW_OPTION_OPEN, 0, R.string.option_open);
		item.setIcon(R.drawable.ic_menu_open);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			public boolean onMenuItemClick(MenuItem item) {
				
				return onOpenMenuClicked();
			}
		});

		return item;
	}

	/**
	 * Starts the file list for a result. Returns false only when storage is unmounted, in which
	 * case a toast is shown instead.
	 */
	private boolean onOpenMenuClicked() {
		
		boolean result = false;
		boolean mounted = Utils.isMountedInternalStorage();
		
		if (mounted == false) {
			showToastMessage(TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);			
		}
		else {
			ComicConfig config = ComicViewerApplication.getConfigManager();
			
			// Save current folder.
			if (mZipFilepath != null) {
				config.mCurrentFolder = (mZipFilepath.substring(0, mZipFilepath.lastIndexOf("/")));
				
				// Store last file uri.
				config.mLastComicFilepath = mZipFilepath;
			}
			
			// Config is saved before the list activity starts.
			config.saveConfig();
			
			Intent intent = new Intent(this, ComicListActivity.class);
			
			intent.setAction(Intent.ACTION_GET_CONTENT);
			
			try {
				startActivityForResult(intent, ComicViewerApplication.REQUEST_CODE_LIST);
				overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			result = true;
		}
		
		return result;
	}

	private MenuItem addClearMenu(Menu menu) {
		
		final MenuItem item = menu.add(0, VIEW_OPTION_CLEAR, 8, R.string.option_clear);
		item.setIcon(R.drawable.ic_menu_clear);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			public boolean onMenuItemClick(MenuItem item) {
				
				return clearComicbook();
			}
		});

		return item;
	}
	
	/**
	 * Rating dialog with whole steps from 0 to 5. OK stores the value only in mResumeInfo; it
	 * reaches ComicsDB with the next updateResumeData.
	 */
	private boolean onRatingMenuClicked() {
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		ad.setTitle(R.string.option_edit_rating);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.rating_item, null) ;
		final RatingBar ratingbar  = (RatingBar)view.findViewById(R.id.rating_item);
		
		ratingbar.setStepSize(1);
		ratingbar.setMax(5);
		ratingbar.setRating(mResumeInfo.getRating());
		
		ad.setView(view) ;
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				mResumeInfo.setRating((int)ratingbar.getRating());
			}
		});
		
		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		ad.show();
		
		return true;
	}
	
	/*
	 * On Android, "onClick" receives all clicks on the individual views.
	 * Disambiguate between these and switch on the event type.
	 */
	public void onClick(View v) {
		
		// Clicks on disabled buttons are ignored.
		if (v.isEnabled() == true) {

			switch (v.getId()) {
			case R.id.bookmark_list_button:

				onBookmarkListClicked();
				break;

			case R.id.bookmark_button:

				onBookmarkClicked();
				break;
			}
		}
	}
	
	/*
	 * Toggle the bookmark of the currently-visible page of the comic.
	 */
	private void onBookmarkClicked() {

		// The toggle itself runs later on mHandler, after the click handler has returned.
		Utils.onVibrator(this, ComicViewerApplication.DEFAULT_VIBRATOR_DURATION, false);
		
		mHandler.post(new Runnable() {

			public void run() {
				
				if (mDB.hasBookmark(mCurrentPosition) == false) {
					Bitmap thumb = null;
					String thumbPath = null;

					// A thumbnail is only saved when storage is mounted.
					if (Utils.isMountedInternalStorage() == false) {
					}
					else {

						// Get a copy of the current bitmap so we can
						// build a thumbnail on the bookmark in the DB.
						Bitmap bitmap = mImageViewLayout.getImageBitmap(true);
						
						if (bitmap != null) {
							
							// Squeeze down to a thumbnail that fits into 160 pixels.
							// Wide images use only their left half.
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							
							if (width > height) {
								width = (int)(width / 2.0f);
							}

							float scaleWidth = (float) ComicViewerApplication.THUMBNAIL_WIDTH / width;
							float scaleHeight = (float) ComicViewerApplication.THUMBNAIL_HEIGHT / height;
							float scale = Math.min(scaleWidth, scaleHeight);
							
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							
							try {
								// createBitmap crops from the top-left corner, which keeps the
								// left half of wide pages. On failure thumb stays null and the
								// bookmark is stored without a thumbnail.
								thumb = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
							}
							catch (OutOfMemoryError ex) {
								Utils.doGarbageCollection();
								
								ex.printStackTrace();
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						
						if (thumb != null) {
							thumbPath = Utils.makeThumbnailFilepath(mZipFilepath, mCurrentPosition);

							if (thumbPath != null) {
								// The thumbnail is saved at quality 90; if saving fails, the
								// bookmark is stored without a path.
								if (Utils.saveBitmapToFile(thumbPath, thumb, 90) == false) {
									thumbPath = null;
								}
							}
						}
					}
					
					// The indicator only changes when the database write succeeds.
					if (mDB.setBookmark(mZipFilepath, mCurrentPosition, thumbPath) == true) {
						onShowBookmark();
					}
				}
				else {
					if (mDB.deleteBookmark(mZipFilepath, mCurrentPosition) == true) {
						onHideBookmark();
					}
				}
				
				updateBookmarkButtonsGUI();
				// Restarts the panel's hide timer after the interaction.
				scheduleDismissPageSeekbar();
			}
		});
	}
	
	/**
	 * Opens the bookmark list for this book. A chosen bookmark returns through onActivityResult
	 * with REQUEST_CODE_BOOKMARK and is opened by openIntent.
	 */
	private void onBookmarkListClicked() {
		
		Utils.onVibrator(this, ComicViewerApplication.DEFAULT_VIBRATOR_DURATION, false);
		
		mHandler.post(new Runnable() {

			public void run() {
				
				onHidePageSeekbar();
				
				// Bring up a new activity showing all the bookmarked pages.
				Intent intent = new Intent();

				intent.setClass(ComicViewActivity.this, ComicBookmarkActivity.class);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.putExtra(ComicViewActivity.EXTRA_COMICS_FILEPATH, mZipFilepath);

				try {
					startActivityForResult(intent, ComicViewerApplication.REQUEST_CODE_BOOKMARK);
					overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The button text shows whether the current page is bookmarked.
	 */
	private void updateBookmarkButtonsGUI() {
		
		if (mDB.hasBookmark(mCurrentPosition) == false) {
			mBookmarkText.setText(getResources().getString(R.string.bookmark_set));
		}
		else {
			mBookmarkText.setText(getResources().getString(R.string.bookmark_release));
		}
	}

	/**
	 * Haptic feedback from the layout; -1 selects the default duration, and nothing vibrates
	 * without a book.
	 */
	public void onVibrator(int duration) {
		
		if (mEmptyContent == false) {
			Utils.onVibrator(this, (duration == -1) ? ComicViewerApplication.DEFAULT_VIBRATOR_DURATION : duration, false);
		}
	}
	
	/**
	  * Zoom changes need no handling here.
	  */
	public void onZoomChanged(float scale) {
	}

	/**
	  * The image in the ImageViewLayout corresponding to index 0 has changed as
	  * a result of the scroll gesture. Perform any needed work to keep the
	  * GUI current.
	  * 
	  */
	public void onChangedPage() {
		
		ComicConfig config = ComicViewerApplication.getConfigManager();
		
		if (config.mShowPage == true) {
			showToastMessage(TOAST_MESSAGE_SHOW_PAGE, Toast.LENGTH_SHORT);
		}
		
		setPageInfo();
	}

	/**
	  * User has done a fling gesture on a view. Move to the previous or next
	  * page, wrapping around at either end of the book.
	  * 
	  */
	public void onFlingDone(ImageViewTouchBase.Direction dir) {
		// Example with 10 pages: LEFT from 0 wraps to 9, and RIGHT from 9 wraps to 0. A cached
		// bitmap is shown at once, and gettingImage loads the rest.
		int position = mCurrentPosition;

		
		if (dir == ImageViewTouchBase.Direction.CENTER) {
			return;
		}
		else if (dir == ImageViewTouchBase.Direction.LEFT) {
			--position;
			
			if (position < 0) {
				position = mAllImages.getCount() - 1;
			}
		}
		else if (dir == ImageViewTouchBase.Direction.RIGHT) {
			++position;
			
			if (position == mAllImages.getCount()) {
				position = 0;
			}
		}
		
		// mCurrentPosition must be updated before loading starts, otherwise imageLoaded would
		// discard the new page's bitmaps as stale.
		mCurrentPosition = position;
		gettingImage(position);
		
		Bitmap b = mCache.getBitmap(position);
		
		if (b != null) {
			mImageViewLayout.setImageBitmapResetBase(ImageViewTouchBase.Direction.CENTER, b, position, 0, true);
		}
	}

	/**
	 * Show seekbar panel.
	 */
	public void onLongPress(MotionEvent e) {
		
		if (mIsShownControls == false) {
			showPageSeekbar();
		}
	}
	
	/**
	 * Hook called when the primary ImageViewLayout receives an image
	 * from the ImageCache object. If the image is bookmarked, show
	 * an icon to the user so they know.
	 * 
	 */
	public void onImageLoadCompleted(int position) {
		
		// Uses the bookmark list last loaded by getBookmarkList for this book.
		if (mDB.hasBookmark(position) == true) {
			onShowBookmark();
		}
		else {
			onHideBookmark();
		}
	}

	/**
	 * Hook called when a primary image is single tapped. Without content the
	 * file list is opened; with unmounted storage a toast is shown.
	 * 
	 */
	public void onSingleTapUp(MotionEvent e) {

		if (e.getAction() == MotionEvent.ACTION_UP) {
			
			if (mEmptyContent) {
				onOpenMenuClicked();
			}
			else if (Utils.isMountedInternalStorage() == false) {
				showToastMessage(TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);						
			}
		}
	}

	/**
	 * Hook called when a single tap is confirmed. A tap on the center
	 * toggles the title bar.
	 * 
	 */
	public void onSingleTapConfirmed(MotionEvent e, ImageViewTouchBase.Direction direction) {

		if (direction == ImageViewTouchBase.Direction.CENTER) {

			if (isShownTitlebar() == false) {
				onShowTitlebar();
			}
			else {
				onHideTitlebar();
			}
		}
	}

	/**
	 * Hook called when a primary image is double tapped. Show the
	 * seekbar panel.
	 * 
	 */
	public void onDoubleTap(MotionEvent e) {
		
		if (mIsShownControls == false) {
			showPageSeekbar();
		}
	}

	/**
	 * Toggles the panel; this needs a book and mounted storage.
	 */
	private void showPageSeekbar() {
		
		if (mEmptyContent == false) {
			
			if (Utils.isMountedInternalStorage() == false) {
				showToastMessage(TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);
			}
			else if (mIsShownControls == false) {
				onShowPageSeekbar();
			}
			else {
				onHidePageSeekbar();
			}
		}
	}
	
	/**
	 * Asked by the layout for the page in direction dir. Returns true when a cached bitmap was
	 * handed over, or when the page is corrupted and a toast was posted. Returns false when the
	 * bitmap is not cached yet, storage is unmounted, or the move would leave the book, in which
	 * case a neighbouring book may be offered.
	 */
	public boolean requestImageLoad(ImageViewTouchBase.Direction dir) {
		boolean result = false;
		
		if (mEmptyContent == false) {
			
			if (Utils.isMountedInternalStorage() == false) {
				showToastMessage(TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);
			}
			else if (dir == ImageViewTouchBase.Direction.LEFT) {
				int position = mCurrentPosition - 1;

				// Before the first page, the previous entry in the browse list is offered, but
				// only if it is an archive or an image folder.
				if (position < 0) {
					
					DataInfoManager manager = ComicViewerApplication.getFileManager();
					FileDataInfo fileDataInfo = (FileDataInfo)manager.getPrevBrowseFileDataInfo(mZipFilepath);
					
					boolean valid = true;
					
					if (fileDataInfo == null) {
						valid = false;
					}
					else {
						int fileType = fileDataInfo.getType();
						
						if (fileType == IDataInfo.TYPE_COMICS || fileType == IDataInfo.TYPE_IMAGES) {
						}
						else {
							valid = false;
						}
					}

					if (valid == false) {
						showToastMessage(TOAST_MESSAGE_FIRST_PAGE, Toast.LENGTH_SHORT);						
					}
					else {
						// Pending opens are dropped so that only the latest confirmation can run.
						mHandler.removeCallbacks(mPrevOpenRunnable);
						mHandler.removeCallbacks(mNextOpenRunnable);
						
						mHandler.post(new Runnable() {

							@Override
							public void run() {

								// Checked inside the posted runnable, so repeated swipes at a book
								// edge show a single dialog.
								if (mConfirmDialog == null) {
									String title = getString(android.R.string.ok);
									String message = getString(R.string.message_confirm_open_prev_book);
									
									mConfirmDialog = Utils.confirmMessageBox(ComicViewActivity.this, title, message, mPrevOpenRunnable, mDismissRunnable);
								}
							}
						});
					}
				}
				else {
					// Only a cached neighbour is handed over; an uncached page leaves result false
					// unless the library marks it as corrupted.
					Bitmap b = mCache.getBitmap(position);
					
					if (b == null) {
						
						if (mFileLibrary.isCorrupted(position) == true) {
							mHandler.post(new Runnable() {
								public void run() {
									showToastMessage(TOAST_MESSAGE_CORRUPTED_IMAGE, Toast.LENGTH_SHORT);
								}
							});
							
							result = true;
						}
					}
					else {
						mImageViewLayout.setImageBitmapResetBase(dir, b, position, 0, true);
						result = true;
					}
				}
			}
			else if (dir == ImageViewTouchBase.Direction.RIGHT) {
				int position = mCurrentPosition + 1;

				// Past the last page, for example position 10 in a 10-page book, the next book in
				// the browse list is offered instead.
				if (position == mAllImages.getCount()) {
					DataInfoManager manager = ComicViewerApplication.getFileManager();
					FileDataInfo fileDataInfo = (FileDataInfo)manager.getNextBrowseFileDataInfo(mZipFilepath);
					
					boolean valid = true;
					
					if (fileDataInfo == null) {
						valid = false;
					}
					else {
						int fileType = fileDataInfo.getType();
						
						if (fileType == IDataInfo.TYPE_COMICS || fileType == IDataInfo.TYPE_IMAGES) {
						}
						else {
							valid = false;
						}
					}

					if (valid == false) {
						showToastMessage(TOAST_MESSAGE_LAST_PAGE, Toast.LENGTH_SHORT);						
					}
					else {
						mHandler.removeCallbacks(mPrevOpenRunnable);
						mHandler.removeCallbacks(mNextOpenRunnable);
						
						mHandler.post(new Runnable() {

							@Override
							public void run() {

								if (mConfirmDialog == null) {
									String title = getString(android.R.string.ok);
									String message = getString(R.string.message_confirm_open_next_book);
									
									mConfirmDialog = Utils.confirmMessageBox(ComicViewActivity.this, title, message, mNextOpenRunnable, mDismissRunnable);
								}
							}
						});
					}
				}
				else {
					Bitmap b = mCache.getBitmap(position);
					
					if (b == null) {
						
						if (mFileLibrary.isCorrupted(position) == true) {
							mHandler.post(new Runnable() {
								public void run() {
									showToastMessage(TOAST_MESSAGE_CORRUPTED_IMAGE, Toast.LENGTH_SHORT);
								}
							});
							
							result = true;
						}
					}
					else {
						mImageViewLayout.setImageBitmapResetBase(dir, b, position, 0, true);
						result = true;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Progress callback from FileLibrary. OPEN_READY shows the wait dialog and closes the old
	 * image list. DONE with ZIP_OK builds the new list, restores the position and shows the page,
	 * while ZIP_FAIL or an archive with no images shows a toast and opens the file list.
	 */
	public void onStateChanged(int state, int progress) {
		
		// OPEN_READY starts opening, GET_INFO reports a position for image folders, DONE ends the
		// open.
		switch (state) {
		case FileLibrary.ZIP_STATE_GET_INFO:
			
			if (mFileType == IDataInfo.TYPE_IMAGES) {
				
				// For image folders, GET_INFO carries the current position; -1 means no position.
				if (progress != -1) {
					mCurrentPosition = progress;
				}
			}
			
			break;

		case FileLibrary.ZIP_STATE_OPEN_READY:
			// Show a wait dialog while the book is being opened.
			View dialogView = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
			
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			
			ad.setTitle(mZipTitle);
			ad.setView(dialogView);
			ad.setCancelable(false);
			
			TextView wait = (TextView)dialogView.findViewById(R.id.loading_wait_text);
			
			wait.setText(R.string.wait);
			
			mWaitDialog = ad.create();
			mWaitDialog.show();
			mWaitDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					
					if (mWaitDialog != null) {
						mWaitDialog = null;
					}
				}
			});
			
			mAllImages.close();
			
			break;

		case FileLibrary.ZIP_STATE_DONE:
			
			boolean corrupted = false;
			int toastmessage = TOAST_MESSAGE_NULL;
			
			// ZIP_OK marks a successful open and ZIP_FAIL a corrupted file. Any other value only
			// dismisses the wait dialog.
			if (progress == FileLibrary.ZIP_OK) {
				ComicConfig config = ComicViewerApplication.getConfigManager();
				config.mLastComicFilepath = mZipFilepath;
				
				if (mFileType == IDataInfo.TYPE_COMICS) {
					// Archive entries are mapped to files in the extraction folder; an archive
					// with no usable images is treated as invalid.
					mAllImages.makeImageList(mFileLibrary.getEntryList(), mFileLibrary.getExtractFolder());

					if (mAllImages.getCount() == 0) {
						corrupted = true;
						toastmessage = TOAST_MESSAGE_INVALID_COMICS_FILE;
					}
					
					if (corrupted == false) {
						// The resume data fills mResumeInfo, and an intent page overrides it. An
						// out-of-range position, for example 12 saved for a book that now has 10
						// pages, falls back to 0.
						mDB.getResumeData(mZipFilepath, mResumeInfo);
						
						if (mIntentPosition != -1) {
							mResumeInfo.setPosition(mIntentPosition);
						}
						
						mDB.getBookmarkList(mZipFilepath);
						
						mCurrentPosition = mResumeInfo.getPosition();
						if (mCurrentPosition >= mFileLibrary.getItemCount() ||
								mCurrentPosition < 0) {
							mCurrentPosition = 0;
						}
	
						// From here on, updateResumeData may write this book's record.
						mResumeInfo.setValid(true);
						
						setImage(mCurrentPosition, mResumeInfo.getPositionIndex());
						
						onShowTitlebar();
					}
				}
				else if (mFileType == IDataInfo.TYPE_IMAGES) {
					
					// For image folders the start index comes from the library and an intent page
					// overrides it; no resume record is read.
					mCurrentPosition = mFileLibrary.getStartImageIndex();

					mAllImages.makeImageList(mFileLibrary.getImageList());
					
					if (mIntentPosition != -1) {
						mCurrentPosition = mIntentPosition;
					}
					
					mDB.getBookmarkList(mZipFilepath);

					if (mCurrentPosition >= mFileLibrary.getItemCount() ||
							mCurrentPosition < 0) {
						mCurrentPosition = 0;
					}

					mResumeInfo.setValid(true);

					setImage(mCurrentPosition, mResumeInfo.getPositionIndex());

					onShowTitlebar();
				}
			}
			else if (progress == FileLibrary.ZIP_FAIL) {
				corrupted = true;
				toastmessage = TOAST_MESSAGE_CORRUPTED_FILE;
			}
			
			// The wait dialog is dismissed for every DONE outcome.
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
			}

			if (corrupted == true) {
				showToastMessage(toastmessage, Toast.LENGTH_SHORT);
				
				onOpenMenuClicked();
			}
			
			break;
		}
	}

	/**
	 * Example: page 3 of 20 sets max 19 and progress 2, with labels 3 and 20. A visible panel is
	 * shown again to restart its hide timer.
	 */
	private void setPagePosition() {

		int total = mFileLibrary.getItemCount();
		int current = mCurrentPosition + 1;
		
		// The seekbar progress is the zero-based page position.
		mSeekBar.setMax(total - 1);
		mSeekBar.setProgress(current - 1);
		
		mSeekBarCurrentPageText.setText(String.valueOf(current));
		mSeekBarTotalPageText.setText(String.valueOf(total));
		
		if (mSeekbarPanel.getVisibility() == View.VISIBLE) {
			onShowPageSeekbar();
		}
	}
	
	/**
	 * The label reads 3 / 20, or 3 (2) / 20 when the page is divided and its second part shows; a
	 * divide index of -1 means the page is not divided.
	 */
	private void setPageInfo() {

		int currentPage = mCurrentPosition + 1;
		int currentPageIndex = -1;
		int totalPage = mFileLibrary.getItemCount();
		
		mPageText.setVisibility(View.VISIBLE);
		
		if (mImageViewLayout.isDividePage() == true) {
			currentPageIndex = mImageViewLayout.getDividePageIndex();
		}
		
		if (currentPageIndex == -1) {
			mPageText.setText(String.format("%d / %d", currentPage, totalPage));
		}
		else {
			mPageText.setText(String.format("%d (%d) / %d", currentPage, currentPageIndex + 1, totalPage));
		}
	}
	
	/**
	 * Starts loading page pos with a callback whose imageLoaded shows the centre bitmap at divide
	 * index 0. Unlike the callback in setImage, it neither shows the page toast nor keeps a divide
	 * index.
	 */
	private void gettingImage(final int pos) {

		ImageGetterCallback cb = new ImageGetterCallback() {

			/**
			 * Run code on UI thread after ending image loader.
			 */
			public void completed() {
				// Once all image download and prep work is finished,
				// drop the loading icon.

				mLoadingBar.setVisibility(View.GONE);
			}

			/**
			 * Apply the grayscale, brightness and contrast settings to the bitmap.
			 *
			 */
			public Bitmap convertBitmap(Bitmap bitmap) {
				// Conversion is needed when grayscale is on, brightness is not 45 or contrast is
				// not 180; otherwise the bitmap is returned untouched.
				boolean needconvert = false;
				boolean needmatrix = false;
				
				ComicConfig config = ComicViewerApplication.getConfigManager();
				
				if (config.mGrayscale == true) {
					needconvert = true;
					needmatrix = true;					
				}
				else if (config.mBrightness != 45) {
					needconvert = true;
					needmatrix = true;					
				}
				else if (config.mContrast != 180) {
					needconvert = true;
					needmatrix = true;					
				}
				
				if (needconvert == true) {
					// The converted copy uses RGB_565, which has no alpha channel.
					Bitmap.Config configColor = Bitmap.Config.RGB_565;
					
					if (needmatrix == true) {
						Bitmap transBitmap;
						
						try {
							transBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), configColor);
						}
						catch (OutOfMemoryError ex) {
							Utils.doGarbageCollection();
							
							ex.printStackTrace();
							
							return bitmap;
						}
						catch (Exception ex) {
							ex.printStackTrace();
							
							return bitmap;
						}

						Canvas canvas = new Canvas(transBitmap);
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						// Effects are concatenated in the order grayscale, brightness, contrast.
						// Brightness is mBrightness / MAX_BRIGHTNESS, and contrast is (mContrast -
						// 180) / MAX_CONTRAST, so a contrast of 200 gives 20 / MAX_CONTRAST.
						ColorMatrix matrix = new ColorMatrix();
						
						if (config.mGrayscale == true) {
							ColorMatrix matrixGray = new ColorMatrix(); 
							matrixGray.setSaturation(0);

							matrix.setConcat(matrix, matrixGray);
						}
						
						if (config.mBrightness != 45) {
							ColorMatrix matrixEffect = new ColorMatrix(); 
							
							float brightness = (float) config.mBrightness / ComicConfig.MAX_BRIGHTNESS;
							Utils.setBrightness(matrixEffect, brightness);
							
							matrix.setConcat(matrix, matrixEffect);
						}
						
						if (config.mContrast != 180) {
							ColorMatrix matrixEffect = new ColorMatrix(); 
							
							float contrast = (float)(config.mContrast - 180) / ComicConfig.MAX_CONTRAST;
							Utils.setContrast(matrixEffect, contrast);
							
							matrix.setConcat(matrix, matrixEffect);
						}
						
						paint.setColorFilter(new ColorMatrixColorFilter(matrix));
						
						canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
						// The source is recycled and replaced, so callers must use only the
						// returned bitmap.
						bitmap.recycle();
						bitmap = transBitmap;
					}
				}

				return bitmap;
			}

			// Only index is used: the library extracts that entry, and a null result posts a
			// corrupted-image toast and returns false.
			public boolean extractImage(int pos, int offset, int index) {

				boolean result = true;
				
				if (mFileLibrary.extractItemByIndex(index, null) == null) {
					mHandler.post(new Runnable() {
						public void run() {
							showToastMessage(TOAST_MESSAGE_CORRUPTED_IMAGE, Toast.LENGTH_SHORT);
						}
					});
					
					result = false;
				}
				
				return result;
			}

			/**
			 * A thumbnail is wanted when the cache has no bitmap for this index.
			 *
			 * @param pos is current position.
			 * @param offset is view offset.
			 * @param index is index.
			 * @return 'true' if thumbnail is wanted otherwise 'false'.
			 */
			public boolean wantsThumbnail(int pos, int offset, int index) {
				
				return !mCache.hasBitmap(index);
			}

			public boolean wantsFullImage(int pos, int offset, int index) {

				// Really only need the full image if it's the center.
				// The adjacent frames are going to get thumbnails.
				return offset == 0;
			}

			public int[] loadOrder() {
				return sOrderAdjacents;
			}

			public void imageLoaded(int pos, int offset, int index, Bitmap bitmap, boolean isThumb) {
				
				// pos is the position the load was started for; if the reader has moved on, the
				// bitmap is recycled instead of cached.
				if (pos != mCurrentPosition) {
					// The position has changed.  Toss the incoming bitmap.
					bitmap.recycle();
				}
				else {

					if (isThumb) {
						// Only thumbnails go into the cache; a full-size centre image is only
						// handed to the layout.
						mCache.put(index, offset, mAllImages.getCount(), bitmap);
					}

					if (offset == 0) {
						// Offset 0 is the centre page; the neighbours at +1 and -1 are only
						// cached.
						mImageViewLayout.setImageBitmapResetBase(ImageViewTouchBase.Direction.CENTER, bitmap, index, 0, isThumb);
					}
				}
			}
		};

		// Show the loading indicator while the image is being fetched.
		if (mGetter != null) {
			// completed() hides the bar again.
			mLoadingBar.setVisibility(View.VISIBLE);

			// We hand this work off to another thread, then return
			// back to the caller so the UI can stay responsive.
			mGetter.setPosition(pos, cb, mAllImages, mHandler);
		}
		
		// Update the page identifiers and other GUI.
		setPageInfo();
		setPagePosition();
	}

	/**
	 * The button listener never consumes an event, and the root listener returns true, so touches
	 * that reach the root view stop there.
	 */
	private void setupOnTouchListeners(View rootView) {
		
		final View.OnTouchListener buttonListener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				
				return false;
			}
		};

		View.OnTouchListener rootListener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				
				// Pass each event on to the button listener.
				buttonListener.onTouch(v, event);
				
				// Return true to consume the event.
				return true;
			}
		};

		// Install the listener on the top level view.
		rootView.setOnTouchListener(rootListener);
	}
	
	/*
	 * Show a Dialog with a seekbar and an edit box for setting the page number.
	 */
	private boolean onMovePageClicked() {
		
		// Dialog with the title, the first and last page, an edit box and its own seekbar. The
		// seekbar writes into the box, and Go reads only the box.
		View dialogView = LayoutInflater.from(this).inflate(R.layout.page_controls, null);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		ad.setTitle(R.string.move_page);
		ad.setView(dialogView);

		mGotoPosition = mCurrentPosition;
		int currentPage = mCurrentPosition;
		int lastPage = mFileLibrary.getItemCount();

		// Set up the titles for first and last page
		TextView pageTitle = (TextView)dialogView.findViewById(R.id.page_title);
		pageTitle.setText(mZipTitle);

		TextView firstPageText = (TextView)dialogView.findViewById(R.id.first_page_text);
		firstPageText.setText("1");

		TextView lastPageText = (TextView)dialogView.findViewById(R.id.last_page_text);
		lastPageText.setText(String.format("%d", lastPage));

		// Now show the current page number in the edit control
		final EditText edit = (EditText)dialogView.findViewById(R.id.page_edit);
		// The box shows one-based numbers, so position 4 shows 5.
		edit.setText(String.format("%d", currentPage + 1));

		// Finally, reset the seekbar progress indicator.
		SeekBar pagebar = (SeekBar)dialogView.findViewById(R.id.page_progress);

		pagebar.setMax(lastPage - 1);
		pagebar.setProgress(currentPage);
		
		pagebar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				if (fromUser == true) {
					// Align the text edit box with the scroll position.
					edit.setText(String.format("%d", progress + 1));
					mGotoPosition = progress;
				}
			}
		});

		ad.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// Take the page number from the edit box;
				// gotoPage keeps it within the book.
				try {
					// Text 5 becomes position 4; non-numeric text is logged and ignored.
					mGotoPosition = Integer.parseInt(edit.getText().toString()) - 1;
					
					gotoPage(mGotoPosition);
				}
				catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
		});

		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		
		ad.show();
		
		return true;
	}
	
	/**
	 * Clamps the page to the book, for example -3 becomes 0 and 25 in a 20-page book becomes 19,
	 * then shows it from divide index 0.
	 */
	private void gotoPage(int page) {
		
		int lastPage = mFileLibrary.getItemCount();
		
		if (page < 0) {
			page = 0;
		}
		else if (page >= lastPage) {
			page = lastPage - 1;
		}
		
		setImage(page, 0);
	}
	
	/**
	 * Saves the shown bitmap as captured.jpg in the thumbnail folder and offers it with
	 * ACTION_ATTACH_DATA through a content URI built from FileSystem.CONTENT_URI plus the path.
	 * Returns true once the file is saved, even if the chooser could not start.
	 */
	private boolean onSetAsClicked() {
		boolean done = false;
		
		Bitmap bitmap = mImageViewLayout.getImageBitmap(false);

		if (bitmap != null) {
			String filepath = String.format("%s/captured.jpg", Utils.THUMBNAIL_FOLDER);
			
			if (Utils.saveBitmapToFile(filepath, bitmap) == true) {

				try {
					StringBuilder builder = new StringBuilder(FileSystem.CONTENT_URI.toString());
						
					builder.append(filepath);
						
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						
					intent.setDataAndType(Uri.parse(builder.toString()), "image/jpeg");
					intent.putExtra("from", this.getPackageName());
						
					intent.putExtra("title", mZipTitle);
					startActivity(Intent.createChooser(intent, getText(R.string.set_as)));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				done = true;			
			}
		}
		
		return done;
	}	
	
	/**
	 * Uses the same capture file and shares it as a file URI with ACTION_SEND. Returns true once
	 * the file is saved.
	 */
	private boolean onShareClicked() {
		boolean done = false;
		
		Bitmap bitmap = mImageViewLayout.getImageBitmap(false);

		if (bitmap != null) {
			String filepath = String.format("%s/captured.jpg", Utils.THUMBNAIL_FOLDER);
			
			if (Utils.saveBitmapToFile(filepath, bitmap) == true) {

				try {
					Intent intent = new Intent();
					
					intent.setType("image/jpeg");
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));

					startActivity(Intent.createChooser(intent, getText(R.string.share)));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				
				done = true;
			}
		}
		
		return done;
	}

	private ImageGetter mGetter;
	/**
	 * Created lazily by openComicbook and torn down in onDestroy.
	 */
	private void makeGetter() {
		
		mGetter = new ImageGetter(getContentResolver());
	}

	/**
	 * Shows page position: a cached bitmap is displayed at once, then ImageGetter loads the centre
	 * image and its neighbours. position_index selects which part of a divided page to show and is
	 * passed on for the centre image.
	 */
	public void setImage(int position, int position_index) {
		
		// Set before loading starts so that imageLoaded accepts the results for this position.
		mCurrentPosition = position;

		Bitmap b = mCache.getBitmap(position);
		
		if (b != null) {
			mImageViewLayout.setImageBitmapResetBase(ImageViewTouchBase.Direction.CENTER, b, position, position_index, true);
		}

		ImageGetterCallback cb = new ImageGetterCallback() {

			public void completed() {
				// Once all image download and prep work is finished,
				// drop the loading icon.
				mLoadingBar.setVisibility(View.GONE);
			}

			// Same conversion as in the callback of gettingImage.
			public Bitmap convertBitmap(Bitmap bitmap) {
				boolean needconvert = false;
				boolean needmatrix = false;
				
				ComicConfig config = ComicViewerApplication.getConfigManager();
				
				if (config.mGrayscale == true) {
					needconvert = true;
					needmatrix = true;					
				}
				else if (config.mBrightness != 45) {
					needconvert = true;
					needmatrix = true;					
				}
				else if (config.mContrast != 180) {
					needconvert = true;
					needmatrix = true;					
				}
				
				if (needconvert == true) {
					Bitmap.Config configColor = Bitmap.Config.RGB_565;
					
					if (needmatrix == true) {
						Bitmap transBitmap;
						
						try {
							transBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), configColor);
						}
						catch (OutOfMemoryError ex) {
							Utils.doGarbageCollection();
							
							ex.printStackTrace();
							
							return bitmap;
						}
						catch (Exception ex) {
							ex.printStackTrace();
							
							return bitmap;
						}

						Canvas canvas = new Canvas(transBitmap);
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						ColorMatrix matrix = new ColorMatrix();
						
						if (config.mGrayscale == true) {
							ColorMatrix matrixGray = new ColorMatrix(); 
							matrixGray.setSaturation(0);

							matrix.setConcat(matrix, matrixGray);
						}
						
						if (config.mBrightness != 45) {
							ColorMatrix matrixEffect = new ColorMatrix(); 
							
							float brightness = (float) config.mBrightness / ComicConfig.MAX_BRIGHTNESS;
							Utils.setBrightness(matrixEffect, brightness);
							
							matrix.setConcat(matrix, matrixEffect);
						}
						
						if (config.mContrast != 180) {
							ColorMatrix matrixEffect = new ColorMatrix(); 
							
							float contrast = (float)(config.mContrast - 180) / ComicConfig.MAX_CONTRAST;
							Utils.setContrast(matrixEffect, contrast);
							
							matrix.setConcat(matrix, matrixEffect);
						}
						
						paint.setColorFilter(new ColorMatrixColorFilter(matrix));
						
						canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
						bitmap.recycle();
						bitmap = transBitmap;
					}
				}

				return bitmap;
			}

			// Same extraction check as in the callback of gettingImage.
			public boolean extractImage(int pos, int offset, int index) {

				boolean result = true;
				
				if (mFileLibrary.extractItemByIndex(index, null) == null) {
					mHandler.post(new Runnable() {
						public void run() {
							showToastMessage(TOAST_MESSAGE_CORRUPTED_IMAGE, Toast.LENGTH_SHORT);
						}
					});
	
					result = false;
				} 
				
				return result;
			}

			public boolean wantsThumbnail(int pos, int offset, int index) {
				
				return !mCache.hasBitmap(index);
			}

			public boolean wantsFullImage(int pos, int offset, int index) {

				return offset == 0;
			}

			public int[] loadOrder() {
				return sOrderAdjacents;
			}

			public void imageLoaded(int pos, int offset, int index, Bitmap bitmap, boolean isThumb) {
				
				if (pos != mCurrentPosition) {
					// The position has changed.  Toss the incoming bitmap.
					bitmap.recycle();
				}
				else {

					if (isThumb) {
						mCache.put(index, offset, mAllImages.getCount(), bitmap);
					}

					if (offset == 0) {
						mImageViewLayout.setImageBitmapResetBase(ImageViewTouchBase.Direction.CENTER, bitmap, index, position_index, isThumb);
						
						// The toast and the label update only when the full image arrives, not for
						// the thumbnail.
						if (isThumb == false) {
							ComicConfig config = ComicViewerApplication.getConfigManager();
							
							if (config.mShowPage == true) {
								showToastMessage(TOAST_MESSAGE_SHOW_PAGE, Toast.LENGTH_SHORT);
							}
							
							setPageInfo();
						}
					}
				}
			}
		};

		// Without a getter, only the cached bitmap, if any, is shown.
		if (mGetter != null) {
			mLoadingBar.setVisibility(View.VISIBLE);

			mGetter.setPosition(position, cb, mAllImages, mHandler);
		}
		
		setPageInfo();
		setPagePosition();
	}
	
	/**
	 * Writes the position, divide index, page count, thumbnail, reading direction and rating to
	 * ComicsDB and copies them into the browse-list entry. Does nothing while storage is unmounted
	 * or before a book has opened successfully.
	 */
	private void updateResumeData() {
		
		if (Utils.isMountedInternalStorage() == false) {
		}
		else if (mResumeInfo.isValid() == true) {
			Bitmap bitmap = mImageViewLayout.getImageBitmap(true);		
			Bitmap thumb = null;
			
			if (bitmap != null) {					
				
				// Squeeze down to a thumbnail that fits into 160 pixels.
				// Wide images use only their left half.
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				
				if (width > height) {
					width = (int)(width / 2.0f);
				}

				float scaleWidth = (float) ComicViewerApplication.THUMBNAIL_WIDTH / width;
				float scaleHeight = (float) ComicViewerApplication.THUMBNAIL_HEIGHT / height;
				float scale = Math.min(scaleWidth, scaleHeight);
				
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				
				try {
					thumb = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				}
				catch (OutOfMemoryError ex) {
					Utils.doGarbageCollection();
					
					ex.printStackTrace();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
				
			ComicConfig config = ComicViewerApplication.getConfigManager();
			
			int position = mCurrentPosition;
			int current_page = mCurrentPosition;
			int total_page = mAllImages.getCount();
			
			// On the last page the stored position becomes 0, so a finished 10-page book is stored
			// at 0. The exception is when divided pages are on and a part other than index 1
			// shows.
			if (current_page + 1 >= total_page) {
				int currentPageIndex = 1;
				
				if (mImageViewLayout.isDividePage() == true) {
					currentPageIndex = mImageViewLayout.getDividePageIndex();
				}
				
				if (currentPageIndex == 1) {
					position = 0;
				}
			}
			
			mResumeInfo.setPosition(position);
			// The divide index is read from the layout even when page dividing is off.
			mResumeInfo.setPositionIndex(mImageViewLayout.getDividePageIndex());
			mResumeInfo.setPage(mFileLibrary.getItemCount());
			mResumeInfo.setBitmap(thumb);
			mResumeInfo.setDirection(config.mReadDirection);
			
			mDB.updateResumeData(mZipFilepath, mResumeInfo);
			
			// Update data info for history list.
			DataInfoManager manager = ComicViewerApplication.getFileManager();			
			FileDataInfo fileDataInfo = (FileDataInfo)manager.getBrowseFileDataInfo(mZipFilepath);

			if (fileDataInfo != null) {
				fileDataInfo.setPosition(mResumeInfo.getPosition());
				fileDataInfo.setPage(mResumeInfo.getPage());
				fileDataInfo.setRating(mResumeInfo.getRating());
			}
		}
	}
	
	/*
	 * Change the fit style and reload the current image
	 * to apply the change.
	 */
	private void onChangedFitStyle(int style) {

		// Config changes only when the value differs, and the page is reloaded with its current
		// divide index; config is saved on the next pause.
		ComicConfig config = ComicViewerApplication.getConfigManager();

		if (config.mFitStyle != style) {
			config.mFitStyle = style;
			mImageViewLayout.setFitStyle(ComicConfig.FitStyle.lookup(config.mFitStyle));

			setImage(mCurrentPosition, mImageViewLayout.getDividePageIndex());
		}
	}

	private void onChangeReadDirection(int direction) {

		ComicConfig config = ComicViewerApplication.getConfigManager();

		if (config.mReadDirection != direction) {
			config.mReadDirection = direction;
			mImageViewLayout.setReadDirection(ComicConfig.ReadDirection.lookup(config.mReadDirection));

			setImage(mCurrentPosition, mImageViewLayout.getDividePageIndex());
		}
	}
	
	/**
	 * The new mode is applied at once, with the same mapping as in onStart.
	 */
	private void onChangeRotation(int rotation) {

		ComicConfig config = ComicViewerApplication.getConfigManager();

		if (config.mScreenRotation != rotation) {
			config.mScreenRotation = rotation;

			switch (rotation) {
			case 0: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); break;
			case 1: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
			case 2: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
			}
		}
	}

	/**
	 * Builds the text for a message code and shows it on the shared toast; codes that produce no
	 * text show nothing.
	 */
	public void showToastMessage(int state, int duration) {
		Resources res = getResources();
		String message = "";
		
		switch (state) {
		case TOAST_MESSAGE_FIRST_PAGE:
			message = res.getString(R.string.toast_first_page);
			break;
			
		case TOAST_MESSAGE_LAST_PAGE:
			message = res.getString(R.string.toast_last_page);
			break;
			
		case TOAST_MESSAGE_OUT_OF_RANGE:
			message = res.getString(R.string.toast_out_of_page);
			break;
			
		case TOAST_MESSAGE_SHOW_PAGE:
			int pageIndex = -1;

			if (mImageViewLayout.isDividePage() == true) {
				pageIndex = mImageViewLayout.getDividePageIndex();
			}

			if (pageIndex == -1) {
				// mPageFormat gets the one-based page, and mPageDivideFormat also gets the
				// one-based part, for example page 3, part 2.
				message = String.format(mPageFormat, mCurrentPosition + 1);
			}
			else {
				message = String.format(mPageDivideFormat, mCurrentPosition + 1, pageIndex + 1);
			}
			break;
			
		case TOAST_MESSAGE_CORRUPTED_FILE:
			message = res.getString(R.string.toast_corrupted_comics_file);
			break;
			
		case TOAST_MESSAGE_CORRUPTED_IMAGE:
			message = res.getString(R.string.toast_corrupted_comics_image);
			break;
			
		case TOAST_MESSAGE_INVALID_COMICS_FILE:
			message = res.getString(R.string.toast_invalid_comics_file);
			break;
			
		case TOAST_MESSAGE_UNMOUNTED:
			message = res.getString(R.string.toast_unmounted_storage);
			break;
			
		case TOAST_MESSAGE_FILE_NOT_FOUND:
			
			break;
			
		case TOAST_MESSAGE_NULL:
		default:
			break;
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
	
	/**
	 * Removing the pending hide first keeps only one queued, so each call restarts the delay.
	 */
	private void scheduleDismissPageSeekbar() {
		
		mHandler.removeCallbacks(mDismissPageSeekbarRunner);
		mHandler.postDelayed(mDismissPageSeekbarRunner, SHOW_HIDE_CONTROLS_INTERVAL);
	}
	
	private void onShowPageSeekbar() {
	
		// Before the panel is attached to a window it has no token, so the call is retried through
		// mHandler's getter callbacks, which onStop clears.
		if (mSeekbarPanel.getWindowToken() == null) {
			mHandler.postGetterCallback(new Runnable() {
				public void run() {
					
					onShowPageSeekbar();
				}
			});
		}
		else {
			// The title bar is hidden while the panel shows, so the two never appear together.
			onHideTitlebar();
			
			if (mSeekbarPanel.getVisibility() != View.VISIBLE) {
				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				
				animation.setDuration(PANEL_ANIMATION_INTERVAL);
				mSeekbarPanel.startAnimation(animation);
				mSeekbarPanel.setVisibility(View.VISIBLE);
			}

			mIsShownControls = true;

			updateBookmarkButtonsGUI();
			scheduleDismissPageSeekbar();
		}
	}

	private void onHidePageSeekbar() {
		
		if (mSeekbarPanel.getVisibility() == View.VISIBLE) {
			Animation animation = new AlphaAnimation(1.0f, 0.0f);

			animation.setDuration(PANEL_ANIMATION_INTERVAL);
			mSeekbarPanel.startAnimation(animation);
			mSeekbarPanel.setVisibility(View.INVISIBLE);
		}

		mIsShownControls = false;
	}

	private void scheduleDismissTitlebar() {

		// Same restart pattern as for the panel, applied to the title bar.
		mHandler.removeCallbacks(mDismissControlbarsRunner);
		mHandler.postDelayed(mDismissControlbarsRunner, SHOW_HIDE_TITLEBARS_INTERVAL);
	}

	public boolean isShownTitlebar() {
		
		// Both the title panel and the status or action bar must be visible.
		return ((mTitlePanel.getVisibility() == View.VISIBLE && isShowStatusBar() == true) ? true : false);
	}
	
	/**
	  * Show the titlebar, the page arrows and the status bar.
	  * The titlebar is hidden again after a delay.
	  * 
	  */
	public void onShowTitlebar() {
		
		// Always reschedule the delayed hide.
		scheduleDismissTitlebar();

		// Only a hidden bar is animated in; a bar already shown only gets its timer restarted.
		if (isShownTitlebar() == false) {
			onHidePageSeekbar();
			
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			
			animation.setDuration(TITLEBAR_ANIMATION_INTERVAL);
			
			if (mTitlePanel.getVisibility() != View.VISIBLE) {
				mTitlePanel.setAnimation(animation);
				mTitlePanel.setVisibility(View.VISIBLE);
			}
			
			// The arrows appear only with a book; without one they are removed.
			if (mEmptyContent == false) {
				if (mLeftArrow.getVisibility() != View.VISIBLE) {
					mLeftArrow.setAnimation(animation);
					mLeftArrow.setVisibility(View.VISIBLE);
				}
	
				if (mRightArrow.getVisibility() != View.VISIBLE) {
					mRightArrow.setAnimation(animation);
					mRightArrow.setVisibility(View.VISIBLE);
				}
			} else {
				if (mLeftArrow.getVisibility() == View.VISIBLE) {
					mLeftArrow.setVisibility(View.GONE);
				}
				
				if (mRightArrow.getVisibility() == View.VISIBLE) {
					mRightArrow.setVisibility(View.GONE);
				}
			}

			onShowStatusBar();
		}
	}

	public void onHideTitlebar() {

		// Without a book only the status bar is hidden, so the title panel with the start text
		// stays and its hide timer keeps running.
		if (mEmptyContent) {
			onHideStatusBar();
		}
		else {

			mHandler.removeCallbacks(mDismissControlbarsRunner);

			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			
			animation.setDuration(TITLEBAR_ANIMATION_INTERVAL);

			if (mTitlePanel.getVisibility() == View.VISIBLE) {
				mTitlePanel.setAnimation(animation);
				mTitlePanel.setVisibility(View.INVISIBLE);
			}
			
			if (mLeftArrow.getVisibility() == View.VISIBLE) {
				mLeftArrow.setAnimation(animation);
				mLeftArrow.setVisibility(View.GONE);
			}
			
			if (mRightArrow.getVisibility() == View.VISIBLE) {
				mRightArrow.setAnimation(animation);
				mRightArrow.setVisibility(View.GONE);
			}

			onHideStatusBar();
		}
	}

	public int getCurrentPosition() {
		
		return mCurrentPosition;
	}

	public BaseImageList getBaseImageList() {
		
		return mAllImages;
	}
	
	/**
	 * Keeps the splash visible until at least MIN_SPLASH_TIME has passed and the book is open or
	 * nothing is expected, or until MAX_SPLASH_TIME is reached. It polls every 100 ms in the
	 * background.
	 */
	private class splashProc extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {			
			long starttime = System.currentTimeMillis();
			
			while (true) {
				
				long time = System.currentTimeMillis();
				
				// Example: if the book opens after 500 ms, the splash ends at about 2000 ms; if it
				// never opens, it ends at about 15000 ms.
				if ((time - starttime > MIN_SPLASH_TIME) && (mEmptyContent || mFileLibrary.isOpened())
						|| (time - starttime > MAX_SPLASH_TIME)) {
					break;
				}
				
				SystemClock.sleep(100);
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			// Both end paths hide the splash and set the session flag, so onStart skips it next
			// time.
			mSplashPanel.setVisibility(View.GONE);
			ComicViewerApplication.setLoadedSplash(true);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mSplashPanel.setVisibility(View.GONE);
			ComicViewerApplication.setLoadedSplash(true);
		}

		@Override
		protected void onPreExecute() {
			mSplashPanel.setVisibility(View.VISIBLE);
		}
	}
}
