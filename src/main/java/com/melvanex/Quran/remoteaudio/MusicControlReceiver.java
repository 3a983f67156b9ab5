/*
 * Turns a media key press into a MusicService command. Play and pause use the service's static
 * state: the toggle key checks isPlaying, and any start resumes at the chapter and verse the
 * service reports. Next and previous are sent to the service as intents with an action instead.
 */
package com.melvanex.Quran.remoteaudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.melvanex.Quran.MusicService;

/**
 * Media button receiver that MusicService registers: headset and lock-screen keys drive the
 * service. Only key presses (ACTION_DOWN) count.
 */
public class MusicControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
            return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A key press arrives as a down event followed by an up event, so acting on both would
        // toggle twice. A missing key event is ignored too.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
            return;

        // Keys not listed here fall through the switch and do nothing.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (MusicService.isPlaying())
                    MusicService.stop(context);
                else
                    MusicService.start(context, MusicService.getChapter(), MusicService.getVerse());
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                MusicService.start(context, MusicService.getChapter(), MusicService.getVerse());
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                MusicService.stop(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                context.startService(new Intent(context, MusicService.class).setAction(MusicService.ACTION_NEXT));
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                context.startService(new Intent(context, MusicService.class).setAction(MusicService.ACTION_PREVIOUS));
                break;
        }
    }
}
