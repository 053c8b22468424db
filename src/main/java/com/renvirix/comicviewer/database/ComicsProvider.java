/*
 * Serves two SQLite tables in comics.db, bookmarks and resume records, through content URIs, and
 * adds title search suggestions and read-only file access. A static UriMatcher maps each incoming
 * URI to an integer code. The query, insert, update, delete and getType methods switch on that
 * code to pick the table, and for URIs that end in a row id they add an _id condition. Every
 * operation uses the single mDB opened in onCreate. Each write notifies observers of the URI it
 * touched, and query cursors watch the URI they were queried with.
 */
package com.renvirix.comicviewer.database;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

/**
 * 
 * The ComicsProvider generally supplies data about comic documents saved in the
 * local filesystem.<br>
 * The data that is saved includes:<br>
 * <ul>
 * <li>{@link #RESUME_URI} All the list data of the resume book.</li>
 * <li>{@link #BOOKMARK_URI} All the list data of the bookmarks.</li>
 * </ul>
 * 
 *
 */
public class ComicsProvider extends ContentProvider {

	// logging and exceptions
	private static final String TAG = "ComicsProvider";

	// Constants specifying content provider for persist data for Comics
	// application.
	public static final String BOOKMARK_ITEM_TYPE =
	    "vnd.android.cursor.item/vnd.iriver.k2.comics.bookmark"; // item

	/**
	 * These MIME types are returned by getType: the dir types for whole-table URIs, and the item
	 * types for URIs that end in a row id or a document id.
	 */
	public static final String BOOKMARK_DIR_TYPE =
	    "vnd.android.cursor.dir/vnd.iriver.k2.comics.bookmark"; // dir

	public static final String RESUME_ITEM_TYPE =
	    "vnd.android.cursor.item/vnd.iriver.k2.comics.resume"; // item
	
	public static final String RESUME_DIR_TYPE =
	    "vnd.android.cursor.dir/vnd.iriver.k2.comics.resume"; // dir
	
	public static final String BOOK_ITEM_TYPE =
		    "vnd.android.cursor.item/com.renvirix.comics.book"; // item
	
	public static final String BOOK_DIR_TYPE =
		    "vnd.android.cursor.dir/vnd.iriver.comics.book"; // dir
	
	public static final String SUGGEST_ITEM_TYPE =
			"vnd.android.cursor.item/com.renvirix.comics.suggest"; // item
		
	public static final String AUTHORITY = "com.renvirix.comicviewer.provider";

	public static final Uri BOOKMARK_URI =
	    Uri.parse("content://" + AUTHORITY + "/bookmark");
	
	public static final Uri BOOKMARK_GROUP_URI =
			Uri.parse("content://" + AUTHORITY + "/bookmark_group");
	
	public static final Uri RESUME_URI =
	    Uri.parse("content://" + AUTHORITY + "/resume");
	
	public static final String THUMBNAIL_URI_PREFIX = "\"content://" + AUTHORITY + "\" || ";
	
	// Constants & data for internal operations.
	private static final int BOOKMARK     = 1;
	/**
	 * These are UriMatcher codes, and the switch statements below branch on them. A URI that
	 * matches no pattern yields UriMatcher.NO_MATCH and falls to each switch's default branch.
	 */
	private static final int BOOKMARK_ID  = 2;
	private static final int BOOKMARK_GROUP  = 3;
	private static final int RESUME    = 4;
	private static final int RESUME_ID = 5;
	private static final int BOOK    = 6;
	private static final int BOOK_ID  = 7;
	private static final int SUGGEST = 8;

	private static final String BOOKMARK_TABLE = "bookmark";
	private static final String RESUME_TABLE = "resume";

	public static final String KEY_BOOKMARK_ID = BaseColumns._ID;
	/**
	 * Each index is the column's position in a cursor that returns every column in table order:
	 * _id 0, _data 1, _data_id 2, _mime_type 3, _thumb 4, _position 5, _added 6.
	 */
	public static final int INDEX_BOOKMARK_DATA = 1;
	public static final String KEY_BOOKMARK_DATA = "_data";
	public static final int INDEX_BOOKMARK_DATA_ID = 2;
	public static final String KEY_BOOKMARK_DATA_ID = "_data_id";
	public static final int INDEX_BOOKMARK_MIME_TYPE = 3;
	public static final String KEY_BOOKMARK_MIME_TYPE = "_mime_type";
	public static final int INDEX_BOOKMARK_THUMB = 4;
	public static final String KEY_BOOKMARK_THUMBNAIL = "_thumb";
	public static final int INDEX_BOOKMARK_POSITION = 5;
	public static final String KEY_BOOKMARK_POSITION = "_position";
	public static final int INDEX_BOOKMARK_ADDED = 6;
	public static final String KEY_BOOKMARK_ADDED = "_added";
	
