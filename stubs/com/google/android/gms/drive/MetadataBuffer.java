/* Stand-in for Google Play services' com.google.android.gms.drive.MetadataBuffer, which no
 * registry here serves; written for this app. A plain list; there is nothing to release. */
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }
}
