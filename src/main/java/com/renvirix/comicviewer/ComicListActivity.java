/*
 * Lets the user browse comic and image files in the folder held by the shared config, and returns
 * a chosen bookmark to the activity that started it. onCreate binds the views through
 * initControls, and onStart runs initView, which builds the adapters and queues mRebakeRunnable.
 * rebake checks that the folder exists and starts a rebakeProc AsyncTask. That task fills the
 * application-wide file manager in the background, then hands its lists to the browse and recent
 * adapters on the UI thread and sets what is shown. A click on a folder changes mCurrentFolder and
 * rescans, and a click on a book or image goes to runComicsFile or runImagesFile. Context-menu
 * state and the path to delete are kept in fields between a callback and the handler runnables
 * that act on them.
 */
package com.renvirix.comicviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renvirix.comicviewer.adapter.BrowseListAdapter;
import com.renvirix.comicviewer.adapter.FileDataInfo;
import com.renvirix.comicviewer.adapter.IDataInfo;
import com.renvirix.comicviewer.adapter.RecentGalleryAdapter;
import com.renvirix.comicviewer.database.ComicsDB;
import com.renvirix.comicviewer.subclass.IndexBarLayout;
import com.renvirix.comicviewer.subclass.RecentGallery;
import com.renvirix.comicviewer.subclass.Utils;

import java.io.File;

/**
 * The activity itself is the click listener for the recent gallery only; the browse list and grid
 * get their own anonymous listeners in initView, and those call listItemClicked.
 */
