/*
 * Draws a row of max equal items, using the selected drawable for the item at position and the
 * empty drawable for the rest. Item size, gap, centring and both drawables come from styled
 * attributes, falling back to 10 dp, 2 dp, a white colour and a red colour. Measuring derives the
 * width from max and then takes the item size from the resolved height, and drawing steps the
 * canvas one item plus one gap per item.
 */
package com.melvanex.Quran.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.melvanex.Quran.R;

public class PositionIndicator extends View {

    private int max = 5;
    private int position = 0;

    private Drawable selected;
    private Drawable empty;

    private boolean centered;
    private int itemSize;
    private int gapItemSize;
    private Rect itemRect;

    public PositionIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PositionIndicator, 0, 0);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        int defSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        int defSizeGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);

        try {
            itemSize = a.getDimensionPixelSize(R.styleable.PositionIndicator_size, defSize);
            gapItemSize = a.getDimensionPixelSize(R.styleable.PositionIndicator_gapSize, defSizeGap);
            centered = a.getBoolean(R.styleable.PositionIndicator_centered, false);

            selected = a.getDrawable(R.styleable.PositionIndicator_indicatorSelected);
            empty = a.getDrawable(R.styleable.PositionIndicator_indicatorEmpty);
        } finally {
            a.recycle();
        }

        if (empty == null)
            empty = new ColorDrawable(Color.WHITE);

        if (selected == null)
            selected = new ColorDrawable(Color.RED);

        // Drawables draw at the canvas origin at this size; onDraw moves the canvas to each slot.
        empty.setBounds(0, 0, itemSize, itemSize);
        selected.setBounds(0, 0, itemSize, itemSize);

        itemRect = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w, h;

        // Example: max 5, gap 2 px, item 10 px, no padding gives 4 * 2 + 5 * 10 = 58 px.
        int innerw = max > 0 ? (max - 1) * gapItemSize : 0; // gaps between items * gap size
        innerw += getPaddingLeft() + getPaddingRight() + itemSize * max; // total items width
        w = resolveSize(innerw, widthMeasureSpec);

        h = resolveSize(itemSize + getPaddingBottom() + getPaddingTop(), heightMeasureSpec); // itemSize is height of the view
        setMeasuredDimension(w, h);

        // The item size follows the resolved height, so a parent-imposed height changes the
        // spacing in onDraw; height 30 with 5 px top and bottom padding gives 20.
        itemSize = h - getPaddingBottom() - getPaddingTop();
        itemRect.set(0, getPaddingTop(), itemSize, itemSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int sc = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        if (centered)
            canvas.translate((getWidth() - (itemSize * max + (max - 1) * gapItemSize + getPaddingRight() + getPaddingLeft())) / 2, 0);
        for (int i = 0; i < max; i++) {
            // A position outside 0 to max - 1 leaves every item empty.
            if (position == i) {
                selected.draw(canvas);
            } else {
                empty.draw(canvas);
            }
            canvas.translate(itemSize + gapItemSize, 0);
        }
        // Restores the saved count, undoing the padding, centring and per-item translations
        // together.
        canvas.restoreToCount(sc);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        // The measured width follows max.
        requestLayout();
        invalidate();
    }

    public int getCurrentPosition() {
        return position;
    }

    /**
     * Only redraws, since the position doesn't affect the measured size; no range check is made.
     */
    public void setCurrentPosition(int position) {
        this.position = position;
        invalidate();
    }
}
