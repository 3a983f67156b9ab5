/* Stand-in for Google Play services' com.google.android.gms.common.api.Scope, which no registry
 * here serves; written for this app. Only a token passed to GoogleApiClient.Builder.addScope. */
package com.google.android.gms.common.api;

public class Scope {
}
