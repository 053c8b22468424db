/*
 * Holds one bookmark of a comic file (label, path, screenshot path, reading position, time and
 * selection flag) and, in BookmarkGroupInfo, the group of bookmarks for one comic. A group starts
 * with only a count supplied by its caller. Once its list is filled in place through getDatas()
 * and it is marked loaded, the list size replaces that count. getType classifies a filename by its
 * extension, checking the comic extension list before the image list.
 */
package com.renvirix.comicviewer.adapter;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDataInfo implements IDataInfo {
	private String sLabel = "";             //文件名稱
	private String sPath = "";              //文件路徑
	private String sLastshotFile = null; 	//最後一次截圖磁路徑
	private int nType = TYPE_NULL;                  //文件類型 (3.漫畫檔案、4.圖片、其他為0)
	private int position = 0;               //上次閱讀位置的參數
	private long datetime = 0;              //標記時間日期
	private boolean bCheck = false;         //資料是否被選取
	
	/**
	 * One comic file's bookmarks; mList is the live list that loaders fill and callers read or
	 * change directly, with no copy handed out.
	 */
	public static class BookmarkGroupInfo {
		private String sLabel = "";         //漫畫分類名稱
		private String sPath = "";          //漫畫分類路徑
		private int id = -1;                //漫畫收藏ID
		private int bookmark = 0;           //標記資料數
		private boolean loaded;             //資料是否載入
		private boolean expanded;           //群組是否開啟
		private List<BookmarkDataInfo> mList = new ArrayList<BookmarkDataInfo>();        //標記資料
		
		public BookmarkGroupInfo() {
			sLabel = "";
			sPath = "";
			id = -1;
			bookmark = 0;
			loaded = false;
			expanded = false;
		}
		
		public void setID(int id){
			this.id = id;
		}

		public int getID(){
			return id;
		}

		/**
		 * Takes the text between the last slash and the last dot, so "/books/Vol 1.cbz" gives "Vol
		 * 1"; the path needs a dot after its last slash, or substring throws
		 * StringIndexOutOfBoundsException.
		 */
		public void setLabel(String filepath) {
			sLabel = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.lastIndexOf("."));
		}
		
		public String getLabel() {
			return sLabel;
		}
		
		public void setFilepath(String Path) {
			sPath = Path;
		}
		
		public String getFilepath() {
			return sPath;
		}
		
		/**
		 * Before loading, the count given to setBookmarkCount is reported; after setLoaded(true)
		 * the real list size is, which shrinks as items are removed.
		 */
		public int getBookmarkCount() {
			return loaded ? mList.size() : bookmark;
		}
		
		public void setBookmarkCount(int count) {
			bookmark = count;
		}

		public void setLoaded(boolean loaded) {
			this.loaded = loaded;
		}

		public boolean isLoaded() {
			return loaded;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		public boolean isExpanded() {
			return expanded;
		}

		public void addDataInfo(BookmarkDataInfo item) {
			mList.add(item);
		}
		
		/**
		 * getDatas and getResults both return this same list.
		 */
		public List<BookmarkDataInfo> getDatas() {
			return mList;
		}
		
		/**
		 * Empties the list but leaves the loaded flag unchanged.
		 */
		public void releaseDatas(){
			mList.clear();
		}
		
		public List<BookmarkDataInfo> getResults() {
			return mList;
		}
		
		/**
		 * Out-of-range indexes, negatives included, give null.
		 */
		public BookmarkDataInfo getResult(int index) {
			return index >= 0 && index < mList.size() ? mList.get(index) : null;
		}
	}

	public BookmarkDataInfo() {
		sLabel = "";
		sPath = "";
		sLastshotFile = "";
		nType = 0;
		position = 0;
		datetime = 0;
		bCheck = false;
	}

	@Override
	public void setChecked(boolean isChecked) {
		this.bCheck = isChecked;
	}

	@Override
	public boolean isChecked() {
		return bCheck;
	}

	@Override
	public void setLabel(String Label, boolean bFile) {
		// The extension is stripped only when a dot sits after the first character, so "vol1.cbz"
		// becomes "vol1" while ".hidden" and "notes" stay whole.
		int index = Label.lastIndexOf(".");
		if (index > 0)
			sLabel = Label.substring(0, index);
		else
			sLabel = Label;
	}
	
	@Override
	public String getLabel() {
		return sLabel;
	}

	@Override
	public void setFilepath(String Path) {
		sPath = Path;
	}

	@Override
	public String getFilepath() {
		return sPath;
	}

	@Override
	public void setLastshotFile(String lastshotfile) {
		sLastshotFile = lastshotfile;
	}

	@Override
	public String getLastshotFile() {
		return sLastshotFile;
	}
	
	/**
	 * Stores the classification of filepath; getType() with no argument later returns that stored
	 * value.
	 */
	public void setType(String filepath) {
		nType = getType(filepath);
	}
	
	/**
	 * Null or empty names give TYPE_NULL without checking either extension list.
	 */
	public static int getType(String filename){
		if (filename == null || filename.length() == 0)
			return TYPE_NULL;
		int type = TYPE_NULL;
		int nIndex = filename.lastIndexOf(".");

		// 依副檔名判斷類型
		String extFile = filename.substring(nIndex + 1);
		extFile = extFile.toLowerCase();
		for (int i = 0; i < mComicExt.length; i++) {
			if (extFile.equalsIgnoreCase(mComicExt[i])) {
				type = TYPE_COMICS;
				break;
			}
		}

		// Comic extensions are checked first, so an extension in both lists gives TYPE_COMICS.
		if (type != TYPE_NULL)
			return type;
		
		// Reached only when no comic extension matched; a name matching neither list keeps
		// TYPE_NULL.
		for (int i = 0; i < mImagesExt.length; i++) {
			if (extFile.equalsIgnoreCase(mImagesExt[i])) {
				type = TYPE_IMAGES;
				break;
			}
		}
		
		return type;
	}

	@Override
	public int getType() {
		return nType;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	public long getDatetime() {
		return datetime;
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}
}
