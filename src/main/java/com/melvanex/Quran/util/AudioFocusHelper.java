/*
 * Wraps AudioManager focus for the music stream with a lasting gain. The helper is itself the
 * listener the system calls back, so abandonFocus has to be called on the same instance whose
 * requestFocus was granted. Focus changes reach the MusicFocusable through onAudioFocusChange.
 */
package com.melvanex.Quran.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up the music audio focus. Focus changes are passed to the MusicFocusable when
 * one is given.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager audioManager;
    private MusicFocusable focusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    public boolean requestFocus() {
        // Any answer but AUDIOFOCUS_REQUEST_GRANTED, such as a refused request, gives false.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusable == null)
            return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // A full or a transient loss reports false (no ducking), and only
            // LOSS_TRANSIENT_CAN_DUCK reports true. Any other value is ignored.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusable.onLostAudioFocus(true);
                break;
        }
    }
}
