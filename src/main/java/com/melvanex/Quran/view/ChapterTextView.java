/*
 * A checkable text view with two extra drawable states, bookmarked and noted, that state-list
 * drawables on it can react to. Each setter stores its flag and calls refreshDrawableState, which
 * makes onCreateDrawableState merge the matching attribute. While noted, a press in the leading 20
 * dp strip goes to the registered comment listener instead of the normal press and check handling.
 */
package com.melvanex.Quran.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.CheckedTextView;

import com.melvanex.Quran.R;

public class ChapterTextView extends CheckedTextView {
    private boolean isBookmarked = false;
    private boolean isNoted = false;
    private static final int[] STATE_BOOKMARKED = {R.attr.state_bookmarked};
    private static final int[] STATE_NOTED = {R.attr.state_noted};
    private onShowCommentListener onShowCommentListener;

    public ChapterTextView(Context context) {
        super(context);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Converts 20 dp to pixels; at a density of 2.0 this is 40 px, so a down at x up to 40
            // hits the note area.
            int size = (int) (20 * getResources().getDisplayMetrics().density);
            if (isNoted() && event.getX() <= size) {
                if (onShowCommentListener != null)
                    onShowCommentListener.onShowComment();
                // The down is consumed even with no listener set, so super never starts press or
                // click tracking for it.
                result = true;
            } else
                result = super.onTouchEvent(event);
        } else
            result = super.onTouchEvent(event);
        return result;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for two extra slots so both custom states fit when merged into the returned array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (isBookmarked)
            mergeDrawableStates(drawableState, STATE_BOOKMARKED);
        if (isNoted)
            mergeDrawableStates(drawableState, STATE_NOTED);
        return drawableState;
    }

    public void setBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
        refreshDrawableState();
    }

    public void setNoted(boolean isNoted) {
        this.isNoted = isNoted;
        refreshDrawableState();
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public boolean isNoted() {
        return isNoted;
    }

    public interface onShowCommentListener {
        void onShowComment();
    }

    public void setOnShowCommentListener(ChapterTextView.onShowCommentListener onShowCommentListener) {
        this.onShowCommentListener = onShowCommentListener;
    }
}
