/*
 * Draws a SeekBar whose track is a row of coloured rectangles, one per ProgressItem, laid left to
 * right inside the padding, each as wide as its percentage of the padded width. The thumb is drawn
 * over the bands, and the superclass drawing is not called. Bands show only after initData
 * supplies the list; with an empty list, only the thumb is drawn.
 */
package net.torrevex.partner.ap.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * A SeekBar whose track is drawn as consecutive coloured bands, one per ProgressItem, under the thumb.
 */
public class CustomSeekBar extends SeekBar {

    /**
     * Starts empty so onDraw works before initData; initData stores the caller's list itself, so
     * later changes to that list show on the next draw.
     */
    private ArrayList<ProgressItem> mProgressItemsList = new ArrayList<ProgressItem>();
    private final Paint paint = new Paint();

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initData(ArrayList<ProgressItem> progressItemsList) {
        this.mProgressItemsList = progressItemsList;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The usable width excludes both horizontal paddings.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft();
        for (ProgressItem item : mProgressItemsList) {
            // Bands are cumulative: with a width of 200 and an item of 25, this band spans 50 px
            // from the current left; if the shares sum to less than 100, the rest of the track
            // stays undrawn.
            float right = left + width * item.progressItemPercentage / 100;
            // color holds a colour resource id and is resolved on each draw.
            paint.setColor(ContextCompat.getColor(getContext(), item.color));
            canvas.drawRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom(), paint);
            left = right;
        }
        if (getThumb() != null) {
            canvas.save();
            // The canvas is shifted by the left padding less the thumb offset; the thumb's
            // position within that comes from the drawable's own bounds.
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            getThumb().draw(canvas);
            canvas.restore();
        }
    }
}
