/* Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback, which no
 * registry here serves; written for this app. */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