public class ComicListActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
  /* Private Constants */
  private final String TAG = "ComicListActivity";
  private final boolean LOG_DEBUG = false;
  /* Option Index */
  private final int OPTION_POSITION_BOOKMARK = 0;
  private final int OPTION_POSITION_SEARCH = 1;
  private final int OPTION_POSITION_REFRESH = 2;
  private final int OPTION_POSITION_DELETE = 3; // 履歴削除
  private final int OPTION_POSITION_PREFERENCE = 4;
  /* Private Variable */
  private boolean mGotoPosition = true;
  /* Handler / Thread */
  private rebakeProc mRebakeTask; // スキャンタスク
  /* UI */
  private MenuItem mDeleteMenu;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // initControls looks views up by id, so it must follow setContentView; a layout that lacks one
    // of those views leaves that field null, which is why later code checks views for null.
    setContentView(R.layout.comic_list);
    initControls();
  }

  @Override
  protected void onDestroy() {
    // Pending rescans are removed first so a queued runnable cannot start a new task after
    // destruction; cancel(false) lets a running scan finish, after which onCancelled runs instead
    // of onPostExecute.
    mHandler.removeCallbacks(mRebakeRunnable);
    if (mRebakeTask != null) mRebakeTask.cancel(false);
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    /* Intent パラメータ解析 */
    parseIntent(getIntent());
    // initView runs on every start, but it builds adapters and queues a scan only while they are
    // null, so coming back from another activity does not rescan; orientation and the landscape
    // index-bar rule are applied again each time.
    initView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mBrowseAdapter != null) {
      // Only redraws the current rows, for example to show changed progress; no folder scan
      // happens here.
      mBrowseAdapter.notifyDataSetChanged(); // 表示更新
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * The new intent is parsed without setIntent, so a later onStart still parses the intent this
   * activity was first started with.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    /* Intent パラメータ解析 */
    parseIntent(intent);
  }

  // Intent パラメータ解析（GET_CONTENT の時のみ有効）
  private boolean parseIntent(Intent intent) {
    // A null intent yields true, while a null action or any action other than GET_CONTENT yields
    // false; GET_CONTENT arms mGotoPosition so the next finished scan scrolls to the last comic,
    // and falls back to BASE_FOLDER when no folder is set.
    boolean result = true;
    if (intent != null) {
      String action = intent.getAction();
      if (action == null) {
        result = false;
      } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
        mGotoPosition = true;
        ComicConfig configManager = ComicViewerApplication.getConfigManager();
        if (configManager.mCurrentFolder == null) configManager.mCurrentFolder = Utils.BASE_FOLDER;
      } else {
        result = false;
      }
    }
    return result;
  }

  // 呼び出し復帰時
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The viewer returns a file with its URI.
    if (resultCode == RESULT_OK) {
      // The viewer's result URI path is the file just read; its saved state is reloaded so the
      // list row and the recent gallery match it.
      if (requestCode == ComicViewerApplication.REQUEST_CODE_VIEW) {
        Uri uri = data.getData();
        if (uri != null) {
          String filepath = uri.getPath();

          // getInfos fills three slots, read below as index 0 position, 1 page and 2 rating.
          int[] infos = new int[3];
          ComicsDB.getInfos(getContentResolver(), filepath, infos);

          DataInfoManager fileManager = ComicViewerApplication.getFileManager();

          // Only a file present in the current browse list gets its row updated; a file from
          // another folder still refreshes the recent list below.
          FileDataInfo fileDataInfo = (FileDataInfo) fileManager.getBrowseFileDataInfo(filepath);
          if (fileDataInfo != null) { // 最新情報に更新
            fileDataInfo.setPosition(infos[0]);
            fileDataInfo.setPage(infos[1]);
            fileDataInfo.setRating(infos[2]);

            if (mBrowseAdapter != null) { // 表示更新
              mBrowseAdapter.notifyDataSetChanged();
            }
          }
          // 最近見た本更新
          if (mRecentAdapter != null) {
            // The recent data is rescanned on the UI thread, then the gallery is moved to index 0
            // and mRecentPosition is set to match.
            fileManager.scanRecentData();
            mRecentAdapter.setDataList(fileManager.getRecentList());
            if (fileManager.getRecentListCount() > 0) {
              mRecentView.setSelection(0);
              mRecentPosition = 0;
            }
            mRecentAdapter.notifyDataSetChanged(); // 表示更新
          }
        }
      } else if (requestCode == ComicViewerApplication.REQUEST_CODE_SETTINGS) { // Preference 終了
        // A null adapter makes initView() build a new one with the current settings and start a
        // fresh scan. The result arrives after onStart, so initView() runs here.
        mBrowseAdapter = null;
        // Views are looked up again because initView nulls mRecentView when the recent list is
        // off, and a settings change may have turned it back on.
        initControls();
        initView();
      } else if (requestCode == ComicViewerApplication.REQUEST_CODE_BOOKMARK) { // BookmarkList 呼び出し
        // Only a VIEW action is forwarded: the bookmark result is copied as this activity's own
        // result, and the list closes so the caller receives it.
        String action = data.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
          // ビューアを呼び出す
          Intent intent = new Intent(data);
          setResult(RESULT_OK, intent);
          finish();

          // アニメーション指定
          overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
        }
      }
    }
  }

  // 終了する場合：
  @Override
  public void onBackPressed() {
    // 起動元へ戻る
    Intent intent = getIntent();
    // The intent this activity was started with goes back to the caller marked as cancelled.
    setResult(RESULT_CANCELED, intent); // 呼び出し元にキャンセルを通知
    super.onBackPressed();
    overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
  }

  // MenuItem作成
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Bookmark（リスト）でMenu追加
    addBookmarkMenu(menu);
    // Delete 履歴削除 Menu追加
    mDeleteMenu = addDeleteMenu(menu);
    // Search 検索 Menu追加
    addSearchMenu(menu);
    // Refresh 更新
    addRefreshMenu(menu);
    // Setting - Preference でMenu追加
    addPreferenceMenu(menu);
    return true;
  }

  // MenuItem表示前
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // 履歴削除ボタン 表示/非表示切替
    final ComicConfig configManager = ComicViewerApplication.getConfigManager();
    // mDeleteMenu is assigned in onCreateOptionsMenu, which runs before this; the history-delete
    // item is shown only while the recent list setting is on.
    mDeleteMenu.setVisible(configManager.mListRecent);
    return super.onPrepareOptionsMenu(menu);
  }

  // ContextMenu作成
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // The source view picks the menu: a ListView means the browse list and a Gallery means the
    // recent books; any other view adds no items.
    if (v instanceof ListView) {
      // ブラウズ
      if (mBrowseAdapter == null) return;
      AdapterView.AdapterContextMenuInfo mi;
      mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // Index and type (browse or recent) are kept for onContextItemSelected, which gets no
      // position of its own.
      mContextMenuIndex = mi.position;
      // mContextMenuType tells onContextItemSelected which adapter mContextMenuIndex belongs to.
      mContextMenuType = CONTEXT_TYPE_LISTVIEW;

      FileDataInfo fileDataInfo = (FileDataInfo) mBrowseAdapter.getItem(mContextMenuIndex);
      if (fileDataInfo != null) {
        // Folders get no context menu.
        if (fileDataInfo.getType() == IDataInfo.TYPE_FOLDER) return; // フォルダ類ではメニュー表示しない
        if (fileDataInfo.getType() == IDataInfo.TYPE_UP_FOLDER) return;

        // コンテキストメニュー作成
        menu.add(0, CONTEXT_POSITION_OPEN, 0, R.string.open);
        menu.add(0, CONTEXT_POSITION_DELETE, 0, R.string.delete);

        // タイトルもセット
        menu.setHeaderTitle(fileDataInfo.getLabel());
      }
    } else if (v instanceof Gallery) {
      // 最近見た本
      if (mRecentAdapter == null) return;
      AdapterView.AdapterContextMenuInfo mi;
      mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
      mContextMenuIndex = mi.position;
      mContextMenuType = CONTEXT_TYPE_GALLERY;

      // Recent entries are not filtered by type, so open and delete are offered for every one.
      FileDataInfo data = (FileDataInfo) mRecentAdapter.getItem(mContextMenuIndex);
      if (data != null) {
        // コンテキストメニュー作成
        menu.add(0, CONTEXT_POSITION_OPEN, 0, R.string.open);
        menu.add(0, CONTEXT_POSITION_DELETE, 0, R.string.delete);

        // タイトルもセット
        menu.setHeaderTitle(data.getLabel());
      }
    }
  }

  // ContextMenu選択
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The method returns true, meaning handled, even when a check below ends it early; only
    // unknown item ids go to the superclass.
    boolean result = true;
    if (mContextMenuType == CONTEXT_TYPE_LISTVIEW) { // ブラウズ
      if (mBrowseAdapter == null) return result;
      FileDataInfo fileDataInfo = (FileDataInfo) mBrowseAdapter.getItem(mContextMenuIndex);
      if (fileDataInfo == null) return result;
      int type = fileDataInfo.getType();
      switch (item.getItemId()) {
      case CONTEXT_POSITION_OPEN:
        if (type == IDataInfo.TYPE_FOLDER) return result; // フォルダ類は対象外
        if (type == IDataInfo.TYPE_UP_FOLDER) return result;

        // A null or empty path ends without action, and types other than comics and images open
        // nothing.
        if (fileDataInfo.getFilepath() == null || fileDataInfo.getFilepath().length() <= 0) return result; // ParamErr
        if (type == IDataInfo.TYPE_COMICS) runComicsFile(fileDataInfo.getFilepath()); // 書籍 呼び出し
        else if (type == IDataInfo.TYPE_IMAGES) runImagesFile(fileDataInfo.getFilepath()); // 画像

        break;

      case CONTEXT_POSITION_DELETE:
        // Reset first so that a folder selection does not leave an earlier path behind.
        mSelectedFilepath = null;
        if (fileDataInfo.getType() == IDataInfo.TYPE_FOLDER) return result; // フォルダ類は対象外
        if (fileDataInfo.getType() == IDataInfo.TYPE_UP_FOLDER) return result;

        mSelectedFilepath = fileDataInfo.getFilepath();
        final String title = getString(R.string.delete);
        final String message = getString(R.string.message_confirm_delete);
        // The path travels through mSelectedFilepath rather than the call; mDeleteRunnable reads
        // it when the user confirms.
        Utils.confirmMessageBox(this, title, message, mDeleteRunnable, null);
        break;

      default:
        result = super.onContextItemSelected(item);
        break;
      }
    } else if (mContextMenuType == CONTEXT_TYPE_GALLERY) { // 最近見た本
      if (mRecentAdapter == null) return result;
      FileDataInfo data = (FileDataInfo) mRecentAdapter.getItem(mContextMenuIndex);
      if (data == null) return result;
      int type = data.getType();
      switch (item.getItemId()) {
      case CONTEXT_POSITION_OPEN:
        if (data.getFilepath() == null || data.getFilepath().length() <= 0) return result; // ParamErr
        if (type == IDataInfo.TYPE_COMICS) runComicsFile(data.getFilepath()); // 書籍 呼び出し
        else if (type == IDataInfo.TYPE_IMAGES) runImagesFile(data.getFilepath()); // 画像
        break;

      case CONTEXT_POSITION_DELETE:
        mSelectedFilepath = data.getFilepath();
        // Removing a history entry asks for no confirmation; posting defers it until the menu
        // callback has returned.
        mHandler.post(mDeleteRecentRunnable);
        break;

      default:
        result = super.onContextItemSelected(item);
        break;
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /* Internal Method */
  // 履歴を全て削除
  private Runnable mDeleteAllRecentRunnable = new Runnable() {

    @Override
    public void run() {
      // On success the gallery and its shadow hide, and the browse adapter is told no gallery is
      // present; on failure nothing changes.
      DataInfoManager fileManager = ComicViewerApplication.getFileManager();
      if (fileManager.deleteAllRecent()) {
        mRecentAdapter.notifyDataSetChanged(); // Update
        if (mRecentLayout != null) mRecentLayout.setVisibility(View.GONE);
        if (mRecentShadow != null) mRecentShadow.setVisibility(View.GONE);

        mBrowseAdapter.setHasRecentGallery(false);
      }
    }
  };

  // 削除（Recent リスト）
  private Runnable mDeleteRecentRunnable = new Runnable() {

    @Override
    public void run() {
      if (mSelectedFilepath == null) return;
      DataInfoManager fileManager = ComicViewerApplication.getFileManager();
      // After one history entry is removed, the count left decides visibility: at zero the gallery
      // hides, otherwise it and its shadow are shown again.
      if (fileManager.deleteRecent(mSelectedFilepath)) {
        // 表示更新
        mRecentAdapter.notifyDataSetChanged();

        // 表示調整
        if (fileManager.getRecentListCount() == 0 || mRecentAdapter == null) {
          if (mRecentLayout != null) mRecentLayout.setVisibility(View.GONE);
          if (mRecentShadow != null) mRecentShadow.setVisibility(View.GONE);

          mBrowseAdapter.setHasRecentGallery(false);
        } else {
          if (mRecentLayout != null) mRecentLayout.setVisibility(View.VISIBLE);
          if (mRecentShadow != null) mRecentShadow.setVisibility(View.VISIBLE);

          mBrowseAdapter.setHasRecentGallery(true);
        }
      }
    }
  };

  // 削除（Browseリスト）
  private Runnable mDeleteRunnable = new Runnable() {

    @Override
    public void run() {
      if (mSelectedFilepath == null) return;
      DataInfoManager fileManager = ComicViewerApplication.getFileManager();
      // The file is removed through the manager first; its saved resume data in the database is
      // dropped only when that succeeds.
      if (fileManager.deleteFile(mSelectedFilepath)) {
        ComicsDB.deleteResumeData(ComicListActivity.this, mSelectedFilepath);

        // 表示更新
        mBrowseAdapter.notifyDataSetChanged(); // refresh
        if (mRecentAdapter != null) mRecentAdapter.notifyDataSetChanged(); // refresh

        if (mIndexBarLayout != null) {
          // With an empty browse list the index bar is detached and hidden; otherwise it is bound
          // to mListView and shown only if a list view exists, so a grid layout keeps it hidden.
          if (fileManager.getBrowseListCount() == 0) {
            mIndexBarLayout.setListView(null);
            mIndexBarLayout.setVisibility(View.GONE);
          } else {
            mIndexBarLayout.setListView(mListView);
            if (mListView != null) mIndexBarLayout.setVisibility(View.VISIBLE);
          }

          // 画面回転で非表示
          int rotation = getWindowManager().getDefaultDisplay().getRotation();
          // This check comes after the one above so that in landscape (90 or 270 degrees) it
          // overrides any VISIBLE set there.
          if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && mIndexBarLayout != null) {
            mIndexBarLayout.setVisibility(View.GONE);
          }
        }

        // 表示調整
        if (fileManager.getRecentListCount() == 0 || mRecentAdapter == null) {
          if (mRecentLayout != null) mRecentLayout.setVisibility(View.GONE);
          if (mRecentShadow != null) mRecentShadow.setVisibility(View.GONE);

          mBrowseAdapter.setHasRecentGallery(false);
        } else {
          if (mRecentLayout != null) mRecentLayout.setVisibility(View.VISIBLE);
          if (mRecentShadow != null) mRecentShadow.setVisibility(View.VISIBLE);

          mBrowseAdapter.setHasRecentGallery(true);
        }
      }
    }
  };

  // Delete 履歴削除 Menu追加
  private MenuItem addDeleteMenu(Menu menu) {
    // menu.add takes group 0, no item id, and the order constant; setOnMenuItemClickListener
    // returns the item, which lets setIcon chain.
    MenuItem mi = menu.add(0, Menu.NONE, OPTION_POSITION_DELETE, R.string.option_recent_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onDeleteClicked();
      }
    }).setIcon(R.drawable.ic_menu_delete);
    return mi;
  }

  // 履歴削除ボタン Clicked
  private boolean onDeleteClicked() {
    AlertDialog.Builder ad = new AlertDialog.Builder(this);
    ad.setTitle(R.string.title_recent_delete);
    ad.setMessage(R.string.message_confirm_recent_delete);
    ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        // The delete runs on the handler after the dialog has closed, not inside the click
        // callback.
        mHandler.post(mDeleteAllRecentRunnable);
      }
    });
    ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // Cancel
      }
    });
    ad.show();
    return true;
  }

  // Bookmark（リスト）でMenu追加
  private MenuItem addBookmarkMenu(Menu menu) {
    MenuItem mi = menu.add(0, Menu.NONE, OPTION_POSITION_BOOKMARK, R.string.option_bookmark).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onBookmarkClicked();
      }
    }).setIcon(R.drawable.ic_menu_bookmark);
    return mi;
  }

  // ブックマークリスト Clicked
  private boolean onBookmarkClicked() {
    Intent intent = new Intent();
    intent.setClass(this, ComicBookmarkActivity.class);
    intent.setAction(Intent.ACTION_GET_CONTENT);

    try {
      // If no activity can be started, the exception is printed and the transition is skipped,
      // while the menu click still counts as handled.
      startActivityForResult(intent, ComicViewerApplication.REQUEST_CODE_BOOKMARK);
      overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);// effect
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  // Search 検索 Menu追加
  private MenuItem addSearchMenu(Menu menu) {
    MenuItem mi = menu.add(0, Menu.NONE, OPTION_POSITION_SEARCH, R.string.option_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onSearchClicked();
      }
    }).setIcon(R.drawable.ic_menu_search);
    return mi;
  }

  // 検索ボタン Clicked
  private boolean onSearchClicked() {
    // Opens the platform search UI for this activity; the result is not checked.
    onSearchRequested();
    return true;
  }

  // Refresh 更新
  private MenuItem addRefreshMenu(Menu menu) {
    MenuItem mi = menu.add(0, Menu.NONE, OPTION_POSITION_REFRESH, R.string.option_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onRefreshClicked();

      }
    }).setIcon(R.drawable.ic_menu_refresh);
    return mi;
  }

  // 更新 Clicked
  private boolean onRefreshClicked() {
    // Removing before posting keeps at most one queued rescan, however often refresh is pressed.
    mHandler.removeCallbacks(mRebakeRunnable);
    mHandler.post(mRebakeRunnable);
    return true;
  }

  // Setting - Preference でMenu追加
  private MenuItem addPreferenceMenu(Menu menu) {
    // Unlike the other items, this one uses its order constant as its item id as well.
    MenuItem mi = menu.add(0, OPTION_POSITION_PREFERENCE, OPTION_POSITION_PREFERENCE, R.string.option_preference);
    mi.setIcon(R.drawable.ic_menu_preferences);
    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onPreferenceMenuClicked();
      }
    });
    return mi;
  }

  // 環境設定ボタン Clicked
  private boolean onPreferenceMenuClicked() {
    Intent intent = new Intent();
    intent.setClass(this, ComicsSettings.class);
    try {
      startActivityForResult(intent, ComicViewerApplication.REQUEST_CODE_SETTINGS);
      overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);// Effect
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /* UI ロジック */
  // 各種コントロールの初期化設定
  private void initControls() {
    // The layout may hold a list or a grid; whichever is missing stays null, and initView prefers
    // the list when both exist.
    mIndexBarLayout = (IndexBarLayout) findViewById(R.id.section_indexer_layout);
    mScanProgress = (ProgressBar) findViewById(R.id.scan_list_progress);
    mListView = (ListView) findViewById(R.id.comic_list_view);
    mGridView = (GridView) findViewById(R.id.comic_grid_view);
    mRecentView = (RecentGallery) findViewById(R.id.recently_book);
    mRecentLayout = (ViewGroup) findViewById(R.id.recently_book_layout);
    mRecentShadow = (ImageView) findViewById(R.id.recently_book_shadow);

    if (mListView != null) {
      // Dividers and fading edges are turned off for the list; only the fading edge is turned off
      // for the grid.
      mListView.setDividerHeight(0);
      mListView.setDivider(null);
      mListView.setFadingEdgeLength(0);
    }
    if (mGridView != null) {
      mGridView.setFadingEdgeLength(0);
    }

    setUseGallery(true);
  }

  // 各種コントロールの表示設定
  private void initView() {

    ComicConfig configManager = ComicViewerApplication.getConfigManager();

    // 最近見た本Gallery初期化
    if (mRecentAdapter == null) {
      // The gallery adapter is created once and bound, with the activity as its click and
      // long-press listener.
      mRecentAdapter = new RecentGalleryAdapter(this);
      if (mRecentView != null) {
        mRecentView.setAdapter(mRecentAdapter);
        mRecentView.setOnItemClickListener(this); // click時の処理...
        mRecentView.setOnCreateContextMenuListener(this); // 長押し時のメニュー
      }
    }

    // With the recent list turned off, the adapter is stopped and both it and the gallery view are
    // dropped; later code tests these for null to skip the gallery.
    if (configManager.mListRecent == false) {
      if (mRecentAdapter != null) mRecentAdapter.stop();
      mRecentAdapter = null;
      mRecentView = null;
    }

    // 参照リスト初期化
    if (mBrowseAdapter == null) {
      // The browse adapter is built only when null, so a settings return that clears it picks up
      // the thumbnail mode afresh.
      mBrowseAdapter = new BrowseListAdapter(this);

      if (configManager.mListThumbnail == true) {
        mBrowseAdapter.setDisplayMode(BrowseListAdapter.BROWSE_MODE_THUMBNAIL); // サムネイル表示
      } else {
        mBrowseAdapter.setDisplayMode(BrowseListAdapter.BROWSE_MODE_NORMAL);
      }

      // The list wins when both views exist; the grid is used only in a layout without a list.
      if (mListView != null) {
        mListView.setVisibility(View.VISIBLE);
        mListView.setAdapter(mBrowseAdapter);
        mListView.setOnCreateContextMenuListener(this); // 長押し時のメニュー
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ComicListActivity.this.listItemClicked(position);
          }
        });
      } else if (mGridView != null) {
        mGridView.setVisibility(View.VISIBLE);
        mGridView.setAdapter(mBrowseAdapter);
        mGridView.setOnCreateContextMenuListener(this); // 長押し時のメニュー
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ComicListActivity.this.listItemClicked(position);
          }
        });
      }

      // The first scan is queued rather than run directly, so it starts after the current
      // lifecycle call returns.
      mHandler.removeCallbacks(mRebakeRunnable);
      mHandler.post(mRebakeRunnable);
    }

    // 画面の向き設定
    switch (configManager.mScreenRotation) {
    // A setting of 0 follows the sensor, 1 locks portrait and 2 locks landscape; any other value
    // leaves the orientation unchanged.
    case 0: // auto
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      break;

    case 1: // portrait
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      break;

    case 2: // landscape
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      break;
    }

    // 画面回転で非表示
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && mIndexBarLayout != null) {
      mIndexBarLayout.setVisibility(View.GONE);
    }
  }

  /* 外部ストレージが装着された通知 */
  @Override
  public void mediaMounted(String path) {
    ComicConfig configManager = ComicViewerApplication.getConfigManager();
    // A rescan is queued only when the current folder path starts with the mounted path; the delay
    // and prior removal merge repeated events into one scan.
    if (configManager.mCurrentFolder != null && configManager.mCurrentFolder.startsWith(path)) {
      mHandler.removeCallbacks(mRebakeRunnable);
      mHandler.postDelayed(mRebakeRunnable, DELAY_REBAKE_INTERVAL);
    }
  }

  /* 外部ストレージが取り外された通知 */
  @Override
  public void mediaUnmounted(String path) {
    ComicConfig configManager = ComicViewerApplication.getConfigManager();
    // Unmounting is handled the same way; the later rebake finds the folder missing and then shows
    // a toast or resets the folder.
    if (configManager.mCurrentFolder != null && configManager.mCurrentFolder.startsWith(path)) {
      mHandler.removeCallbacks(mRebakeRunnable);
      mHandler.postDelayed(mRebakeRunnable, DELAY_REBAKE_INTERVAL);
    }
  }

  private Runnable mRebakeRunnable = new Runnable() {

    @Override
    public void run() {
      rebake();
    }
  };

  // 再スキャン（Runnable経由）
  private void rebake() {
    // Pending posts are removed first, so a direct call such as from listItemClicked replaces any
    // queued rescan.
    mHandler.removeCallbacks(mRebakeRunnable);
    if (mBrowseAdapter == null) return;

    ComicConfig configManager = ComicViewerApplication.getConfigManager();

    File root = new File(configManager.mCurrentFolder);
    // For a missing folder: with internal storage not mounted, only a toast is shown; otherwise
    // the folder falls back to BASE_FOLDER and a rescan is retried after the delay, for example
    // after the open folder was deleted.
    if (root.exists() == false) {
      if (Utils.isMountedInternalStorage() == false) {
        showToastMessage(ComicViewActivity.TOAST_MESSAGE_UNMOUNTED, Toast.LENGTH_LONG);
      } else {
        configManager.mCurrentFolder = Utils.BASE_FOLDER;
        mHandler.postDelayed(mRebakeRunnable, DELAY_REBAKE_INTERVAL);
      }
      return;
    }
    // The window title shows the folder path being scanned.
    setTitle(configManager.mCurrentFolder);

    // Only one scan runs at a time; a request made while one is pending or running is dropped, not
    // queued.
    if (isRebaking() == false) {
      mRebakeTask = new rebakeProc();
      mRebakeTask.execute((Void[]) null);
    }
  }

  // スキャン実行中か
  private boolean isRebaking() {
    // True while a task exists whose status is PENDING or RUNNING; onPostExecute and onCancelled
    // clear mRebakeTask, so a finished scan reads as false.
    return (mRebakeTask != null && !mRebakeTask.getStatus().equals(AsyncTask.Status.FINISHED));
  }

  private void listItemClicked(int position) {
    // The vibration happens before the checks below, so even an ignored click gives feedback.
    Utils.onVibrator(this, ComicViewerApplication.DEFAULT_VIBRATOR_DURATION, false);
    // 項目クリック
    DataInfoManager fileManager = ComicViewerApplication.getFileManager();

    // scan中は処理しない
    if (isRebaking() == true) return;

    // position indexes the manager's browse list, the same list the adapter was handed after the
    // last scan.
    FileDataInfo fileDataInfo = (FileDataInfo) fileManager.getBrowseFileDataInfo(position);
    if (fileDataInfo == null) return;

    // 動作を抑制
    mHandler.removeCallbacks(mRebakeRunnable);

    // Folders rescan before returning, while the file cases leave any queued rescan removed.
    ComicConfig configManager = ComicViewerApplication.getConfigManager();
    String filepath = fileDataInfo.getFilepath();

    switch (fileDataInfo.getType()) {
    // Both folder types move into the folder at filepath and rescan; a comic opens a book, an
    // image an image, and other types do nothing.
    case IDataInfo.TYPE_UP_FOLDER: // フォルダ移動
      configManager.mCurrentFolder = filepath;
      rebake();
      break;

    case IDataInfo.TYPE_FOLDER: // フォルダ移動
      configManager.mCurrentFolder = filepath;
      rebake();
      break;

    case IDataInfo.TYPE_COMICS:
      runComicsFile(filepath); // 書籍 呼び出し
      break;

    case IDataInfo.TYPE_IMAGES:
      runImagesFile(filepath); // 画像 呼び出し
      break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Utils.onVibrator(this, ComicViewerApplication.DEFAULT_VIBRATOR_DURATION, false);
    // Clicks during a scan are ignored, because the adapters' lists are being replaced.
    if (isRebaking() == true) return; // scan中は処理しない

    // The gallery selection and mRecentPosition follow the clicked entry even when it opens
    // nothing.
    mRecentView.setSelection(position);
    mRecentPosition = position;

    // 履歴項目クリック
    FileDataInfo fileDataInfo = (FileDataInfo) mRecentAdapter.getItem(position);
    if (fileDataInfo == null) return;

    DataInfoManager fileManager = ComicViewerApplication.getFileManager();

    int type = fileDataInfo.getType();
    String filepath = fileDataInfo.getFilepath();

    if (type == IDataInfo.TYPE_COMICS || type == IDataInfo.TYPE_IMAGES) {
      String currentScanFolder = fileManager.getScanFolder();
      // The parent folder is the text before the last slash: "/sdcard/comics/a.zip" gives
      // "/sdcard/comics".
      String fileFolder = filepath.substring(0, filepath.lastIndexOf("/"));

      // 切り替わったフォルダを判定
      if (currentScanFolder != null && fileFolder != null && fileManager.getScanFolder().equalsIgnoreCase(fileFolder) == false) {
        final boolean recentScan = true; // 履歴もスキャン
        fileManager.scanFolder(fileFolder, recentScan);
      }
    }

    // 履歴項目クリック
    switch (type) {
    case IDataInfo.TYPE_COMICS:
      runComicsFile(filepath); // 書籍 呼び出し
      break;

    case IDataInfo.TYPE_IMAGES:
      runImagesFile(filepath); // 画像 呼び出し
      break;
    }
  }

  /**
   * コミック書庫スキャンタスク.
   */
  private class rebakeProc extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // Runs off the UI thread and only fills the manager: first the current folder, without
      // history, then the recent data; adapters are touched only in onPostExecute.
      DataInfoManager fileManager = ComicViewerApplication.getFileManager();
      ComicConfig configManager = ComicViewerApplication.getConfigManager();
      final boolean recentScan = false;
      fileManager.scanFolder(configManager.mCurrentFolder, recentScan);
      fileManager.scanRecentData();
      return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      DataInfoManager fileManager = ComicViewerApplication.getFileManager();
      // Runs on the UI thread, handing the manager's new browse list and, if the gallery is on,
      // its recent list to the adapters.
      mBrowseAdapter.setDataList(fileManager.getBrowseList());

      if (mRecentAdapter != null) mRecentAdapter.setDataList(fileManager.getRecentList());
      if (mScanProgress != null) mScanProgress.setVisibility(View.GONE);

      // The index bar follows the same rule as after a delete: hidden for an empty list, bound to
      // the list view otherwise, and hidden again in landscape.
      if (mIndexBarLayout != null) {
        if (fileManager.getBrowseListCount() == 0) {
          mIndexBarLayout.setListView(null);
          mIndexBarLayout.setVisibility(View.GONE);
        } else {
          mIndexBarLayout.setListView(mListView);
          if (mListView != null) mIndexBarLayout.setVisibility(View.VISIBLE);
        }

        // 画面回転で非表示
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && mIndexBarLayout != null) {
          mIndexBarLayout.setVisibility(View.GONE);
        }
      }

      // The gallery area is shown only when history entries exist and the gallery is enabled, and
      // the browse adapter is told which case holds.
      if (fileManager.getRecentListCount() == 0 || mRecentAdapter == null) {
        if (mRecentLayout != null) mRecentLayout.setVisibility(View.GONE);
        if (mRecentShadow != null) mRecentShadow.setVisibility(View.GONE);
        mBrowseAdapter.setHasRecentGallery(false);
      } else {
        if (mRecentLayout != null) mRecentLayout.setVisibility(View.VISIBLE);
        if (mRecentShadow != null) mRecentShadow.setVisibility(View.VISIBLE);
        mBrowseAdapter.setHasRecentGallery(true);
      }

      // 最後に開いた作品の位置へ移動
      if (mGotoPosition == true) {
        // Scrolls to the last opened comic only on the first scan after creation or a GET_CONTENT
        // intent; -1 means it is not in this folder, and clearing the flag lets later rescans keep
        // the scroll.
        ComicConfig configManager = ComicViewerApplication.getConfigManager();
        int pos = fileManager.getBrowseFileDataInfoPos(configManager.mLastComicFilepath);
        if (pos != -1) {
          if (mListView != null) mListView.setSelection(pos);
          if (mGridView != null) mGridView.setSelection(pos);
        }
        mGotoPosition = false;
      }

      // Clearing the reference makes isRebaking false, so the next rebake can start a new task.
      mRebakeTask = null;
    }

    @Override
    protected void onCancelled() {
      // A cancelled scan hides the progress bar but does not hand new lists to the adapters.
      if (mScanProgress != null) mScanProgress.setVisibility(View.GONE);
      mRebakeTask = null;
    }

    @Override
    protected void onPreExecute() {
      // The progress bar is shown, stop is called on both adapters, and the recent area and index
      // bar stay hidden until onPostExecute decides what to show.
      if (mScanProgress != null) mScanProgress.setVisibility(View.VISIBLE);
      if (mRecentLayout != null) mRecentLayout.setVisibility(View.GONE);
      mBrowseAdapter.stop();
      if (mRecentAdapter != null) mRecentAdapter.stop();
      if (mIndexBarLayout != null) mIndexBarLayout.setVisibility(View.GONE);
    }
  }
}
