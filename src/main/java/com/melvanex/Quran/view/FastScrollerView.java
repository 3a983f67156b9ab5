/*
 * A frame layout that lays a fast-scroll strip along its right edge and maps vertical touches in
 * that strip to an item position. onSizeChanged sizes the strip; a down inside it is intercepted
 * from the children, and the item count comes from the provider or else from the first visible
 * AbsListView child's adapter. Moves inside the strip recompute the position and its label, and
 * dispatchDraw paints the strip, arrows and a centred label over the children while dragging.
 * Lifting inside the strip hands the position to the provider or to the list's setSelection, and
 * sliding out ends the drag.
 */
package com.melvanex.Quran.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.melvanex.Quran.R;

public class FastScrollerView extends FrameLayout {

    /**
     * ARGB value with alpha 0x99, a translucent black used for both the strip and the label
     * bubble.
     */
    private static final int FADE_COLOR = 0x99000000;
    private int fadePadding;
    private int touchPadding;
    private int overlayHorPadding;
    private int overlayVerPadding;

    private boolean drawFade;

    private Paint paint;
    /**
     * fadeRect is the whole touch strip; tmpRectF is a scratch rect reused in touch and draw code
     * so they allocate nothing.
     */
    private RectF fadeRect, tmpRectF;
    private float roundSize;
    private TextPaint textPaint;
    private Layout sectionText;
    private Drawable arrowTop, arrowDown;

    private boolean drag;
    /**
     * Starts at 0, so a first touch that maps to position 0 builds no label and no bubble is drawn
     * until the position changes.
     */
    private int currentPosition;
    private int count;
    private FastScrollOverlayProvider provider;

    public FastScrollerView(Context context) {
        super(context);
        init();
    }