	private static final String DATABASE_NAME = "comics.db";
	/**
	 * If an existing database file has a lower version, SQLiteOpenHelper calls onUpgrade; a new
	 * file goes through onCreate instead.
	 */
	private static final int DATABASE_VERSION = 5;
	
	/**
	 * The resume indexes follow the CREATE TABLE order, so _title sits at 3, before _mime_type.
	 * _position_index stays at 11 both in new tables and in upgraded ones, because ALTER TABLE
	 * appends the column last.
	 */
	public static final int INDEX_RESUME_TITLE = 3;
	public static final String KEY_RESUME_TITLE = "_title";
	public static final int INDEX_RESUME_DATA = 1;
	public static final String KEY_RESUME_DATA = "_data";
	public static final int INDEX_RESUME_DATA_ID = 2;
	public static final String KEY_RESUME_DATA_ID = "_data_id";
	public static final int INDEX_RESUME_MIME_TYPE = 4;
	public static final String KEY_RESUME_MIME_TYPE = "_mime_type";
	public static final int INDEX_RESUME_THUMB = 5;
	public static final String KEY_RESUME_THUMBNAIL = "_thumb";
	public static final int INDEX_RESUME_POSITION = 6;
	public static final String KEY_RESUME_POSITION = "_position";
	public static final int INDEX_RESUME_PAGE = 7;
	public static final String KEY_RESUME_PAGE = "_page";
	public static final int INDEX_RESUME_RATING = 8;
	public static final String KEY_RESUME_RATING = "_rating";
	public static final int INDEX_RESUME_DIRECTION = 9;
	public static final String KEY_RESUME_DIRECTION = "_direction";
	public static final int INDEX_RESUME_LAST_MODIFY = 10;
	public static final String KEY_RESUME_LAST_MODIFY = "_lastmodify";
	public static final String KEY_RESUME_ID = BaseColumns._ID;
	public static final int INDEX_RESUME_POSITION_INDEX = 11;
	public static final String KEY_RESUME_POSITION_INDEX = "_position_index";

	private static final UriMatcher mUriMatcher;

