/* Stand-in for Google Play services' com.google.android.gms.drive.query.Query, which no registry
 * here serves; written for this app. A file matches when it matches every filter. */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    /**
     * Used by DriveFolder.queryChildren to pick files by title.
     */
    public boolean matches(String title) {
        for (Filter filter : filters) {
            if (!filter.matches(title)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {

        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<>(filters));
        }
    }
}
