/* Stand-in for Google Play services' com.google.android.gms.drive.DriveApi, which no registry here
 * serves; written for this app. The app folder is the local folder "drive_appfolder" under the
 * client's Context.getFilesDir(), and a file's resource id is its name. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * The app folder here is a local folder under the client's files directory, and every call is
 * finished before its PendingResult is returned, unlike Google Play services, where these calls
 * reach Drive over the network and complete later.
 */
public class DriveApi {

    DriveApi() {
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder(appFolder(client));
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(new Status(true),
                new DriveContents(new byte[0])));
    }

    /**
     * The local folder is always current.
     */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<>(new Status(true));
    }

    /**
     * Gives a null DriveId and a failed status when no file has that resource id.
     */
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        // A resource id here is just a file name; in Google Play services it is an id that Drive
        // assigns.
        File file = resourceId == null ? null : new File(appFolder(client), resourceId);
        boolean found = file != null && file.isFile();
        return new PendingResult<>(new DriveIdResult(new Status(found),
                found ? new DriveId(file) : null));
    }

    private static File appFolder(GoogleApiClient client) {
        File folder = new File(client.getContext().getFilesDir(), "drive_appfolder");
        folder.mkdirs();
        return folder;
    }

    public static class DriveContentsResult implements Result {

        private final Status status;
        private final DriveContents driveContents;

        DriveContentsResult(Status status, DriveContents driveContents) {
            this.status = status;
            this.driveContents = driveContents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return driveContents;
        }
    }

    public static class DriveIdResult implements Result {

        private final Status status;
        private final DriveId driveId;

        DriveIdResult(Status status, DriveId driveId) {
            this.status = status;
            this.driveId = driveId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveId getDriveId() {
            return driveId;
        }
    }

    public static class MetadataBufferResult implements Result {

        private final Status status;
        private final MetadataBuffer metadataBuffer;

        MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
            this.status = status;
            this.metadataBuffer = metadataBuffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return metadataBuffer;
        }
    }
}