	// Pre-loading static area.
	static {
		// A "#" matches one numeric segment and a "*" matches any single segment. So resume/12
		// gives RESUME_ID, while resume/abc matches nothing, and book/<any text> gives BOOK_ID.
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(AUTHORITY, BOOKMARK_TABLE, BOOKMARK);
		mUriMatcher.addURI(AUTHORITY, BOOKMARK_TABLE + "/#", BOOKMARK_ID);
		mUriMatcher.addURI(AUTHORITY, BOOKMARK_TABLE + "_group", BOOKMARK_GROUP);
		mUriMatcher.addURI(AUTHORITY, RESUME_TABLE, RESUME);
		mUriMatcher.addURI(AUTHORITY, RESUME_TABLE + "/#", RESUME_ID);
		mUriMatcher.addURI(AUTHORITY, "book", BOOK);
		mUriMatcher.addURI(AUTHORITY, "book/*", BOOK_ID);
		// to get suggestions...
		mUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGEST);
		// This second pattern catches the suggest path with the typed text as one extra segment,
		// which query reads as the search string.
		mUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGEST);
	}

	// Reference to the database.
	private SQLiteDatabase mDB;

	private final boolean LOG_DEBUG = false;

	/**
	 * This helper creates or upgrades comics.db. Once it exists, the provider's onCreate only asks
	 * it for a database handle.
	 */
	private static class comicsDatabaseHelper extends SQLiteOpenHelper {

		private final boolean LOG_DEBUG = true;

		// SQL statement to create bookmark table.
		private static final String DATABASE_CREATE_BOOKMARK_TABLE =
		    "CREATE TABLE " + BOOKMARK_TABLE + " (" + KEY_BOOKMARK_ID
		        + " INTEGER primary key autoincrement, "
		        + KEY_BOOKMARK_DATA + " TEXT NOT NULL, "
		        + KEY_BOOKMARK_DATA_ID + " TEXT NOT NULL, "
		        + KEY_BOOKMARK_MIME_TYPE + " TEXT, "
		        + KEY_BOOKMARK_THUMBNAIL + " TEXT, "
		        + KEY_BOOKMARK_POSITION + " INTEGER, "
		        + KEY_BOOKMARK_ADDED + " INTEGER"
		        + ");";
		
		private static final String DATABASE_CREATE_RESUME_TABLE =
			    "CREATE TABLE " + RESUME_TABLE + " (" 
			        + KEY_RESUME_ID + " INTEGER primary key autoincrement, "
			        + KEY_RESUME_DATA + " TEXT NOT NULL, "
			        + KEY_RESUME_DATA_ID + " TEXT NOT NULL, "
			        + KEY_RESUME_TITLE + " TEXT, "
			        + KEY_RESUME_MIME_TYPE + " TEXT, "
			        + KEY_RESUME_THUMBNAIL + " TEXT, "
			        + KEY_RESUME_POSITION + " INTEGER, "
			        + KEY_RESUME_PAGE + " INTEGER, "
			        + KEY_RESUME_RATING + " INTEGER, "
			        + KEY_RESUME_DIRECTION + " INTEGER, "
			        + KEY_RESUME_LAST_MODIFY + " INTEGER, "
			        + KEY_RESUME_POSITION_INDEX + " INTEGER"
			        + ");";

		public comicsDatabaseHelper(Context context, String name,
		    SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables are created with the full current schema, including _position_index, so
			// a new database needs no upgrade step.
			db.execSQL(DATABASE_CREATE_BOOKMARK_TABLE);
			db.execSQL(DATABASE_CREATE_RESUME_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (LOG_DEBUG) {
				Log.w(TAG,
				    "Upgrading database from version " + oldVersion + " to "
				        + newVersion + ", which will destroy all old data");
			}
			// Databases older than version 5 only lack the _position_index column. For example,
			// going from 3 to 5 runs this single ALTER, and existing rows keep their data with
			// NULL in the new column.
			if (oldVersion < 5) {
				db.execSQL("ALTER TABLE resume ADD COLUMN _position_index INTEGER;");
			}
		}

	}
	
	/* Query type constants */
	private final int QUERY_TYPE_NULL = 0;
	private final int QUERY_TYPE_NORMAL = 1;
	private final int QUERY_TYPE_SUGGEST = 2;
	private final int QUERY_TYPE_BOOKMARK_GROUP = 3;
	/* Query mode */
	private int mQueryType = QUERY_TYPE_NORMAL;

	/**
	 * Clients must access the ComicsProvider using an object of the
	 * ContentResolver class and the ContentResolver object can be obtained from
	 * the method getContentResolver()
	 */
	@Override
	public boolean onCreate() {
		// Opening the database here triggers onCreate or onUpgrade in the helper whenever the file
		// is missing or older.
		comicsDatabaseHelper dbHelper = new comicsDatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		try {
			mDB = dbHelper.getWritableDatabase();
			int dbVer = mDB.getVersion();
			if (dbVer != DATABASE_VERSION) {
				Log.w(TAG, "Database version is incorrect !");
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			// If the writable open throws SQLiteException, the database falls back to read-only,
			// so later insert, update and delete calls will fail.
			mDB = dbHelper.getReadableDatabase();
		}
		// Returning false tells the platform that the provider could not start.
		return (mDB == null) ? false : true;
	}

	@Override
	public String getType(Uri uri) {
		// A bookmark_group URI is not listed here, so it reaches default and throws, even though
		// query accepts it.
		switch (mUriMatcher.match(uri)) {
		case BOOKMARK:
			return BOOKMARK_DIR_TYPE;
		case BOOKMARK_ID:
			return BOOKMARK_ITEM_TYPE;
		case RESUME:
			return RESUME_DIR_TYPE;
		case RESUME_ID:
			return RESUME_ITEM_TYPE;
			case BOOK:
				return BOOK_DIR_TYPE;
			case BOOK_ID:
				return BOOK_ITEM_TYPE;
			case SUGGEST:
				return SUGGEST_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch (mUriMatcher.match(uri)) {
			case BOOKMARK:
				// With a null or empty selection, every row of the table is removed.
				count = mDB.delete(BOOKMARK_TABLE, selection, selectionArgs);
				break;
			case RESUME:
				count = mDB.delete(RESUME_TABLE, selection, selectionArgs);
				break;

			case BOOKMARK_ID: {
				// The path segments of bookmark/7 are [bookmark, 7], so index 1 is the row id.
				String segment = uri.getPathSegments().get(1);
				// The id is combined with any caller selection. For example, bookmark/7 with
				// "_position>3" becomes "_id=7 AND (_position>3)", and selectionArgs still bind to
				// the caller's placeholders.
				count = mDB
						.delete(
								BOOKMARK_TABLE,
								KEY_BOOKMARK_ID
										+ "="
										+ segment
										+ (!TextUtils.isEmpty(selection) ? " AND ("
												+ selection + ')' : ""),
								selectionArgs);
				break;
			}
			case RESUME_ID: {
				String segment = uri.getPathSegments().get(1);
				count = mDB
						.delete(
								RESUME_TABLE,
								KEY_RESUME_ID
										+ "="
										+ segment
										+ (!TextUtils.isEmpty(selection) ? " AND ("
												+ selection + ')' : ""),
								selectionArgs);
				break;
			}
			
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Observers of the given URI are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Handles requests to insert a new row
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri insertedRowUri = null;

		// Use the incoming URI to determine what kind of row is being
		// inserted.
		switch (mUriMatcher.match(uri)) {
			// A trailing id on the URI is ignored, and the row gets a new autoincrement id.
			case BOOKMARK_ID:
			case BOOKMARK: {
				long rowID = mDB.insert(BOOKMARK_TABLE, null, initialValues);
				// SQLiteDatabase.insert returns -1 on failure, so only a positive id produces a
				// result URI such as bookmark/42. Anything else reaches the SQLException below.
				if (rowID > 0) {
					insertedRowUri = ContentUris.withAppendedId(BOOKMARK_URI, rowID);
					getContext().getContentResolver().notifyChange(insertedRowUri,
							null);
					return insertedRowUri;
				}
				break;
			}
			
			case RESUME_ID:
			case RESUME: {
				long rowID = mDB.insert(RESUME_TABLE, null, initialValues);
				if (rowID > 0) {
					insertedRowUri = ContentUris.withAppendedId(RESUME_URI, rowID);
					getContext().getContentResolver().notifyChange(insertedRowUri,
							null);
					return insertedRowUri;
				}
				break;
			}
		}
		
		// Throw an exception if the row could not be inserted or the uri
		// is not a bookmark or resume uri.
		throw new SQLException("Failed to insert row into " + uri);
	}

	// Synchronized, as mQueryType is shared by the binder threads that query at once.
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
	    String[] selectionArgs, String sortOrder) {

		Cursor c = null;
		// Constructs a new query builder and sets its table name
		mQueryType = QUERY_TYPE_NORMAL;
		String query = "";
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		synchronized (qb) {
			// Set the table being queried
			switch (mUriMatcher.match(uri)) {
				case BOOKMARK:
					qb.setTables(BOOKMARK_TABLE);
					break;
				case RESUME:
				case BOOK:
					qb.setTables(RESUME_TABLE);
					break;
				case RESUME_ID:
					qb.setTables(RESUME_TABLE);
					// The numeric id segment goes into the WHERE clause that the builder prepends
					// to the caller's selection.
					qb.appendWhere(KEY_RESUME_ID + "=" + uri.getPathSegments().get(1));
					break;
				case BOOKMARK_ID:
					qb.setTables(BOOKMARK_TABLE);
					qb.appendWhere(KEY_BOOKMARK_ID + "=" + uri.getPathSegments().get(1));
					break;
				case BOOK_ID:
					qb.setTables(RESUME_TABLE);
					qb.appendWhere(KEY_RESUME_DATA_ID + "=");
					// Document ids are free text, so the segment is quoted as an SQL string
					// literal rather than concatenated as a number.
					qb.appendWhereEscapeString(uri.getPathSegments().get(1));
					break;
				case BOOKMARK_GROUP:
					// The group query below groups by _data, so each document path yields one row;
					// SQLite takes the other columns from one row of each group.
					mQueryType = QUERY_TYPE_BOOKMARK_GROUP;
					qb.setTables(BOOKMARK_TABLE);
					break;
				case SUGGEST:
					mQueryType = QUERY_TYPE_SUGGEST;
					uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
					// For search_suggest_query/spider, this gives "spider".
					query = uri.getLastPathSegment();
					break;
				default:
					// An unmatched URI runs none of the branches below, so the method returns a
					// null cursor instead of throwing.
					mQueryType = QUERY_TYPE_NULL;
					break;
			}
	
			String orderBy;
			if (mQueryType == QUERY_TYPE_NORMAL) {
				// If no sort order is specified use the default
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = null; // retrieves records in an unknown order!
				} else {
					orderBy = sortOrder;
				}
				// Without a sort order, SQLite returns rows in whatever order it scans them.
				c = qb.query(mDB, projection, selection, selectionArgs, null, null,
						orderBy);
			} else if (mQueryType == QUERY_TYPE_BOOKMARK_GROUP) {
				// One row per bookmarked document
				c = qb.query(
						mDB, projection, selection, selectionArgs, 
						KEY_BOOKMARK_DATA, null, null, null);
			} else if (mQueryType == QUERY_TYPE_SUGGEST) {
				// Suggestions always read from the resume table, whatever URI was matched.
				qb.setTables(RESUME_TABLE);
				// The aliases rename columns to SearchManager's suggestion column names, which the
				// search UI reads for the intent data id, the icon URI and the display text.
				String[] suggest_projection = new String[] {
						KEY_RESUME_DATA_ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, 
						THUMBNAIL_URI_PREFIX + KEY_RESUME_THUMBNAIL + " AS " + SearchManager.SUGGEST_COLUMN_ICON_1, 
						KEY_RESUME_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1
				};
				// The value is bound with %% on both sides, so any title containing the typed text
				// matches. For example, "spider" finds "Amazing Spider Tales", sorted by title A
				// to Z.
				String suggest_selection = String.format("%s LIKE ?", KEY_RESUME_TITLE);
				c = qb.query(mDB, 
						suggest_projection, 
						suggest_selection, 
						new String[] {"%%" + query + "%%"}, 
						null, 
						null, 
						KEY_RESUME_TITLE + " ASC");
			}
	
			// Registering the URI makes the cursor refresh when a later write calls notifyChange
			// on it.
			if (c != null) {
				// Tell the cursor what uri to watch, so it knows when its
				// source data changes
				c.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
	    String[] selectionArgs) {
		int count = 0;
		// The matching and the id-plus-selection combination mirror delete. Only the four table
		// and row URIs are accepted; any other URI throws.
		switch (mUriMatcher.match(uri)) {
			case BOOKMARK:
				count = mDB.update(BOOKMARK_TABLE, values, selection, selectionArgs);
				break;
			case RESUME:
				count = mDB.update(RESUME_TABLE, values, selection, selectionArgs);
				break;

			case BOOKMARK_ID: {
				String segment = uri.getPathSegments().get(1);
				count = mDB
						.update(
								BOOKMARK_TABLE,
								values,
								KEY_BOOKMARK_ID
										+ "="
										+ segment
										+ (!TextUtils.isEmpty(selection) ? " AND ("
												+ selection + ')' : ""),
								selectionArgs);
				break;
			}
			case RESUME_ID: {
				String segment = uri.getPathSegments().get(1);
				count = mDB
						.update(
								RESUME_TABLE, 
								values,
								KEY_RESUME_ID
										+ "="
										+ segment
										+ (!TextUtils.isEmpty(selection) ? " AND ("
												+ selection + ')' : ""),
								selectionArgs);
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even if no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		StringBuilder sBuf = new StringBuilder();
		sBuf.append("file://");
		sBuf.append(uri.getPath());
		
		File f = null;
		try {
			// URI.create throws on malformed text, such as a path with spaces. File(URI) throws
			// for a URI that is not an absolute hierarchical file URI; both cases leave f null.
			f = new File(URI.create(sBuf.toString()));
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		ParcelFileDescriptor pfd = null;
		try {
			// The file is always opened read-only, whatever mode the caller passes.
			pfd = (f == null) ? null : ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every earlier failure ends here as a FileNotFoundException that carries the original
		// URI.
		if (pfd == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return pfd;
	}
}
