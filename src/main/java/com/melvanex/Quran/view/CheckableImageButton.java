/*
 * setChecked and toggle store the flag and refresh the drawable state. That runs
 * onCreateDrawableState again, so a state-list drawable can show state_checked.
 */
package com.melvanex.Quran.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An ImageButton that keeps a checked state and shows it through android:state_checked in its
 * drawable state.
 */
public class CheckableImageButton extends ImageButton implements Checkable {
    private static final int[] STATE_CHECKED = {android.R.attr.state_checked};
    private boolean checked = false;

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room to add state_checked.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked)
            mergeDrawableStates(drawableState, STATE_CHECKED);
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Without this refresh the drawable would keep its old look until some other state
        // changed.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
