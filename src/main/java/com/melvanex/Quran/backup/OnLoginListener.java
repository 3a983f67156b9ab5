/*
 * Receives whether a sign-in or connection attempt succeeded.
 */
package com.melvanex.Quran.backup;

public interface OnLoginListener {
    void onLogin(boolean success);
}
