/*
 * Shows bookmarks as an expandable list with one group per comic file and one child per saved
 * page. initAdapter reads per-comic bookmark counts from ComicsProvider, skips comics whose file
 * no longer exists, then fills every group's list through ComicsDB and sets mLoaded; until then
 * the list-facing getters report nothing. Selection lives on each BookmarkDataInfo: check taps go
 * to the onCheckClickListener with group and child positions, and removeCheckedItems deletes
 * checked rows from the provider, their thumbnails, and groups left empty. Group access is
 * synchronized on mGroup, except in expand and collapse.
 */
package com.renvirix.comicviewer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvirix.comicviewer.R;
import com.renvirix.comicviewer.database.ComicsDB;
import com.renvirix.comicviewer.database.ComicsProvider;
import com.renvirix.comicviewer.subclass.ThumbnailView;
import com.renvirix.comicviewer.subclass.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookmarkListAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Guarded by its own monitor; methods that change it call notifyDataSetChanged only after
	 * leaving the lock.
	 */
	private List<BookmarkDataInfo.BookmarkGroupInfo> mGroup = new ArrayList<BookmarkDataInfo.BookmarkGroupInfo>();
	/**
	 * Gates getGroupCount, getGroup, getChild and the child counts so the view never sees a
	 * half-built list.
	 */
	private boolean mLoaded = false;
	private String mPageFormat;

	private onCheckClickListener mCheckListener;
	
	
	public static class ViewGroupHolder{
		TextView textTitle = null;
		TextView textBookmark = null;
	}
	
	private class ViewHolder{
		ThumbnailView image = null;
		TextView fileAdded = null;
		TextView filePosition = null;
		ImageView check = null;
	}
	
	public interface onCheckClickListener{
		public void onCheckClick(int groupPosition, int childPosition);
	}
	
	public BookmarkListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mPageFormat = mContext.getResources().getString(R.string.toast_page);
	}	
	
	public void setOnCheckClickListener(onCheckClickListener l) {
		mCheckListener = l;
	}
	
	/**
	 * Rebuilds from scratch: mLoaded is false and the groups are empty for the whole rebuild, and
	 * because the getters also lock mGroup they wait until it finishes.
	 */
	public void initAdapter() {
		synchronized (mGroup) {
			mGroup.clear();
			mLoaded = false;
			Cursor c = null;
			
			try {
				String[] bookmarkColumns = {
						ComicsProvider.KEY_BOOKMARK_DATA,
						ComicsProvider.KEY_BOOKMARK_DATA_ID,
						"COUNT(*) AS _bookmark_count"
			    };
				// Each row carries a comic path, its data id and the number of bookmarks in the
				// count column named in the projection.
				c = mContext.getContentResolver().query(ComicsProvider.BOOKMARK_GROUP_URI, bookmarkColumns,
						null, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						final String sFile = c.getString(c.getColumnIndexOrThrow(ComicsProvider.KEY_BOOKMARK_DATA));
						File fComic = new File(sFile);
						// Bookmarks of comics no longer on storage are left out of the list but
						// stay in the provider.
						if (fComic.exists()) {
							int dataID = c.getInt(c.getColumnIndexOrThrow(ComicsProvider.KEY_BOOKMARK_DATA_ID));
							int bookmarkCount = c.getInt(c.getColumnIndexOrThrow("_bookmark_count"));
							BookmarkDataInfo.BookmarkGroupInfo infoGroup = new BookmarkDataInfo.BookmarkGroupInfo();
							infoGroup.setID(dataID);
							infoGroup.setFilepath(sFile);
							infoGroup.setLabel(sFile);
							infoGroup.setBookmarkCount(bookmarkCount);
							mGroup.add(infoGroup);
						}
					}
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}

			// Loads every group's bookmarks right away, so onGroupExpanded normally finds them
			// loaded; from here getBookmarkCount reports list sizes, not the queried counts.
			for (BookmarkDataInfo.BookmarkGroupInfo infoGroup : mGroup) {
				if (infoGroup != null && !infoGroup.isLoaded()) {
					ComicsDB.getBookmarkDataInfo(mContext.getContentResolver(), infoGroup.getFilepath(),
							infoGroup.getDatas());
					infoGroup.setLoaded(true);
				}
			}

			// Set even when the query failed, leaving an adapter that is loaded but empty.
			mLoaded = true;
		}
	}
	
	public boolean isLoaded() {
		return mLoaded;
	}
	
	public boolean hasCheckedItem() {
		synchronized (mGroup) {
			if (mGroup.size() == 0)
				return false;
			
			for (BookmarkDataInfo.BookmarkGroupInfo infoGroup : mGroup) {
				if (infoGroup != null) {
					List<BookmarkDataInfo> list = infoGroup.getDatas();
					if (list != null) {
						for (BookmarkDataInfo data : list) {
							if (data != null && data.isChecked())
								return true;
						}
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Compares paths case-insensitively and keeps scanning, so with duplicate matches the last
	 * index wins; -1 means no match, no groups or a null path.
	 */
	public int getGroupPositionByFilepath(String filepath) {
		synchronized (mGroup) {
			if (mGroup.size() == 0 || filepath == null)
				return -1;

			int grouppos = -1;
			for (int i = 0; i < mGroup.size(); i++) {
				final BookmarkDataInfo.BookmarkGroupInfo infoGroup = mGroup.get(i);
				if (infoGroup != null && filepath.equalsIgnoreCase(infoGroup.getFilepath())) {
					grouppos = i;
				}
			}
			return grouppos;
		}
	}
	
	public int getSelectedItemCount() {
		synchronized (mGroup) {
			if (mGroup.size() == 0)
				return 0;

			int count = 0;
			for (BookmarkDataInfo.BookmarkGroupInfo infoGroup : mGroup) {
				if (infoGroup != null) {
					List<BookmarkDataInfo> list = infoGroup.getDatas();
					if (list != null) {
						for (BookmarkDataInfo data : list) {
							if (data != null && data.isChecked())
								count++;
						}
					}
				}
			}
			return count;
		}
	}

	public void setCheckAllItems(boolean set) {
		synchronized (mGroup) {
			if (mGroup.size() == 0)
				return;
				
			for (BookmarkDataInfo.BookmarkGroupInfo infoGroup : mGroup) {
				if (infoGroup != null) {
					List<BookmarkDataInfo> list = infoGroup.getDatas();
					if (list != null) {
						for (BookmarkDataInfo data : list) {
							if (data != null)
								data.setChecked(set);
						}
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * True only if at least one group exists and no item anywhere is unchecked; groups with empty
	 * lists do not prevent it.
	 */
	public boolean isSelectedAll() {
		synchronized (mGroup) {
			if (mGroup.size() == 0)
				return false;

			for (BookmarkDataInfo.BookmarkGroupInfo infoGroup : mGroup) {
				if (infoGroup != null) {
					List<BookmarkDataInfo> list = infoGroup.getDatas();
					if (list != null) {
						for (BookmarkDataInfo data : list) {
							if (data != null && !data.isChecked())
								return false;
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * Returns null when there are no groups, otherwise an array that may be empty.
	 */
	private BookmarkDataInfo[] getCheckedItems() {
		synchronized (mGroup) {
			if (mGroup.size() == 0)
				return null;

			List<BookmarkDataInfo> list = new ArrayList<BookmarkDataInfo>();
			for (BookmarkDataInfo.BookmarkGroupInfo infoGroup : mGroup) {
				if (infoGroup != null) {
					List<BookmarkDataInfo> infolist = infoGroup.getDatas();
					if (infolist != null) {
						for (BookmarkDataInfo data : infolist) {
							if (data != null && data.isChecked())
								list.add(data);
						}
					}
				}
			}
			return list.toArray(new BookmarkDataInfo[list.size()]);
		}
	}

	public void removeCheckedItems() {
		synchronized (mGroup) {
			if (mGroup.size() == 0)
				return;
			 
			 // Loops over copies of the group list and of each child list, so removing from mGroup
			 // and the live child lists inside the loops does not throw
			 // ConcurrentModificationException.
			 List<BookmarkDataInfo.BookmarkGroupInfo> tempGroup = new ArrayList<BookmarkDataInfo.BookmarkGroupInfo>(mGroup);
			 for (BookmarkDataInfo.BookmarkGroupInfo infoGroup : tempGroup) {
				 if (infoGroup != null) {
					 List<BookmarkDataInfo> infoChild = infoGroup.getDatas();
					 if (infoChild != null) {
						 List<BookmarkDataInfo> tempChild = new ArrayList<BookmarkDataInfo>(infoChild); 
						 for (BookmarkDataInfo infoTemp : tempChild) {
							if (infoTemp != null && infoTemp.isChecked()) {
								 // A bookmark whose provider delete removed no row stays in the
								 // list, still checked.
								 if (deleteBookmark(infoTemp.getFilepath(), infoTemp.getPosition()))
									 infoChild.remove(infoTemp);
							}
						}
						tempChild.clear();
					 }
					 // Only loaded groups are dropped, since an unloaded group's list is empty
					 // before its data is read.
					 if (infoGroup.isLoaded() && infoChild != null && infoChild.size() == 0) {
						 mGroup.remove(infoGroup);
					 }
				 }
			 }
			 tempGroup.clear();
		}
		notifyDataSetChanged();
	}

	public void start() {
	}
	
	public void stop() {
		// Cleared before the groups, so concurrent getters already report nothing while the list
		// is being emptied.
		mLoaded = false;
		synchronized (mGroup) {
			mGroup.clear();
		}
		notifyDataSetChanged();
	}
	
	public void pause() {
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		synchronized (mGroup) {
			if (mGroup.size() == 0 || !mLoaded || groupPosition >= mGroup.size())
				return null;
					
			BookmarkDataInfo.BookmarkGroupInfo infoGroup = mGroup.get(groupPosition);
			if (infoGroup != null && infoGroup.isLoaded())
				return infoGroup.getResult(childPosition);
			
			return null;
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		synchronized (mGroup) {
			if (mGroup.size() == 0 || !mLoaded)
				return childPosition;	

			// Combines both positions, e.g. with 3 groups, group 2 child 1 gives 3 * 2 + 1 = 7;
			// hasStableIds reports these ids as stable.
			return mGroup.size() * groupPosition + childPosition;
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		synchronized (mGroup) {
			if (mGroup.size() == 0 || !mLoaded || groupPosition >= mGroup.size())
				return 0;
			
			BookmarkDataInfo.BookmarkGroupInfo infoGroup = mGroup.get(groupPosition);
			// getBookmarkCount gives the real list size once the group is loaded, the queried
			// count before.
			return infoGroup != null ? infoGroup.getBookmarkCount() : 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		synchronized (mGroup) {
			return mGroup.size() != 0 && mLoaded && groupPosition < mGroup.size() ? mGroup.get(groupPosition) : null;
		}
	}	
	
	@Override
	public int getGroupCount() {
		synchronized (mGroup) {
			return !mLoaded ? 0 : mGroup.size();
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Loads a group's bookmarks lazily if initAdapter had not, then records the expanded state on
	 * the group; unlike the getters it reads mGroup without taking the lock.
	 */
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		BookmarkDataInfo.BookmarkGroupInfo infoGroup = mGroup.get(groupPosition);
		if (infoGroup != null) {
			if (!infoGroup.isLoaded()) {
				ComicsDB.getBookmarkDataInfo(mContext.getContentResolver(), infoGroup.getFilepath(), 
						infoGroup.getDatas());
				infoGroup.setLoaded(true);
			}
			infoGroup.setExpanded(true);
		}
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		BookmarkDataInfo.BookmarkGroupInfo infoGroup = mGroup.get(groupPosition);
		if (infoGroup != null) {
			infoGroup.setExpanded(false);
		}
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		synchronized (mGroup) {
			// Group positions past the end return the recycled view unchanged.
			if (groupPosition >= mGroup.size())
				return convertView;

			BookmarkDataInfo.BookmarkGroupInfo infoGroup;
			try {
				infoGroup = mGroup.get(groupPosition);
			}catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
				return convertView;
			}
				
			if (infoGroup != null && infoGroup.isLoaded()) {
				final BookmarkDataInfo data = infoGroup.getResult(childPosition);

				if (data != null) {
					ViewHolder vh = null;
					
					// A freshly inflated row caches its child views in a ViewHolder stored as its
					// tag; recycled rows reuse that holder.
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.comic_list_child_bookmark, null);
						if (convertView == null){
							return convertView;
						}
						
						vh = new ViewHolder();
						
						if (vh != null){
							vh.image = (ThumbnailView) convertView.findViewById(R.id.comic_preview_image);
							vh.fileAdded = (TextView) convertView.findViewById(R.id.comic_file_added);
							vh.filePosition = (TextView) convertView.findViewById(R.id.comic_file_position);
							vh.check = (ImageView) convertView.findViewById(R.id.comic_file_check);
							convertView.setTag(vh);
						}
					} else {
						vh = (ViewHolder) convertView.getTag();
					}
					
					if (vh != null) {
						if (vh.image != null) {
			                vh.image.initThumbnailImage(data);
						}

						if (vh.fileAdded != null) {
							vh.fileAdded.setText(Utils.getTimeFormatString(data.getDatetime()));
						}
						
						if (vh.filePosition != null) {
							// Positions are stored zero-based, so position 0 is shown as page 1
							// through the toast_page format.
							vh.filePosition.setText(String.format(mPageFormat, data.getPosition() + 1));
						}
						
						if (vh.check != null) {
							// The icon's selected state mirrors the item's check flag and is only
							// set when the two differ.
							if (vh.check.isSelected() != data.isChecked())
								vh.check.setSelected(data.isChecked());
							// Keeps the check icon from taking focus so the row itself still
							// receives list clicks.
							vh.check.setFocusable(false);
							
							// A new listener on every bind captures the current positions, so a
							// recycled row never reports the positions of the row it showed
							// before.
							vh.check.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (mCheckListener != null) {
										mCheckListener.onCheckClick(groupPosition, childPosition);
									}
								}
							});
						}
					}
				}
			}
		}
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		synchronized (mGroup) {
			if (groupPosition >= mGroup.size())
				return convertView;

			BookmarkDataInfo.BookmarkGroupInfo infoGroup;
			try{
				infoGroup = mGroup.get(groupPosition);
			}catch(IndexOutOfBoundsException e){
				e.printStackTrace();
				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
				return convertView;
			}
				
			if (infoGroup != null) {
				ViewGroupHolder vh = null;
				
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.comic_bookmark_group_list, null);
					vh = new ViewGroupHolder();
					
					if(vh != null){
						vh.textTitle = (TextView) convertView.findViewById(R.id.bookmark_group_list_title);
						vh.textBookmark = (TextView) convertView.findViewById(R.id.bookmark_group_list_icon);
						convertView.setTag(vh);
					}
				}else{
					vh = (ViewGroupHolder) convertView.getTag();
				}
				
				if(vh != null){
					if (vh.textTitle != null) {
						vh.textTitle.setText(infoGroup.getLabel());
					}
			
					if (vh.textBookmark != null) {
						// Shows the loaded list size or, before loading, the count from the group
						// query.
						vh.textBookmark.setText(String.format("%d ", infoGroup.getBookmarkCount()));
					}
				}
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Returns true only when the provider reports at least one deleted row.
	 */
	private boolean deleteBookmark(String filepath, int position){
		if (filepath == null || filepath.length() == 0)
			return false;

		int delete = 0;
		String thumbpath = "";
		try {
			// Matches the bookmark by the comic's bucket id from ComicsDB and its page position.
			String where = String.format("%s = %s AND %s = %d", ComicsProvider.KEY_BOOKMARK_DATA_ID, ComicsDB.getBucketId(filepath), 
					ComicsProvider.KEY_BOOKMARK_POSITION, position);
			// The thumbnail path is read before the delete, because the row that holds it is gone
			// afterwards.
			Cursor c = mContext.getContentResolver().query(ComicsProvider.BOOKMARK_URI, new String[]{ComicsProvider.KEY_BOOKMARK_THUMBNAIL}, where, null, null);
			if (c != null && c.getCount() > 0) {
				if (c.moveToNext()) {
					thumbpath = c.getString(c.getColumnIndexOrThrow(ComicsProvider.KEY_BOOKMARK_THUMBNAIL));
				}
			}
			if (c != null) {
				c.close();
			}
			delete = mContext.getContentResolver().delete(ComicsProvider.BOOKMARK_URI, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The thumbnail file is removed only after its row was deleted; a failure while removing
		// it is printed and still counts as a successful delete.
		if (delete > 0) {
			try {
				File imagefile = new File(thumbpath);
				if (imagefile.exists()) 
					imagefile.delete(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}	
	}
}
