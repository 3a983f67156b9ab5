/*
 * Wraps a RemoteControlClient built from the media button PendingIntent. It forwards playback
 * state, transport flags and metadata to that client only on API 14 and later. Below that level
 * each call does nothing and the client stays null.
 */
package com.melvanex.Quran.remoteaudio;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

/**
 * The lint check is silenced because every call into RemoteControlClient is guarded by checkSdk at
 * run time.
 */
@SuppressLint("NewApi")
public class RemoteControlClientCompat {
    private RemoteControlClient remoteControlClient; // Will be instantiated for SDKs >= 14

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        if (checkSdk()) {
            remoteControlClient = new RemoteControlClient(mediaButtonIntent);
        }
	}

	public void setPlaybackState(int state) {
        if (checkSdk()) {
            remoteControlClient.setPlaybackState(state);
        }
	}

	public void setTransportControlFlags(int transportControlFlags) {
        if (checkSdk()) {
            remoteControlClient.setTransportControlFlags(transportControlFlags);
        }
	}
	
	/**
	 * editMetadata(true) starts from cleared metadata, so only album, title and artwork remain
	 * after apply.
	 */
	public void editMetadata(String album, String title, Bitmap artWork) {
        if (checkSdk()) {
            remoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artWork)
                    .apply();
        }
	}

	/**
	 * Null below API 14, so callers must check before using it.
	 */
	public RemoteControlClient getClient() {
		return remoteControlClient;
	}

    private boolean checkSdk() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }
}
