/*
 * Forwards media button receiver and remote control client registration to the system AudioManager
 * on API 14 and later, and does nothing on older releases.
 */
package com.melvanex.Quran.remoteaudio;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Build;

public class AudioManegerCompat {
    private AudioManager audioManager;

    public AudioManegerCompat(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void registerMediaButtonEventReceiver(ComponentName eventReceiver) {
        if (checkSdk()) {
            audioManager.registerMediaButtonEventReceiver(eventReceiver);
        }
    }

    public void registerRemoteControlClient(RemoteControlClient rcClient) {
        if (checkSdk()) {
            audioManager.registerRemoteControlClient(rcClient);
        }
    }

    private boolean checkSdk() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }
}
