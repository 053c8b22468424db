/*
 * Alphabet indexer that orders titles by comparing MediaStore.Audio.keyFor keys. It keeps a map
 * from each section's first list position to that section's letter, rebuilt whenever the cursor is
 * replaced or its data changes, so getTitle can label the row that starts a section.
 */
package com.renvirix.comicviewer.subclass;

import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseIntArray;
import android.widget.AlphabetIndexer;

public class BrowseAlphabetIndexer extends AlphabetIndexer {

    private SparseIntArray mTitleMap = null;

    public BrowseAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
        mTitleMap = new SparseIntArray(alphabet.length());
    }

    @Override
    protected int compare(String word, String letter) {
        final String wordstr = MediaStore.Audio.keyFor(word);
        final String l = MediaStore.Audio.keyFor(letter);
        // The prefix test uses the letter as given, while the ordering that follows compares the
        // two keys.
        if (wordstr.startsWith(letter)) {
            return 0;
        }
        return wordstr.compareTo(l);
    }

    @Override
    public void onChanged() {
        super.onChanged();
        initTitleMap();
    }

    @Override
    public void setCursor(Cursor cursor) {
        super.setCursor(cursor);
        initTitleMap();
    }

    private void initTitleMap() {
        if (mTitleMap != null) {
            mTitleMap.clear();
        }

        if (mDataCursor != null) {
            Object[] titles = getSections();
            for (int i = 0; i < titles.length; i++) {
                int position = getPositionForSection(i);
                // A section whose start position equals the row count has no rows, so it is left
                // out of the map.
                if (position < mDataCursor.getCount()) {
                    // A one-character string's hashCode equals its char value, e.g. "A" stores 65,
                    // which getTitle casts back to a char.
                    mTitleMap.put(position, String.valueOf(titles[i]).hashCode());
                }
            }
        }
    }

    public String getTitle(int index) {
        // SparseIntArray.get returns 0 for a missing key, so any position that does not start a
        // section yields null.
        int hashCode = mTitleMap.get(index);
        if (hashCode <= 0) {
            return null;
        }

        return String.valueOf((char) hashCode);
    }
}
