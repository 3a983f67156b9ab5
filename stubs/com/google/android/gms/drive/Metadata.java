/* Stand-in for Google Play services' com.google.android.gms.drive.Metadata, which no registry here
 * serves; written for this app. */
package com.google.android.gms.drive;

public class Metadata {

    private final DriveId driveId;

    Metadata(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
