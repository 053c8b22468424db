/*
 * Builds rows for a file browser list from the inherited mList of FileDataInfo entries, in one of
 * two layouts chosen by mListMode. getView picks getNormalView or getThumbnailView. Each of those
 * reads the entry at the position under a lock, inflates its layout only when no row is offered
 * for reuse, and caches the looked-up child views in a ViewHolder stored as the row's tag. The
 * thumbnail row also shows file size, reading progress and bookmark count, and hides them for
 * folders. The mode starts as thumbnail, and getItemViewType keeps recycled rows of the two
 * layouts apart.
 */
package com.renvirix.comicviewer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvirix.comicviewer.R;
import com.renvirix.comicviewer.subclass.ThumbnailView;
import com.renvirix.comicviewer.subclass.Utils;

public class BrowseListAdapter extends BaseListAdapter {
    /**
     * Mode values double as the view type codes returned by getItemViewType, so they must stay 0
     * and 1 while getViewTypeCount returns 2.
     */
    public static final int BROWSE_MODE_NORMAL = 0;
    public static final int BROWSE_MODE_THUMBNAIL = 1;

    private int mListMode = BROWSE_MODE_THUMBNAIL;

    public BrowseListAdapter(Context context) {
        super(context);

    }

    /**
     * Stores any int without checking it; getView and getItemViewType treat every value other than
     * BROWSE_MODE_NORMAL as thumbnail mode. Nothing here redraws the list, so rows already shown
     * keep their layout until they are requested again.
     */
    public void setDisplayMode(int mode) {
        mListMode = mode;
    }

    /**
     * Child views are found once per inflated row and kept in its tag, so reused rows skip
     * findViewById; fields the simple layout lacks stay null.
     */
    private class ViewHolder {
        ThumbnailView image = null;
        TextView textTitle = null;
        TextView fileSize = null;
        ProgressBar progress = null;
        TextView progressText = null;
        TextView bookmarkText = null;
        ViewGroup progressLayout = null;
        ImageView listDivider = null;
    }

