/* Stand-in for Google Play services' com.google.android.gms.common.api.Result, which no registry
 * here serves; written for this app. The shape shared by the Drive result types. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
