/* Stand-in for Google Play services' com.google.android.gms.drive.query.SearchableField, which no
 * registry here serves; written for this app. The title is the only field searched. */
package com.google.android.gms.drive.query;

public class SearchableField {

    public static final SearchableField TITLE = new SearchableField();

    private SearchableField() {
    }
}
