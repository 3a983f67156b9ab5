/* Stand-in for Google Play services' com.google.android.gms.drive.DriveId, which no registry here
 * serves; written for this app. Identifies a file of the local app folder; its name is its
 * resource id. */
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }

    public String getResourceId() {
        return file.getName();
    }
}
