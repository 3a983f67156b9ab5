/*
 * Receives a Drive action's success flag and any restored database.
 */
package com.melvanex.Quran.backup;

import android.database.sqlite.SQLiteDatabase;

public interface OnDriveFileListener {
    void onFileActionCompleted(SQLiteDatabase db, boolean success);
}
