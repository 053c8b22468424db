/*
 * Draws the characters of the index-bar string evenly spaced: stacked vertically by default, or in
 * a row when albumIndex is true. init creates the paint and loads the string only when the view's
 * id is R.id.indexbar, and onDraw uses both.
 */
package com.renvirix.comicviewer.subclass;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renvirix.comicviewer.R;

public class IndexBar extends View {
    private Paint paint = null;
    private String indexString;
    /**
     * Paint text size is in raw pixels, so the letters do not scale with screen density.
     */
    private final float TEXT_SIZE = 16.0f;
    private boolean albumIndex = false;

    private void init() {
        // The id is already known here because the View constructor reads it from the attributes.
        if (this.getId() == R.id.indexbar) {
            Resources res = getResources();
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(res.getColor(R.color.indexbar_color));
            paint.setTextSize(TEXT_SIZE);
            paint.setTextAlign(Paint.Align.CENTER);

            indexString = res.getString(R.string.index_bar_txt);
            albumIndex = false;
        }
    }

    public IndexBar(Context context) {
        this(context, null);
    }

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (albumIndex == false) {
            float widthCenter = this.getMeasuredWidth() / 2;
            // Integer division splits the height into length+1 slots, and character i is drawn on
            // the baseline of slot i+1. E.g. a height of 270 with 26 letters gives 10-pixel slots
            // and baselines from 10 to 260.
            float singleHeight = this.getMeasuredHeight() / (indexString.length() + 1);
            for (int i = 0; i < indexString.length(); i++) {
                canvas.drawText(String.valueOf(indexString.charAt(i)), widthCenter, singleHeight + i * singleHeight,
                        paint);
            }
        } else {
            float heightCenter = this.getMeasuredHeight() / 2;
            float singleWidth = this.getMeasuredWidth() / (indexString.length() + 1);
            for (int i = 0; i < indexString.length(); i++) {
                // The same spacing is applied across the width, with the baseline 8 pixels below
                // the vertical center.
                canvas.drawText(String.valueOf(indexString.charAt(i)), singleWidth + i * singleWidth, heightCenter + 8,
                        paint);
            }
        }

        super.onDraw(canvas);
    }
}
