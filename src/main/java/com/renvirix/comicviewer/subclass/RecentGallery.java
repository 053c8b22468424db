package com.renvirix.comicviewer.subclass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The strip of recently read books above the file list.
 */
public class RecentGallery extends Gallery {

	public RecentGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
