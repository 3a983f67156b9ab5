/* Stand-in for Google Play services' com.google.android.gms.drive.MetadataChangeSet, which no
 * registry here serves; written for this app. Only the title matters to the local folder. */
package com.google.android.gms.drive;

public class MetadataChangeSet {

    private final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    public static class Builder {

        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * A local file keeps no MIME type, so it is not recorded.
         */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        /**
         * A local file cannot be starred, so it is not recorded.
         */
        public Builder setStarred(boolean starred) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