    public FastScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FastScrollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);

        fadeRect = new RectF();
        tmpRectF = new RectF();

        Resources res = getResources();
        fadePadding = res.getDimensionPixelSize(R.dimen.fast_scroll_fade_padding);
        touchPadding = res.getDimensionPixelSize(R.dimen.fast_scroll_touch_padding);

        overlayVerPadding = res.getDimensionPixelSize(R.dimen.fast_scroll_overlay_text_ver_padding);
        overlayHorPadding = res.getDimensionPixelSize(R.dimen.fast_scroll_overlay_text_hor_padding);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(FADE_COLOR);
        roundSize = getResources().getDimension(R.dimen.fast_scroll_fade_round);

        arrowTop = getResources().getDrawable(R.drawable.ic_arrow_up);
        // Bounds start at the origin at intrinsic size; dispatchDraw translates the canvas to
        // place each arrow.
        arrowTop.setBounds(0, 0, arrowTop.getIntrinsicWidth(), arrowTop.getIntrinsicHeight());
        arrowDown = getResources().getDrawable(R.drawable.ic_arrow_down);
        arrowDown.setBounds(0, 0, arrowDown.getIntrinsicWidth(), arrowDown.getIntrinsicHeight());

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getResources().getDimension(R.dimen.fast_scroll_overlay_text_size));
    }

    /**
     * Only direct children are searched; the first non-GONE AbsListView wins, and null means none.
     */
    private AbsListView findListView() {
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() != GONE) {
                if (v instanceof AbsListView)
                    return (AbsListView) v;
            }
        }
        return null;
    }

    private Layout makeLayout(CharSequence text) {
        // The layout width is the text's desired width rounded up, so the label stays on one line,
        // centred.
        return new StaticLayout(text, textPaint, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)), Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isEnabled()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Only a down inside the strip is stolen; once intercepted, the rest of the
                // gesture goes to onTouchEvent here.
                if (fadeRect.contains(ev.getX(), ev.getY()))
                    return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void showFadeScroll() {
        drawFade = true;
        invalidate();
    }

    private void hideFadeScroll() {
        drawFade = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            boolean inStrip = fadeRect.contains(event.getX(), event.getY());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The count is re-read on every down, so adapter changes between gestures are
                    // picked up.
                    count = 0;
                    if (provider != null) {
                        count = provider.getCount();
                    } else {
                        AbsListView listView = findListView();
                        if (listView != null && listView.getAdapter() != null)
                            count = listView.getAdapter().getCount();
                    }
                    // Called before the strip check because updatePosition ignores points outside
                    // the strip itself.
                    updatePosition(event);
                    if (inStrip) {
                        drag = true;
                        showFadeScroll();
                    }
                    // Returning true keeps this view receiving the gesture, including downs
                    // outside the strip that no child consumed.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Leaving the strip ends the drag for the rest of the gesture, so a later up
                    // inside it selects nothing.
                    if (!inStrip) {
                        hideFadeScroll();
                        drag = false;
                    } else {
                        updatePosition(event);
                    }
                    break;
                // No break: after selecting, control falls into the cancel case to hide the
                // overlay and reset drag.
                case MotionEvent.ACTION_UP:
                    if (inStrip && drag) {
                        updateSelection();
                    }
                case MotionEvent.ACTION_CANCEL:
                    hideFadeScroll();
                    drag = false;
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    private void updatePosition(MotionEvent event) {
        if (fadeRect.contains(event.getX(), event.getY())) {
            tmpRectF.set(fadeRect);
            // Insetting by touchPadding shrinks the mapped range; touches in the padding give y
            // below 0 or above the height and are clamped.
            tmpRectF.inset(0, touchPadding);

            float y = event.getY() - tmpRectF.top;
            // Example: inset height 500, count 114, y 250 gives round(0.5 * 114) = 57; y 500 gives
            // 114, clamped to 113.
            int position = Math.round((y / tmpRectF.height()) * count);
            if (position < 0)
                position = 0;
            // With count 0 the first clamp gives 0 and this one gives -1.
            if (position >= count)
                position = count - 1;
            if (position != currentPosition) {
                currentPosition = position;
                // Without a provider the label is one-based: position 0 shows "1".
                sectionText = makeLayout(provider != null ? provider.getMessage(currentPosition) : String.valueOf(currentPosition + 1));
                invalidate();
            }
        }
    }

    private void updateSelection() {
        if (provider != null) {
            provider.moveToPosition(currentPosition);
        } else {
            AbsListView listView = findListView();
            if (listView != null) {
                listView.setSelection(currentPosition);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Strip width is the fade width dimension plus fadePadding on both sides; with 24 px and 8
        // px it is 40 px, so on a 1080 px view it spans x 1040 to 1080 at full height.
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.fast_scroll_fade_width);
        size += fadePadding * 2;
        fadeRect.set(w - size, 0, w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the overlay sits on top of them.
        super.dispatchDraw(canvas);

        if (drawFade) {
            tmpRectF.set(fadeRect);
            // The visible strip is inset by fadePadding on all sides, while touches use the full
            // rect.
            tmpRectF.inset(fadePadding, fadePadding);

            canvas.drawRoundRect(tmpRectF, roundSize, roundSize, paint);

            canvas.save();
            canvas.clipRect(tmpRectF);
            // Centres the up arrow horizontally at the top of the strip; clipping keeps it inside
            // the strip.
            canvas.translate(tmpRectF.left + (tmpRectF.width() - arrowTop.getBounds().width()) / 2, tmpRectF.top);
            arrowTop.draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.clipRect(tmpRectF);
            // Same centring, with the down arrow's bottom aligned to the strip's bottom.
            canvas.translate(tmpRectF.left + (tmpRectF.width() - arrowDown.getBounds().width()) / 2, tmpRectF.bottom - arrowDown.getBounds().height());
            arrowDown.draw(canvas);
            canvas.restore();

            if (sectionText != null) {
                // Bubble size is the text size plus padding on each side, built at the origin and
                // then translated to the centre of the whole view.
                tmpRectF.set(0, 0, sectionText.getWidth() + overlayHorPadding * 2, sectionText.getHeight() + overlayVerPadding * 2);

                canvas.save();
                canvas.translate((getWidth() - tmpRectF.width()) / 2, (getHeight() - tmpRectF.height()) / 2);

                canvas.drawRoundRect(tmpRectF, roundSize, roundSize, paint);
                canvas.translate(overlayHorPadding, overlayVerPadding);
                sectionText.draw(canvas);

                canvas.restore();
            }
        }
    }

    public void setProvider(FastScrollOverlayProvider provider) {
        this.provider = provider;
    }

    /**
     * getCount sets the range mapped along the strip, getMessage supplies the label for a
     * position, and moveToPosition receives the position when a drag ends inside the strip.
     */
    public interface FastScrollOverlayProvider {
        CharSequence getMessage(int position);

        int getCount();

        void moveToPosition(int position);
    }

}
