/*
 * Declares the accessors shared by list entries, along with the type codes and the extension lists
 * used to classify file names.
 */
package com.renvirix.comicviewer.adapter;

public interface IDataInfo {
    /**
     * TYPE_NULL marks an entry whose name matched neither extension list.
     */
    public static final int TYPE_NULL = 0;
    public static final int TYPE_UP_FOLDER = 1;
    public static final int TYPE_FOLDER = 2;
    public static final int TYPE_COMICS = 3;
    public static final int TYPE_IMAGES = 4;

    /**
     * Extensions are listed lowercase without the dot; FileDataInfo.getType compares them ignoring
     * case.
     */
    public static final String mComicExt[] = {
        "zip",
        "rar",
        "cbr",
        "cbz",
    };

    public static final String mImagesExt[] = {
        "jpg",
        "jpeg",
        "png",
        "gif",
        "bmp",
        "wbmp",
    };

    public void setChecked(boolean isChecked);
    public boolean isChecked();

    public int getType();

    public void setLabel(String Label, boolean bFile);
    public String getLabel();
    public void setFilepath(String Path);
    public String getFilepath();
    public void setLastshotFile(String lastshotfile);
    public String getLastshotFile();

    public int getPosition();
    public void setPosition(int position);

}
