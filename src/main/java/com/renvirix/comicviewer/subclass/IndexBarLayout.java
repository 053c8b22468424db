/*
 * Turns touches on the index bar into list jumps. The touch height picks a character of
 * indexString, which is matched to its position in the full fast-scroll alphabet. That position is
 * the section passed to the list adapter's SectionIndexer, and the returned row is selected. A
 * toast shows the character each time it changes during a gesture. setListView must be given a
 * list whose adapter implements SectionIndexer; until then touches are not handled.
 */
package com.renvirix.comicviewer.subclass;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.renvirix.comicviewer.R;

public class IndexBarLayout extends LinearLayout {
    private SectionIndexer sectionIndexer = null;
    private ListView mListView = null;
    private Context mContext = null;
    private String indexString;
    /**
     * Last character toasted in the current gesture; it is cleared when the gesture ends so the
     * same letter can show again next time.
     */
    private String mOldString = "";

    private String fullindexString;
    private TextView mToastText;
    private Toast mToast;

    private void init() {
        // indexString is loaded only when the id matches, and onTouchEvent relies on it.
        if (this.getId() == R.id.section_indexer_layout) {
            Resources res = getResources();
            indexString = res.getString(R.string.index_bar_txt);
        }

        fullindexString = getResources().getString(R.string.fast_scroll_alphabet);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.index_toast, null);
        mToastText = (TextView) v.findViewById(R.id.toast_index_char);
        mToast = new Toast(mContext);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(200);
        mToast.setView(v);
    }

    public void hideToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    public IndexBarLayout(Context context) {
        this(context, null);
    }

    public IndexBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public void setListView(ListView listView) {
        mListView = listView;
        if (mListView != null) {
            // The adapter is read once here, so it must be set on the list before this call, and
            // it must implement SectionIndexer or the cast throws ClassCastException.
            sectionIndexer = (SectionIndexer) mListView.getAdapter();
        } else {
            sectionIndexer = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        char checkchar;
        int idx = 0;

        if (mListView == null) {
            return false;
        }

        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
            if (sectionIndexer == null) {
                return false;
            }

            int yPos = (int) event.getY();
            // Touches at or above the top edge are consumed without selecting anything.
            if (yPos <= 0) {
                return true;
            }

            // Uses the same length+1 slot height as IndexBar's drawing. E.g. a height of 270 with
            // 26 letters gives 10-pixel slots, so y=35 picks index 3, and any y past the last slot
            // is clamped to the last letter.
            int singleHeight = this.getMeasuredHeight() / (indexString.length() + 1);

            idx = yPos / singleHeight;

            if ((idx >= indexString.length())) {
                idx = indexString.length() - 1;
            } else if (idx < 0) {
                idx = 0;
            }

            checkchar = indexString.charAt(idx);
            idx = 0;

            // The loop keeps the last match; a character absent from the full alphabet leaves
            // index 0, the first section.
            for (int i = 0; i < fullindexString.length(); i++) {
                if (checkchar == fullindexString.charAt(i)) {
                    idx = i;
                }
            }

            int position = sectionIndexer.getPositionForSection(idx);
            // A section with no row position is consumed without moving the list.
            if (position == -1) {
                return true;
            }

            mListView.setSelection(position);

            // The toast is shown only when the letter changes, so dragging within one letter does
            // not re-show it.
            if (!mOldString.equals(String.valueOf(checkchar))) {
                mOldString = String.valueOf(checkchar);
                mToastText.setText(mOldString);
                mToast.show();
            }
        } else {
            mOldString = "";
        }
        // Returning true on ACTION_DOWN is what keeps the following ACTION_MOVE events coming to
        // this view.
        return true;
    }
}