    private View getNormalView(int position, View convertView) {
        FileDataInfo data;
        // The size check and the get run together under the adapter's lock. An out-of-range
        // position, a failed get or a null entry makes this method return null instead of a row.
        synchronized (this) {
            if (position >= mList.size()) {
                return null;
            }
            try {
                data = mList.get(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        if (data == null) {
            return null;
        }

        ViewHolder vh = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comic_list_child_simple, null);
            if (convertView == null) {
                return convertView;
            }
            vh = new ViewHolder();
            if (vh != null) {
                // Only the image and title are looked up in the simple layout, so the other holder
                // fields stay null for these rows.
                vh.image = (ThumbnailView) convertView.findViewById(R.id.comic_preview_image);
                vh.textTitle = (TextView) convertView.findViewById(R.id.comic_file_name);
                convertView.setTag(vh);
            }
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        if (vh == null) {
            return convertView;
        }

        if (vh.image != null) {
            vh.image.initNormalImage(data);
        }
        if (vh.textTitle != null) {
            vh.textTitle.setText(data.getLabel());
        }

        return convertView;
    }

    private View getThumbnailView(int position, View convertView) {
        FileDataInfo data;

        // This locks on the list object itself, not on the adapter as getNormalView does. On a bad
        // position, a failed get or a null entry it hands back convertView unchanged, which may be
        // null.
        synchronized (mList) {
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
            convertView = mInflater.inflate(R.layout.comic_list_child, null);
            if (convertView == null) {
                return convertView;
            }

            vh = new ViewHolder();
            if (vh != null) {
                vh.image = (ThumbnailView) convertView.findViewById(R.id.comic_preview_image);
                vh.textTitle = (TextView) convertView.findViewById(R.id.comic_file_name);
                vh.fileSize = (TextView) convertView.findViewById(R.id.comic_file_size);
                vh.progressLayout = (ViewGroup) convertView.findViewById(R.id.comic_file_progress_layout);
                if (vh.progressLayout != null) {
                    vh.progress = (ProgressBar) vh.progressLayout.findViewById(R.id.comic_file_progress);
                    vh.progressText = (TextView) vh.progressLayout.findViewById(R.id.comic_file_progress_text);
                    vh.bookmarkText = (TextView) vh.progressLayout.findViewById(R.id.bookmark_item_icon);
                }
                vh.listDivider = (ImageView) convertView.findViewById(R.id.comic_list_divider_image);
                convertView.setTag(vh);
            }
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        if (vh == null) {
            return convertView;
        }

        // Every field hidden or cleared for folders is set back in the default branch, because a
        // row recycled from a folder entry would otherwise stay hidden or empty.
        switch (data.getType()) {
            case FileDataInfo.TYPE_FOLDER:
            case FileDataInfo.TYPE_UP_FOLDER: {
                if (vh.progressLayout != null) {
                    vh.progressLayout.setVisibility(View.GONE);
                    if (vh.progressText != null) {
                        vh.progressText.setText(null);
                    }
                    if (vh.bookmarkText != null) {
                        vh.bookmarkText.setText(null);
                    }
                }
                if (vh.fileSize != null) {
                    vh.fileSize.setVisibility(View.GONE);
                    vh.fileSize.setText(null);
                }
                if (vh.listDivider != null) {
                    // The divider is made INVISIBLE rather than GONE, so it still takes up its
                    // space in folder rows.
                    vh.listDivider.setVisibility(View.INVISIBLE);
                }
                break;
            }

            default: {
                if (vh.progressLayout != null) {
                    // With a page count, the bar runs from 0 to page and the text shows the
                    // zero-based position as one-based: position 4 of 20 pages sets progress 4 and
                    // shows (5/20). Without a page count, bar and text are reset so a reused row
                    // shows no old progress.
                    if (data.getPage() > 0) {
                        vh.progress.setMax(data.getPage());
                        vh.progress.setProgress(data.getPosition());
                        vh.progressText.setText(String.format("(%d/%d)", data.getPosition() + 1, data.getPage()));
                    } else {
                        vh.progress.setMax(0);
                        vh.progress.setProgress(0);
                        vh.progressText.setText(null);
                    }
                    if (vh.bookmarkText != null) {
                        // A zero count hides the label; otherwise it shows the count followed by a
                        // space, so 3 becomes "3 ".
                        if (data.getBookmarkCount() == 0) {
                            vh.bookmarkText.setVisibility(View.GONE);
                        } else {
                            vh.bookmarkText.setText(String.format("%d ", data.getBookmarkCount()));
                            vh.bookmarkText.setVisibility(View.VISIBLE);
                        }
                    }
                    vh.progressLayout.setVisibility(View.VISIBLE);
                }
                if (vh.fileSize != null) {
                    // The byte size is cut to whole kilobytes by long division before formatting,
                    // so 2047 bytes pass as 1 and anything under 1024 bytes passes as 0.
                    vh.fileSize.setText(Utils.calculUnitKB(data.getFileSize() / 1024));
                    vh.fileSize.setVisibility(View.VISIBLE);
                }
                if (vh.listDivider != null) {
                    vh.listDivider.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        // Image and title are set for every entry type after the switch, whichever branch ran.
        if (vh.image != null) {
            vh.image.initThumbnailImage(data);
        }
        if (vh.textTitle != null) {
            vh.textTitle.setText(data.getLabel());
        }

        return convertView;
    }

    // The two modes inflate different layouts, so the list recycles their rows apart.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any mode other than normal maps to the thumbnail type, so the result is always 0 or 1,
        // within the count of 2 above.
        return mListMode == BROWSE_MODE_NORMAL ? BROWSE_MODE_NORMAL : BROWSE_MODE_THUMBNAIL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null list makes this return null for every position.
        if (mList == null) {
            return null;
        }

        if (mListMode == BROWSE_MODE_NORMAL) {
            return getNormalView(position, convertView);
        }
        return getThumbnailView(position, convertView);
    }

}
