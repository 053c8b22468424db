/*
 * Ordered collection of BaseImage pages, filled by a makeImageList overload either from archive
 * entries cached under a directory or from plain file paths. Each image gets its list position as
 * its index and this list as its container. getImageAt returns null for an index outside the list.
 */
package com.renvirix.comicviewer.subclass;

import android.content.Context;

import com.renvirix.compress.IEntryInfo;

import java.util.ArrayList;
import java.util.List;

public class BaseImageList implements IImageList {
    private List<BaseImage> mList;

    private Context mContext;

    public BaseImageList(Context context) {
        mContext = context;
        mList = new ArrayList<BaseImage>();
    }

    public void makeImageList(List<IEntryInfo> entryList, String cacheDir) {
        if (mList != null) {
            // The index restarts at 0 on each call while images are appended, so a second call
            // gives indexes that no longer match list positions.
            int index = 0;
            for (IEntryInfo entry : entryList) {
                BaseImage tempImage = new BaseImage(mContext);
                tempImage.buildImageInfo(this, index, entry.getFileName(), cacheDir);
                mList.add(tempImage);
                index++;
            }
        }
    }

    public void makeImageList(List<String> entryList) {
        if (mList != null) {
            int index = 0;
            for (String entry : entryList) {
                BaseImage tempImage = new BaseImage(mContext);
                tempImage.buildImageInfo(this, index, entry);
                mList.add(tempImage);
                index++;
            }
        }
    }

    @Override
    public void close() {
        // Clears the list without calling close on the images it held.
        mList.clear();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public IImage getImageAt(int index) {
        if (index < 0 || index >= mList.size()) {
            return null;
        }

        return mList.get(index);
    }

    @Override
    public boolean isEmpty() {
        return (mList.size() == 0);
    }

}
