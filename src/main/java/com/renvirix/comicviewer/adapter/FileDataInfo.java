/*
 * Holds what the browser shows for one file-system entry: label, path, type code, byte size, saved
 * reading position, page count, rating, bookmark count and a checked flag. The type code comes
 * from setUpFolder or from setType; for files, setType matches the extension against the lists in
 * IDataInfo. compareTo orders the up-folder entry first and folders next, and leaves files tied.
 */
package com.renvirix.comicviewer.adapter;

public class FileDataInfo implements IDataInfo {
    private String sLabel;
    private String sPath;
    private int rating;
    private long lFileSize;
    private int nType;
    private String sLastshotFile;
    private boolean bCheck;
    private int position;
    private int page;
    private int bookmark;

    /**
     * After the field setup, clear() runs, so a new instance ends with an empty last-shot file
     * string instead of null, and with a zero size.
     */
    public FileDataInfo() {
        sLabel = "";
        sPath = "";
        rating = 0;
        nType = TYPE_NULL;
        sLastshotFile = null;
        bCheck = false;
        position = 0;
        page = 0;
        bookmark = 0;
        clear();
    }

    /**
     * Resets everything except rating, which keeps its value.
     */
    public void clear() {
        sLabel = "";
        sPath = "";
        nType = TYPE_NULL;
        sLastshotFile = "";
        lFileSize = 0;
        bCheck = false;
        position = 0;
        page = 0;
        bookmark = 0;
    }

    public void setFileSize(long filesize) {
        lFileSize = filesize;
    }

    public long getFileSize() {
        return lFileSize;
    }

    @Override
    public void setChecked(boolean isChecked) {
        bCheck = isChecked;
    }

    @Override
    public boolean isChecked() {
        return bCheck;
    }

    public void setUpFolder() {
        nType = TYPE_UP_FOLDER;
    }

    /**
     * Takes the text after the last dot, or the whole name when there is no dot, because
     * lastIndexOf gives -1 and the substring then starts at 0. So "vol1.CBZ" gives TYPE_COMICS,
     * "cover.png" gives TYPE_IMAGES, and "readme.txt", an empty name or a null name gives
     * TYPE_NULL.
     */
    public static int getType(String filename) {
        int nType = TYPE_NULL;

        if (filename == null || filename.length() == 0) {
            return nType;
        }

        String sExt = filename.substring(filename.lastIndexOf(".") + 1);
        sExt = sExt.toLowerCase();

        for (int i = 0; i < mComicExt.length; i++) {
            if (sExt.equalsIgnoreCase(mComicExt[i]) == true) {
                nType = TYPE_COMICS;
                break;
            }
        }
        // The image list is checked after the comic list, so an extension in both lists would end
        // as TYPE_IMAGES.
        for (int i = 0; i < mImagesExt.length; i++) {
            if (sExt.equalsIgnoreCase(mImagesExt[i]) == true) {
                nType = TYPE_IMAGES;
                break;
            }
        }

        return nType;
    }

    /**
     * The folder flag wins over the name, which is not looked at for folders.
     */
    public void setType(boolean bFolder, String filename) {
        if (bFolder == true) {
            nType = TYPE_FOLDER;
        } else {
            nType = getType(filename);
        }
    }

    @Override
    public int getType() {
        return nType;
    }

    @Override
    public void setLabel(String Label, boolean bFile) {
        if (bFile) {
            int nExt = Label.lastIndexOf(".");
            if (nExt > 0) {
                sLabel = Label.substring(0, nExt);
            }
            else {
                sLabel = Label;
            }
        }
        else {
            sLabel = Label;
        }
    }

    @Override
    public String getLabel() {
        return sLabel;
    }

    @Override
    public void setFilepath(String Path) {
        sPath = Path;
    }

    @Override
    public String getFilepath() {
        return sPath;
    }

    @Override
    public void setLastshotFile(String lastshotfile) {
        sLastshotFile = lastshotfile;
    }

    @Override
    public String getLastshotFile() {
        return sLastshotFile;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getBookmarkCount() {
        return bookmark;
    }

    public void setBookmarkCount(int count) {
        bookmark = count;
    }

    /**
     * Sets reading position, page count and rating together, and leaves bookmark count and the
     * other fields as they are.
     */
    public void setInfos(int position, int page, int rating) {
        this.position = position;
        this.page = page;
        this.rating = rating;
    }

    // Up folder sorts first, then folders; all other entries compare equal.
    public int compareTo(Object another) {
        int ret = 0;

        // The argument is cast without a check, so any object that is not a FileDataInfo throws
        // ClassCastException. For example, a folder compared with a comic gives -1, and a comic
        // compared with the up folder gives 1.
        FileDataInfo info = (FileDataInfo) another;

        if (getType() != TYPE_UP_FOLDER && info.getType() == TYPE_UP_FOLDER) {
            ret = 1;
        }
        else if (getType() == TYPE_UP_FOLDER && info.getType() != TYPE_UP_FOLDER) {
            ret = -1;
        }
        else if (getType() != TYPE_FOLDER && info.getType() == TYPE_FOLDER) {
            ret = 1;
        }
        else if (getType() == TYPE_FOLDER && info.getType() != TYPE_FOLDER) {
            ret = -1;
        }

        return ret;
    }

}
