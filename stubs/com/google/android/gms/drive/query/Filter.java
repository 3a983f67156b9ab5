/* Stand-in for Google Play services' com.google.android.gms.drive.query.Filter, which no registry
 * here serves; written for this app. Matches a file whose title equals a value. */
package com.google.android.gms.drive.query;

public class Filter {

    private final String title;

    Filter(String title) {
        this.title = title;
    }

    boolean matches(String fileTitle) {
        return fileTitle.equals(title);
    }
}
