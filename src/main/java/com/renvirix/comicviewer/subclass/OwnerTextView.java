package com.renvirix.comicviewer.subclass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title under a book of the recent strip.
 */
public class OwnerTextView extends TextView {

	public OwnerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
