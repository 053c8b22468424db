/*
 * Backs a list view with a FileDataInfo list and an alphabet indexer for fast scrolling.
 * setDataList swaps in the list, copies each label into a one-column MatrixCursor, points the
 * BrowseAlphabetIndexer at that cursor, notifies observers and then calls start(). Reads and the
 * swap are synchronized on the adapter itself, and stop() drops the list so the count falls to 0.
 */
package com.renvirix.comicviewer.adapter;

import android.content.Context;
import android.database.MatrixCursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.renvirix.comicviewer.R;
import com.renvirix.comicviewer.subclass.BrowseAlphabetIndexer;

import java.util.List;

public class BaseListAdapter extends BaseAdapter implements SectionIndexer{
	protected static final String TAG = "BaseListAdapter";
	protected Context mContext;
	protected final LayoutInflater mInflater;
	protected BrowseAlphabetIndexer mIndexer;
	protected MatrixCursor mCursor;
	protected List<FileDataInfo> mList;
	protected boolean mHasRecentGallery = true;
	protected int mUpfolderHeight = 0;

	public BaseListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mUpfolderHeight = context.getResources().getDimensionPixelSize(R.dimen.list_up_folder_item_height);
	}
	
	@Override
	public int getCount() {
		synchronized (this) {
			// A null list, as before the first setDataList or after stop(), counts as empty.
			return mList != null ? mList.size() : 0;
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (this) {
			// Positions at or past the end give null instead of throwing.
			return mList != null && position < mList.size() ? mList.get(position) : null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	public void setHasRecentGallery(boolean set) {
		mHasRecentGallery = set;
	} 
	
	public void start() {
	}
	
	public void stop() {
		mList = null;
	}
	
	public void pause() {
	}

	public void setDataList(List<FileDataInfo> list) {
		synchronized (this) {
			mList = list;
			if (mList != null) {
				String[] mCols = new String[] {
						"_title"
			    };

				// The previous cursor is closed before it is replaced, and the indexer is rebound
				// to the new one below.
				if (mCursor != null) {
					mCursor.close();
				}
				
				mCursor = new MatrixCursor(mCols);
				
				for (int i = 0 ; i < mList.size() ; i++) {
					FileDataInfo data = mList.get(i);
					mCursor.addRow(new Object[] {data.getLabel()});
				}
				
				// The indexer is created only on the first non-null list, so the section alphabet
				// from fast_scroll_alphabet is read once; later calls only rebind it through
				// setCursor.
				if (mIndexer == null) {
					//The mCursor set the column containing the text for the mIndexer
			        mIndexer = new BrowseAlphabetIndexer(mCursor, 0, mContext.getString(R.string.fast_scroll_alphabet));
				}
				mIndexer.setCursor(mCursor);				
								
				// A failure while notifying is logged and swallowed so that start() still runs
				// with the new list in place.
				try {
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception notifyDataSetChanged");
				}
				
				start();
			}
		}
	}
	
	/**
	 * Without an indexer, because no list has been set yet, every section maps to position 0.
	 */
	public int getPositionForSection(int sectionIndex) {
		return (mIndexer == null) ? 0 : mIndexer.getPositionForSection(sectionIndex);
	}
	
	public int getSectionForPosition(int position) {
		return 0;
	}
	
	public Object[] getSections() {
		return (mIndexer == null) ? null : mIndexer.getSections();
	}
}
