/*
 * Backs a single-choice color list in which each row shows a color swatch parsed from an entry
 * value and a checkable label from the matching entry. entries and entryValues are parallel arrays
 * read at the same position. The row count follows entryValues, so entries must be at least as
 * long. The row whose value equals the value given at construction is shown checked. Rows are
 * recycled through a ViewHolder stored as each row view's tag.
 */
package com.renvirix.comicviewer.preference;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.renvirix.comicviewer.ImageViewLayout;
import com.renvirix.comicviewer.R;

public class ColorSingleChoiceAdapter extends BaseAdapter {
    /**
     * Selected value, fixed at construction; each row's value is compared to it as a string to
     * decide the checked state.
     */
    private String mColorValue;
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private LayoutInflater mInflater = null;
    private Context mContext;

    public ColorSingleChoiceAdapter(Context context, CharSequence[] entries, CharSequence[] entryValues, String value) {
        super();
        mContext = context;
        mEntries = entries;
        mEntryValues = entryValues;
        mColorValue = value;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null value array gives an empty list rather than an exception.
        return (mEntryValues == null) ? 0 : mEntryValues.length;
    }

    @Override
    public Object getItem(int position) {
        return (mEntryValues == null) ? null : mEntryValues[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.color_list_item, null);

            holder = new ViewHolder();
            if (holder != null) {
                holder.mImageView = (ImageView) convertView.findViewById(R.id.color_preview);
                holder.mTextView = (CheckedTextView) convertView.findViewById(R.id.color_name);
                convertView.setTag(holder);
            }
        } else {
            // Recycled row: the holder saved in the tag avoids repeating the findViewById lookups.
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null) {
            String color = mEntryValues[position].toString();
            // The automatic value hides the swatch but keeps its space. Any other value must be a
            // string Color.parseColor accepts, or it throws IllegalArgumentException.
            if (ImageViewLayout.AUTO_BACKGROUND.equals(color)) {
                holder.mImageView.setVisibility(View.INVISIBLE);
            } else {
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mImageView.setBackgroundColor(Color.parseColor(color));
            }

            // The label comes from the parallel entries array at the same position as the value.
            holder.mTextView.setText(mEntries[position]);
            // With the value "#FF0000", only the row whose entry value is "#FF0000" is checked.
            // The explicit setChecked(false) matters because a recycled row keeps the check state
            // of the row it last showed.
            if (mEntryValues[position].toString().equals(mColorValue)) {
                holder.mTextView.setChecked(true);
            } else {
                holder.mTextView.setChecked(false);
            }
        }

        return convertView;
    }

    /**
     * Caches a row's swatch and label views so binding a recycled row needs no lookups.
     */
    public static class ViewHolder {
        ImageView mImageView;
        CheckedTextView mTextView;
    }
}
