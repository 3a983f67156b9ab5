/* Stand-in for Google Play services' com.google.android.gms.drive.DriveFile, which no registry
 * here serves; written for this app. A file in the local app folder. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DriveFile {

    /**
     * The only mode this stand-in opens files in.
     */
    public static final int MODE_READ_ONLY = 1;

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    /**
     * Reads the whole file into the contents. Any other mode, or a read error, gives a failed
     * status and null contents. The listener is never called: a local read has no progress to show.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener) {
        byte[] data = mode == MODE_READ_ONLY ? read() : null;
        return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(data != null),
                data == null ? null : new DriveContents(data)));
    }

    /**
     * The status is successful only when the file was removed.
     */
    public PendingResult<Status> delete(GoogleApiClient client) {
        return new PendingResult<>(new Status(file.delete()));
    }

    private byte[] read() {
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // Everything was read already.
                }
            }
        }
    }

    public interface DownloadProgressListener {
    }
}
