/* Stand-in for Google Play services' com.google.android.gms.drive.DriveFolder, which no registry
 * here serves; written for this app. A local folder whose files are named by their titles. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Files here are kept in a local folder and named by their titles, so createFile replaces a file
 * of the same title, unlike Google Play services' Drive, where titles need not be unique and each
 * createFile adds a new file.
 */
public class DriveFolder {

    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    /**
     * Writes the contents to the file named by the change set's title, overwriting a file of that
     * title.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client,
            MetadataChangeSet changeSet, DriveContents contents) {
        String title = changeSet.getTitle();
        byte[] data = contents.toByteArray();
        boolean written = title != null && data != null && write(new File(folder, title), data);
        return new PendingResult<>(new DriveFileResult(new Status(written)));
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client,
            Query query) {
        File[] files = folder.listFiles();
        if (files == null) {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(false), null));
        }
        List<Metadata> matches = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && query.matches(file.getName())) {
                matches.add(new Metadata(new DriveId(file)));
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(true),
                new MetadataBuffer(matches)));
    }

    private static boolean write(File file, byte[] data) {
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(data);
            output.close();
            output = null;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                    // The write already failed.
                }
            }
        }
    }

    public static class DriveFileResult implements Result {

        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
