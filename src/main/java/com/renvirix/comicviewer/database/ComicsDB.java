/*
 * Stores and reads per-comic reading state (resume rows) and per-page bookmarks through a content
 * provider, and keeps thumbnail image files on disk alongside them. Rows are found by the ID that
 * getBucketId derives from the file path, pasted into the where clause by string formatting.
 * Static methods take a resolver or context on each call. Instance methods use the Context given
 * at construction and keep an in-memory list of bookmarked positions for one open file:
 * getBookmarkList loads it, setBookmark and deleteBookmark keep it in step with the table, and
 * hasBookmark reads it. Nearly every provider call catches and prints exceptions and falls back to
 * a default result.
 */
package com.renvirix.comicviewer.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.renvirix.comicviewer.ComicConfig;
import com.renvirix.comicviewer.adapter.BookmarkDataInfo;
import com.renvirix.comicviewer.subclass.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ComicsDB
{
	/**
	 * Supplies the ContentResolver for every instance method, so instance methods work only after
	 * construction with a non-null context.
	 */
	private Context mContext	           = null;
	/**
	 * Positions bookmarked in the file last passed to getBookmarkList. setBookmark appends without
	 * checking for an existing entry, so a position can appear twice, and deleteBookmark then
	 * removes only one occurrence.
	 */
	private ArrayList<Integer> mBookmarklist = new ArrayList<Integer>();


	public ComicsDB(Context context)
	{
		mContext = context;
	}

	// 소문자로 바꾼 경로의 해시값을 ID로 사용한다.
	static public String getBucketId(String path)
	{
		// Paths that differ only in letter case, such as "/sdcard/A.zip" and "/sdcard/a.zip", get
		// the same ID. The hash can be negative, giving a string like "-123", which the callers
		// paste unquoted into where clauses as a numeric literal.
		return String.valueOf(path.toLowerCase().hashCode());
	}

	/**
	 * 경로에 "'" 문자가 포함되어 있는 경우 동작이 잘못되므로 변경해 준다.
	 */
	static public String getValidPath(String path)
	{
		// Doubling a quote is the SQL escape inside a string literal, so "it's" becomes "it''s".
		return path.replace("'", "''");
	}


	static public String getMimeType(String path)
	{
		// Takes everything after the last dot, so "/x/book.cbz" gives "cbz". A path with no dot
		// yields the whole path as the extension, and the lookup can then return null.
		String ext = path.substring(path.lastIndexOf(".") + 1);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		return mime.getMimeTypeFromExtension(ext);
	}

	/**
	 * Fills infos[0], infos[1] and infos[2] with the stored position, page and rating. It returns
	 * false only for bad arguments, an array shorter than 3, or a null cursor. When no row
	 * matches, or an exception is caught, it still returns true and leaves the caller's values in
	 * infos untouched.
	 */
	static public boolean getInfos(ContentResolver resolver, String filepath, int[] infos)
	{
		if ((resolver == null) || (filepath == null) || (filepath.length() == 0))
			return false;

		if (infos.length < 3)
			return false;


		Cursor cursor = null;

		try
		{
			String wheres = String.format("%s = %s", ComicsProvider.KEY_RESUME_DATA_ID, getBucketId(filepath));

			String[] projection = new String[]
			{
				ComicsProvider.KEY_RESUME_POSITION,
			    ComicsProvider.KEY_RESUME_PAGE,
			    ComicsProvider.KEY_RESUME_RATING
			};

			cursor = resolver.query(ComicsProvider.RESUME_URI, projection, wheres, null, null);
			if (cursor == null)
				return false;

			// Only the first matching row is read. Several rows can share an ID only if
			// case-folded paths collide.
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				infos[0] = cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_POSITION));
				infos[1] = cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_PAGE));
				infos[2] = cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_RATING));
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return true;
	}

	/**
	 * 만화의 별점을 얻는다.
	 *
	 * @return 별점
	 * */
	static public int getRating(ContentResolver resolver, String filepath)
	{
		// Stays 0 when the arguments are bad, no row exists, or the query fails, so callers cannot
		// tell "unrated" from "no record".
		int rating = 0;
		if ((resolver == null) || (filepath == null) || (filepath.length() == 0))
			return rating;

		Cursor cursor = null;

		try
		{
			String wheres = String.format("%s = %s", ComicsProvider.KEY_RESUME_DATA_ID, getBucketId(filepath));

			String[] projection = new String[]
			{
			    ComicsProvider.KEY_RESUME_RATING
			};

			cursor = resolver.query(ComicsProvider.RESUME_URI, projection, wheres, null, null);
			if (cursor == null)
				return rating;

			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				rating = cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_RATING));
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return rating;
	}

	/**
	 * 만화의 별점을 설정한다.
	 *
	 * @param rating 별점정보
	 * */
	static public void setRating(ContentResolver resolver, String filepath, int rating)
	{
		if ((resolver == null) || (filepath == null) || (filepath.length() == 0))
			return;

		// Updates the existing row, or inserts a minimal row that has no mime type, thumbnail or
		// position. updateResumeData later fills those in with its own update.
		if (hasResumeData(resolver, filepath))
		{
			ContentValues values = new ContentValues();

			values.put(ComicsProvider.KEY_RESUME_RATING, Integer.valueOf(rating));
			// Every rating change also refreshes the modification time in milliseconds.
			// deleteRecent and deleteAllRecent reset this same column to 0.
			values.put(ComicsProvider.KEY_RESUME_LAST_MODIFY, Long.valueOf(System.currentTimeMillis()));


			String wheres = String.format("%s = %s", ComicsProvider.KEY_RESUME_DATA_ID, getBucketId(filepath));

			try
			{
				resolver.update(ComicsProvider.RESUME_URI, values, wheres, null);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// For "/comics/vol1.zip" the title is "vol1". The path needs a dot after its last
			// slash, because substring throws when the end index is -1 or lies before the start.
			String title = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.lastIndexOf("."));

			ContentValues values = new ContentValues();

			values.put(ComicsProvider.KEY_RESUME_TITLE, title);
			values.put(ComicsProvider.KEY_RESUME_DATA, filepath);
			values.put(ComicsProvider.KEY_RESUME_DATA_ID, getBucketId(filepath));
			values.put(ComicsProvider.KEY_RESUME_RATING, Integer.valueOf(rating));
			values.put(ComicsProvider.KEY_RESUME_LAST_MODIFY, Long.valueOf(System.currentTimeMillis()));

			try
			{
				resolver.insert(ComicsProvider.RESUME_URI, values);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return;
	}


	/**
	 * Optionally saves info's bitmap as a thumbnail file, then writes all resume fields into the
	 * file's row, updating it if it exists or inserting it otherwise. Nothing is returned, and
	 * provider failures are only printed.
	 */
	public void updateResumeData(String filepath, comicsResumeInfo info)
	{
		if ((filepath == null) || (filepath.length() == 0))
			return;


		// thumbnail을 파일로 저장하고, 그 위치를 DB에 저장한다.
		if (info.getBitmap() != null)
		{
			File dir = new File(Utils.THUMBNAIL_FOLDER);
			// The folder must exist before the bitmap file is written into it.
			if (dir.exists() == false)
				dir.mkdirs();


			String thumbpath = Utils.makeThumbnailFilepath(filepath);
			// With no thumbnail path, the method returns before the row is touched, so position
			// and page are not saved either.
			if (thumbpath == null)
				return;

			// If saving fails, info keeps whatever thumbnail path it already had, which may be
			// null or one loaded earlier by getResumeData.
			if (Utils.saveBitmapToFile(thumbpath, info.getBitmap(), 90))
			{
				info.setThumbnailpath(thumbpath);
			}
		}

		String title = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.lastIndexOf("."));

		// The update branch leaves the path, ID and mime type columns unchanged, because the
		// matching row already holds them.
		if (hasResumeData(mContext.getContentResolver(), filepath))
		{
			ContentValues values = new ContentValues();

			values.put(ComicsProvider.KEY_RESUME_TITLE, title);
			values.put(ComicsProvider.KEY_RESUME_THUMBNAIL, info.getThumbnailpath());
			values.put(ComicsProvider.KEY_RESUME_POSITION, info.getPosition());
			values.put(ComicsProvider.KEY_RESUME_POSITION_INDEX, info.getPositionIndex());
			values.put(ComicsProvider.KEY_RESUME_PAGE, info.getPage());
			values.put(ComicsProvider.KEY_RESUME_RATING, info.getRating());
			values.put(ComicsProvider.KEY_RESUME_DIRECTION, info.getDirection());
			values.put(ComicsProvider.KEY_RESUME_LAST_MODIFY, Long.valueOf(System.currentTimeMillis()));


			String wheres = String.format("%s = %s", ComicsProvider.KEY_RESUME_DATA_ID, getBucketId(filepath));

			try
			{
				mContext.getContentResolver().update(ComicsProvider.RESUME_URI, values, wheres, null);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			ContentValues values = new ContentValues();

			values.put(ComicsProvider.KEY_RESUME_DATA, filepath);
			values.put(ComicsProvider.KEY_RESUME_DATA_ID, getBucketId(filepath));
			values.put(ComicsProvider.KEY_RESUME_TITLE, title);
			// Can be null when the extension has no known mime type.
			values.put(ComicsProvider.KEY_RESUME_MIME_TYPE, getMimeType(filepath));
			values.put(ComicsProvider.KEY_RESUME_THUMBNAIL, info.getThumbnailpath());
			values.put(ComicsProvider.KEY_RESUME_POSITION, info.getPosition());
			values.put(ComicsProvider.KEY_RESUME_POSITION_INDEX, info.getPositionIndex());
			values.put(ComicsProvider.KEY_RESUME_PAGE, info.getPage());
			values.put(ComicsProvider.KEY_RESUME_RATING, info.getRating());
			values.put(ComicsProvider.KEY_RESUME_DIRECTION, info.getDirection());
			values.put(ComicsProvider.KEY_RESUME_LAST_MODIFY, Long.valueOf(System.currentTimeMillis()));

			try
			{
				mContext.getContentResolver().insert(ComicsProvider.RESUME_URI, values);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the first matching row into info and returns true only when a row was found. The
	 * setters it calls also mark info as valid. The bitmap is never stored in the table, so info's
	 * bitmap is left as it was.
	 */
	public boolean getResumeData(String filepath, comicsResumeInfo info)
	{
		if ((filepath == null) || (filepath.length() == 0))
			return false;

		boolean ret = false;

		Cursor cursor = null;

		String wheres = String.format("%s = %s", ComicsProvider.KEY_RESUME_DATA_ID, getBucketId(filepath));

		try
		{
			String[] projection = new String[]
			{
				ComicsProvider.KEY_RESUME_TITLE,
				ComicsProvider.KEY_RESUME_MIME_TYPE,
				ComicsProvider.KEY_RESUME_THUMBNAIL,
				ComicsProvider.KEY_RESUME_POSITION,
				ComicsProvider.KEY_RESUME_POSITION_INDEX,
				ComicsProvider.KEY_RESUME_PAGE,
				ComicsProvider.KEY_RESUME_RATING,
				ComicsProvider.KEY_RESUME_DIRECTION,
				ComicsProvider.KEY_RESUME_LAST_MODIFY
			};

			cursor = mContext.getContentResolver().query(ComicsProvider.RESUME_URI, projection, wheres, null, null);
			if (cursor == null)
				return false;

			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				info.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_TITLE)));
				info.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_MIME_TYPE)));
				info.setThumbnailpath(cursor.getString(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_THUMBNAIL)));
				info.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_POSITION)));
				info.setPositionIndex(cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_POSITION_INDEX)));
				info.setPage(cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_PAGE)));
				info.setRating(cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_RATING)));
				info.setDirection(cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_DIRECTION)));
				info.setLastmodify(cursor.getLong(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_LAST_MODIFY)));


				ret = true;
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return ret;
	}


	/**
	 * Returns true when at least one resume row for the path's ID was removed. Bookmarks and
	 * thumbnail files for the path are not touched.
	 */
	static public boolean deleteResumeData(Context context, String filepath)
	{
		if ((filepath == null) || (filepath.length() == 0))
			return false;

   		int delete_count = 0;
   		try
		{
	   		String wheres = String.format("%s = %s", ComicsProvider.KEY_RESUME_DATA_ID, getBucketId(filepath));

	   		delete_count = context.getContentResolver().delete(ComicsProvider.RESUME_URI, wheres, null);

		}
   		catch (SQLException e)
		{
			e.printStackTrace();
		}
   		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
   		catch (Exception e)
		{
			e.printStackTrace();
		}

	    return (delete_count != 0);
	}

	/**
	 * Unlike the other lookups, this one matches the stored full path through a bound argument, so
	 * letter case must match exactly. Returns null when no row matches or the query fails.
	 */
	static public String getThumbnailFilepath(Context context, String filepath)
	{
		String thumbpath = null;
		Cursor cursor = null;

		ContentResolver resolver = context.getContentResolver();

		try
		{
			String wheres = String.format("%s=?", ComicsProvider.KEY_RESUME_DATA);

			String[] projection = new String[]
			{
			    ComicsProvider.KEY_RESUME_THUMBNAIL
			};

			cursor = resolver.query(ComicsProvider.RESUME_URI, projection, wheres, new String[] {filepath}, null);
			if ((cursor !=null) && (cursor.getCount() > 0))
			{
				cursor.moveToFirst();
				thumbpath = cursor.getString(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_THUMBNAIL));
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return thumbpath;
	}



	public void clearBookmark()
	{
		mBookmarklist.clear();
	}

	/**
	 * Answers from the in-memory list only, so it reflects the database only after getBookmarkList
	 * has loaded the current file.
	 */
	public boolean hasBookmark(int position)
	{
		if (mBookmarklist.size() == 0)
			return false;

		return mBookmarklist.contains(Integer.valueOf(position));
	}

	/**
	 * Inserts a new bookmark row on every call, so bookmarking the same position twice creates two
	 * rows. The position is added to the in-memory list only when the insert returned a URI.
	 */
	public boolean setBookmark(String filepath, int position, String thumbpath)
	{
		if ((filepath == null) || (filepath.length() == 0))
			return false;

		if (thumbpath == null)
			thumbpath = "";

		Uri uri = null;

		ContentValues values = new ContentValues();

		values.put(ComicsProvider.KEY_BOOKMARK_DATA, filepath);
		values.put(ComicsProvider.KEY_BOOKMARK_DATA_ID, getBucketId(filepath));
		values.put(ComicsProvider.KEY_BOOKMARK_THUMBNAIL, thumbpath);
		values.put(ComicsProvider.KEY_BOOKMARK_MIME_TYPE, getMimeType(filepath));
		values.put(ComicsProvider.KEY_BOOKMARK_POSITION, position);
		values.put(ComicsProvider.KEY_BOOKMARK_ADDED, Long.valueOf(System.currentTimeMillis()));

		try
		{
			uri = mContext.getContentResolver().insert(ComicsProvider.BOOKMARK_URI, values);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (uri != null)
		{
			mBookmarklist.add(position);
			return true;
		}

		return false;
	}


	public boolean deleteBookmark(String filepath, int position)
	{
		if ((filepath == null) || (filepath.length() == 0))
			return false;

		int delete_count = 0;
		String thumbfile = "";
	 	try
	 	{
			// Matches one file and one page position, for example "<data_id> = -123 AND <position>
			// = 5", using the column names held in ComicsProvider.
			String wheres = String.format("%s = %s AND %s = %d", ComicsProvider.KEY_BOOKMARK_DATA_ID, getBucketId(filepath),
					ComicsProvider.KEY_BOOKMARK_POSITION, Integer.valueOf(position));

			// Reads the thumbnail path before the delete, because the row that holds it is gone
			// afterwards. If several rows match, only the first row's thumbnail file is collected.
			Cursor c = mContext.getContentResolver().query(ComicsProvider.BOOKMARK_URI, new String[] { ComicsProvider.KEY_BOOKMARK_THUMBNAIL }, wheres, null, null);
			if ((c != null) && (c.getCount() > 0))
			{
				if (c.moveToNext())
				{
					thumbfile = c.getString(c.getColumnIndexOrThrow(ComicsProvider.KEY_BOOKMARK_THUMBNAIL));
				}
			}
			if (c != null)
				c.close();

			delete_count = mContext.getContentResolver().delete(ComicsProvider.BOOKMARK_URI, wheres, null);
	 	}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		// The thumbnail file is removed only after at least one row was actually deleted.
		if (delete_count > 0)
		{
			try
			{
				File file = new File(thumbfile);
				if (file.exists())
					file.delete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Boxing the int makes this call remove(Object), which drops the first equal element.
			// Passing a bare int would call remove(int) and treat the position as a list index.
			mBookmarklist.remove(new Integer(position));
			return true;
		}
		return false;
	}

	/**
	 * Deletes every bookmark row of the file and then each collected thumbnail file. It does not
	 * touch any instance's in-memory list, so callers holding a ComicsDB should reload it with
	 * getBookmarkList.
	 */
	static public boolean deleteBookmark(Context context, String filepath)
	{
		if ((filepath == null) || (filepath.length() == 0))
			return false;


		int delete_count = 0;
		List<String> arrayThumbpath = new ArrayList<String>();
	 	try
	 	{
			String wheres = String.format("%s = %s", ComicsProvider.KEY_BOOKMARK_DATA_ID, getBucketId(filepath));

			Cursor c = context.getContentResolver().query(ComicsProvider.BOOKMARK_URI, new String[] { ComicsProvider.KEY_BOOKMARK_THUMBNAIL }, wheres, null, null);
			if ((c != null) && (c.getCount() > 0))
			{
				String thumbfile;

				while (c.moveToNext() != false)
				{
					thumbfile = c.getString(c.getColumnIndexOrThrow(ComicsProvider.KEY_BOOKMARK_THUMBNAIL));

					arrayThumbpath.add(thumbfile);
				}
			}
			if (c != null)
				c.close();

			delete_count = context.getContentResolver().delete(ComicsProvider.BOOKMARK_URI, wheres, null);
	 	}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		if (delete_count > 0)
		{
			try
			{
				// A failure on one file ends the loop, so any thumbnail files after it are left on
				// disk.
				for (String thumbfile : arrayThumbpath)
				{
					File file = new File(thumbfile);
					if (file.exists())
						file.delete();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			arrayThumbpath.clear();

			return true;
		}
		return false;
	}


	/**
	 * Replaces the list's contents with one BookmarkDataInfo per bookmark of the file, newest
	 * first. If the file no longer exists on disk, it returns before clearing, so the list keeps
	 * its earlier contents.
	 */
	static public void getBookmarkDataInfo(ContentResolver resolver, String filepath, List<BookmarkDataInfo> list)
	{
		if (list == null)
			return;

		File file = new File(filepath);
		if (file.exists() == false)
			return;

		list.clear();


		Cursor c = null;
		try
		{
			String wheres = String.format("%s = %s", ComicsProvider.KEY_BOOKMARK_DATA_ID, getBucketId(filepath));
			// Sorts by the time each bookmark was added, latest first.
			String orderby = String.format("%s DESC", ComicsProvider.KEY_BOOKMARK_ADDED);

			c = resolver.query(ComicsProvider.BOOKMARK_URI,
					              new String[] { ComicsProvider.KEY_BOOKMARK_THUMBNAIL, ComicsProvider.KEY_BOOKMARK_MIME_TYPE,
					                             ComicsProvider.KEY_BOOKMARK_POSITION, ComicsProvider.KEY_BOOKMARK_ADDED },
					              wheres, null, orderby);
			if((c != null) && (c.getCount() > 0))
			{
				int position = 0;
				String thumbpath;
				long datetime = 0;
				while(c.moveToNext() != false)
				{
					position = c.getInt(c.getColumnIndexOrThrow(ComicsProvider.KEY_BOOKMARK_POSITION));
					thumbpath = c.getString(c.getColumnIndexOrThrow(ComicsProvider.KEY_BOOKMARK_THUMBNAIL));
					datetime= c.getLong(c.getColumnIndexOrThrow(ComicsProvider.KEY_BOOKMARK_ADDED));

					// The same title is derived for every row, from the file name between the last
					// slash and the last dot.
					String title = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.lastIndexOf("."));

					BookmarkDataInfo item = new BookmarkDataInfo();

					item.setLabel(title, true);
					item.setFilepath(filepath);
					item.setLastshotFile(thumbpath);
					item.setType(filepath);
					item.setPosition(position);
					item.setDatetime(datetime);

					list.add(item);
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(c != null)
				c.close();
		}
		return;
	}

	/**
	 * Asks the provider for a single COUNT(*) column and reads it by index 0, since that column
	 * has no fixed name. Returns 0 for an empty path or on any failure.
	 */
	static public int getBookmarkCount(ContentResolver resolver, String filepath)
	{
		if ((filepath == null) || (filepath.length() == 0))
			return 0;

		int count = 0;
		Cursor c = null;

		try
		{
			String wheres = String.format("%s = %s", ComicsProvider.KEY_BOOKMARK_DATA_ID, getBucketId(filepath));
			String[] projection = new String[]
			{
				"COUNT(*)"
			};

			c = resolver.query(ComicsProvider.BOOKMARK_URI, projection, wheres, null, null);
			if ((c != null) && (c.getCount() > 0))
			{
				c.moveToFirst();
				count = c.getInt(0);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(c != null)
				c.close();
		}
		return count;
	}

	public void getBookmarkList(String filepath)
	{
		// Cleared before the argument check, so an empty or null path leaves an empty list rather
		// than stale positions.
		mBookmarklist.clear();

		if ((filepath == null) || (filepath.length() == 0))
			return;


		Cursor c = null;
		try
		{
			String wheres = String.format("%s = %s", ComicsProvider.KEY_BOOKMARK_DATA_ID, getBucketId(filepath));

			c = mContext.getContentResolver().query(ComicsProvider.BOOKMARK_URI, new String[] { ComicsProvider.KEY_BOOKMARK_POSITION }, wheres, null, null);
			if((c != null) && (c.getCount() > 0))
			{
				int position = 0;
				while(c.moveToNext() != false)
				{
					position = c.getInt(c.getColumnIndexOrThrow(ComicsProvider.KEY_BOOKMARK_POSITION));
					mBookmarklist.add(Integer.valueOf(position));
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(c != null)
				c.close();
		}
		return;
	}

	/**
	 * Decides between update and insert for setRating and updateResumeData, by checking whether
	 * any row exists for the path's ID.
	 */
	private static boolean hasResumeData(ContentResolver resolver, String filepath)
	{
		if ((resolver == null) || (filepath == null) || (filepath.length() == 0))
			return false;

		boolean ret = false;
		Cursor cursor = null;

		try
		{
			String wheres = String.format("%s = %s", ComicsProvider.KEY_RESUME_DATA_ID, getBucketId(filepath));

			String[] projection = new String[]
			{
			    ComicsProvider.KEY_RESUME_ID
			};

			cursor = resolver.query(ComicsProvider.RESUME_URI, projection, wheres, null, null);
			if (cursor == null)
				return false;

			if (cursor.getCount() != 0)
				ret = true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return ret;
	}



	/**
	 * Does not delete any rows: it sets the modification time of every resume row to 0, because
	 * the where clause is null. Returns true unless an SQLException occurs. Other exceptions
	 * propagate to the caller.
	 */
	static public boolean deleteAllRecent(Context context)
	{
		boolean ret = false;

		ContentValues cv = new ContentValues();
		cv.put(ComicsProvider.KEY_RESUME_LAST_MODIFY, Integer.valueOf(0));

		try
		{
			context.getContentResolver().update(ComicsProvider.RESUME_URI, cv, null, null);
			ret = true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sets the modification time to 0 for one file's row. Returns true even when no row matched,
	 * and false only on SQLException.
	 */
	static public boolean deleteRecent(Context context, String filepath)
	{
		if ((filepath == null) || (filepath.length() == 0))
			return false;

		boolean ret = true;
		ContentValues cv = new ContentValues();
		cv.put(ComicsProvider.KEY_RESUME_LAST_MODIFY, Integer.valueOf(0));

		String wheres = String.format("%s = %s", ComicsProvider.KEY_RESUME_DATA_ID, getBucketId(filepath));

		try
		{
			context.getContentResolver().update(ComicsProvider.RESUME_URI, cv, wheres, null);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			ret = false;
		}


		return ret;
	}


	/**
	 * Carries resume fields between callers and updateResumeData or getResumeData. Most setters
	 * also mark the object valid, but setPositionIndex and setLastmodify do not. The bitmap exists
	 * only in memory and is used solely to write the thumbnail file.
	 */
	static public class comicsResumeInfo
	{
		private String  title   	= "";
		private int     position 	= 0;
		private int     position_index = 0;
		private int     page    	= 0;
		private int     rating   	= 0;
		/**
		 * Used as the mime type until a stored value is loaded.
		 */
		private String  mimeType	= "application/zip";
		private int     direction	= ComicConfig.ReadDirection.LEFT_RIGHT.value();
		private Bitmap  bitmap		= null;
		private String  thumbnailpath	= null;
		private long    lastmodify	= 0;

		/**
		 * Becomes true after any flagged setter runs, including those called by getResumeData, and
		 * returns to false on reset.
		 */
		private boolean isvalid 	= false;


		public comicsResumeInfo()
		{
			reset();
		}

		/**
		 * Restores the same values as the field initializers, so an object reused after reset
		 * behaves like a new one.
		 */
		public void reset()
		{
			title          = "";
			position       = 0;
			position_index = 0;
			page           = 0;
			rating         = 0;
			mimeType       = "application/zip";
			direction      = ComicConfig.ReadDirection.LEFT_RIGHT.value();
			bitmap         = null;
			thumbnailpath  = null;
			lastmodify     = 0;
			isvalid        = false;
		}

		public boolean isValid()
		{
			return isvalid;
		}

		public void setValid(boolean isvalid)
		{
			this.isvalid = isvalid;
		}

		public String getTitle()
		{
			return title;
		}

		public void setTitle(String title)
		{
			this.title = title;
			isvalid = true;
		}

		public int getPosition()
		{
			return position;
		}

		public void setPosition(int position)
		{
			this.position = position;
			isvalid = true;
		}

		public int getPositionIndex()
		{
			return position_index;
		}

		public void setPositionIndex(int index)
		{
			this.position_index = index;
		}

		public int getPage()
		{
			return page;
		}

		public void setPage(int page)
		{
			this.page = page;
			isvalid = true;
		}

		public int getRating()
		{
			return rating;
		}

		public void setRating(int rating)
		{
			this.rating = rating;
			isvalid = true;
		}

		public String getMimeType()
		{
			return mimeType;
		}

		public void setMimeType(String mimeType)
		{
			this.mimeType = mimeType;
			isvalid = true;
		}

		public int getDirection()
		{
			return direction;
		}

		public void setDirection(int direction)
		{
			this.direction = direction;
			isvalid = true;
		}

		public Bitmap getBitmap()
		{
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap)
		{
			this.bitmap = bitmap;
			isvalid = true;
		}

		public String getThumbnailpath()
		{
			return thumbnailpath;
		}

		public void setThumbnailpath(String thumbnailpath)
		{
			this.thumbnailpath = thumbnailpath;
			isvalid = true;
		}

		public long getLastmodify()
		{
			return lastmodify;
		}

		public void setLastmodify(long lastmodify)
		{
			this.lastmodify = lastmodify;
		}
	}
}
