package com.renvirix.comicviewer;

import android.graphics.Bitmap;

/**
 * Fixed number of bitmaps keyed by page position; mPos -1 marks a free slot.
 */
public class BitmapCache implements ImageViewTouchBase.Recycler {

	public static class Entry {
		int mPos;
		Bitmap mBitmap;

		public Entry() {
			clear();
		}

		public void clear() {
			mPos = -1;
			mBitmap = null;
		}
	};

	private final Entry[] mCache;
	private ImageViewLayout mViewImageLayout;
	private FileLibrary mLibrary;
	
	// size is the number of bitmaps in the cache.
	public BitmapCache(ImageViewLayout viewImageLayout, FileLibrary library, int size) {
		mLibrary = library;
		mViewImageLayout = viewImageLayout;
		mCache = new Entry[size];
		for (int i = 0; i < mCache.length; ++i) {
			mCache[i] = new Entry();
		}
	}

	private Entry findEntry(int pos) {
		for (Entry e : mCache) {
			if (pos == e.mPos)
				return e;
		}
		return null;
	}

	// Get the bitmap associated with the given image number (pos). returns null
	// if the bitmap is not in the cache.
	synchronized public Bitmap getBitmap(int pos) {
		Entry entry = findEntry(pos);
		if (entry != null) 
			return entry.mBitmap;
		else
			return null;
	}

	// Update the cache for the bitmap numbered curPos. A free entry is used if
	// there is one; otherwise an entry is replaced, chosen by cyclic distance:
	// the farthest one when direction is 1, else the nearest one.
	// 
	// curPos: specify the bitmap number that will replace an existing cache
	// entry. seqSize: the total number of bitmaps for the current
	// sequence. direction: 1 when moving forward. bm: the updated bitmap
	// to be inserted into the cache.
	synchronized public void put(int curPos, int direction, int seqSize,
			Bitmap bm) {
		// If the position is already cached, the old bitmap stays and bm is neither stored nor
		// recycled.
		Entry cacheEntry = findEntry(curPos);
		
		if (cacheEntry == null) {
			Entry entry = null;
			int bestDist = -1;
			int bestMinDist = seqSize;
			
			for (Entry e : mCache) {
				if (e.mPos == -1) {
					entry = e;
					break;
				}
				int dist;

				// entries after the current position are measured with
				// wrap-around.
				if (direction == 1) {
					// Distance counts how far behind curPos an entry is, with wrap-around. With
					// seqSize 10 and curPos 2, entry 8 gives 4 and entry 1 gives 1. Forward evicts
					// the largest; on a tie the later entry wins.
					dist = (e.mPos > curPos) ? (curPos + seqSize - e.mPos)
							: (curPos - e.mPos);
					if (dist >= bestDist) {
						bestDist = dist;
						entry = e;
					}
				}
				else {
					dist = (e.mPos > curPos) ? (curPos + seqSize - e.mPos)
							: (curPos - e.mPos);

					// Backward evicts the entry nearest behind curPos.
					if (dist <= bestMinDist) {
						bestMinDist = dist;
						entry = e;
					}
				}
			}

			// Recycle the replaced bitmap only if the layout no longer shows it.
			if ( (entry.mBitmap != null) && 
			     (mViewImageLayout != null) && 
			     !mViewImageLayout.hasBitmapPosition(entry.mPos) ) {
				// A bitmap still shown by the layout is not recycled and its extracted file is
				// kept, though the entry is reused.
				entry.mBitmap.recycle();
				if (null != mLibrary){
					mLibrary.deleteExtractFile(entry.mPos);
				}
			}
			
			entry.mPos = curPos;
			entry.mBitmap = bm;
		}

	}

	// Clear the cache.
	synchronized public void clear() {
		// Recycles every held bitmap whether or not it is on screen.
		for (Entry e : mCache) {
			if (e.mBitmap != null)
			{
				e.mBitmap.recycle();
				if (null != mLibrary)
					mLibrary.deleteExtractFile(e.mPos);
			}
			e.clear();
		}
	}

	// Does cache have a bitmap for the given position.
	synchronized public boolean hasBitmap(int pos) {
		Entry entry = findEntry(pos);
		return (entry != null);
	}

	@Override
	synchronized public void recycle(Bitmap b) {
		for (Entry e : mCache) {
			// Bitmaps held by an occupied entry are owned by the cache and are released only on
			// eviction or clear.
			if (e.mPos != -1 && e.mBitmap == b) {
				return;
			}
		}
		
		b.recycle();
	}
}
