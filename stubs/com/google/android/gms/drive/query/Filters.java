/* Stand-in for Google Play services' com.google.android.gms.drive.query.Filters, which no registry
 * here serves; written for this app. */
package com.google.android.gms.drive.query;

public class Filters {

    /**
     * SearchableField.TITLE is the only field, so the filter needs just the value.
     */
    public static Filter eq(SearchableField field, String value) {
        return new Filter(value);
    }
}
