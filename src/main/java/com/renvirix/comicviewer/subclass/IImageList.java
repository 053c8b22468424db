/*
 * Contract for an indexed, closeable collection of IImage pages.
 */
package com.renvirix.comicviewer.subclass;

public interface IImageList {
    public void close();

    public int getCount();

    public IImage getImageAt(int index);

    boolean isEmpty();
}
