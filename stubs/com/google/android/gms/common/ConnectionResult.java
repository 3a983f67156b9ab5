/* Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult, which no
 * registry here serves; written for this app. Sign-in always succeeds here, so no result ever
 * carries a resolution. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    private final boolean success;

    public ConnectionResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean hasResolution() {
        return false;
    }

    /**
     * There is never a resolution to start, so this always throws.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution for " + this);
    }

    @Override
    public String toString() {
        return "ConnectionResult{success=" + success + "}";
    }
}
