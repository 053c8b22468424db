/*
 * Builds one gallery row per recent entry, showing its thumbnail and label. getView reads the
 * entry from the inherited mList under the adapter's lock and inflates the gallery row layout only
 * when no row is offered for reuse. It keeps the image and text views in a ViewHolder set as the
 * row's tag, so reused rows skip the lookups.
 */
package com.renvirix.comicviewer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renvirix.comicviewer.R;
import com.renvirix.comicviewer.subclass.OwnerTextView;
import com.renvirix.comicviewer.subclass.ThumbnailView;

public class RecentGalleryAdapter extends BaseListAdapter {

    public RecentGalleryAdapter(Context context) {
        super(context);
    }

    private class ViewHolder {
        ThumbnailView image = null;
        OwnerTextView text = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileDataInfo data = null;

        // An out-of-range position, a failed get or a null entry returns convertView unchanged,
        // which is null when no row was offered.
        synchronized (this) {
            if (position >= mList.size()) {
                return convertView;
            }
            try {
                data = mList.get(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return convertView;
            } catch (Exception e) {
                e.printStackTrace();
                return convertView;
            }
        }

        if (data == null) {
            return convertView;
        }

        ViewHolder vh = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gallerylist_chiled, null);
            if (convertView == null) {
                return convertView;
            }
            vh = new ViewHolder();
            if (vh != null) {
                vh.image = (ThumbnailView) convertView.findViewById(R.id.recent_preview_image);
                vh.text = (OwnerTextView) convertView.findViewById(R.id.recent_preview_text);
                convertView.setTag(vh);
            }
        }
        else {
            vh = (ViewHolder) convertView.getTag();
        }

        // A reused row with no holder tag is returned as it was, without the new entry's data.
        if (vh != null) {
            if (vh.image != null) {
                vh.image.initThumbnailImage(data);
            }
            if (vh.text != null) {
                vh.text.setText(data.getLabel());
            }
        }

        return convertView;
    }
}
