/* Stand-in for Google Play services' com.google.android.gms.drive.DriveContents, which no
 * registry here serves; written for this app. The bytes are held in memory. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    private ByteArrayOutputStream bytes;

    DriveContents(byte[] initial) {
        bytes = new ByteArrayOutputStream(initial.length);
        bytes.write(initial, 0, initial.length);
    }

    /**
     * Writes append to the contents. Closing the stream changes nothing.
     */
    public OutputStream getOutputStream() {
        return open();
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(open().toByteArray());
    }

    public void discard(GoogleApiClient client) {
        bytes = null;
    }

    /**
     * The bytes written so far, or null once discarded.
     */
    byte[] toByteArray() {
        ByteArrayOutputStream current = bytes;
        return current == null ? null : current.toByteArray();
    }

    private ByteArrayOutputStream open() {
        ByteArrayOutputStream current = bytes;
        if (current == null) {
            throw new IllegalStateException("DriveContents already discarded");
        }
        return current;
    }
}
