/* Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult, which no
 * registry here serves; written for this app. The work is done when the result is created, so
 * this only hands the finished result over. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Delivers the result on the main thread, from whichever thread this is called.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /**
     * Returns the result on the calling thread.
     */
    public R await() {
        return result;
    }
}
