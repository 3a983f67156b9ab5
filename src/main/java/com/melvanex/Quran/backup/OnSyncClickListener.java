/*
 * Callback for a sync click, passing the clicked view.
 */
package com.melvanex.Quran.backup;

import android.view.View;

public interface OnSyncClickListener {
    void onSyncClick(View view);
}
