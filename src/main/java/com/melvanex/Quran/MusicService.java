/*
 * Plays recitations one verse at a time through a single MediaPlayer. A cursor walks over the
 * current chapter's verses, and playback crosses into the next or previous chapter at either end.
 * Callers use the static helpers, which set static state and send action intents to
 * onStartCommand. That method prepares the player asynchronously, onPrepared starts it, and
 * onCompletion either repeats the verse or advances, which sends a new play intent. Chapter,
 * verse, playing, foreground and repeat counts are static so activities and widgets can read them
 * without binding. Progress goes out through local broadcasts, home-screen widgets, a foreground
 * notification and the remote control client.
 */
package com.melvanex.Quran;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.melvanex.Quran.remoteaudio.AudioManegerCompat;
import com.melvanex.Quran.remoteaudio.MusicControlReceiver;
import com.melvanex.Quran.remoteaudio.RemoteControlClientCompat;
import com.melvanex.Quran.util.AudioFocusHelper;
import com.melvanex.Quran.util.SharedPreferencesUtil;
import com.melvanex.Quran.widget.MusicLargeWidgetProvider;
import com.melvanex.Quran.widget.MusicWidgetProvider;

import java.io.FileInputStream;

/**
 * Implements the prepared, completion and error callbacks itself, so every callback sees the same
 * preparing, shouldRestart and cursor state as onStartCommand.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final int NOTIFICATION_ID = 1;

    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_SHOW_NOTIFICATION = "action_show_notification";
    public static final String ACTION_HIDE_NOTIFICATION = "action_hide_notification";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_CLOSE = "action_close";

    public static final String EXTRA_PLAYING = "extra_playing";
    public static final String EXTRA_CHAPTER = "extra_chapter";
    public static final String EXTRA_VERSE = "extra_verse";
    public static final String EXTRA_FOREGROUND = "extra_foreground";
    public static final String EXTRA_ACTION_PREPARING = "extra_action_preparing";
    public static final String EXTRA_ACTION_PLAYING = "extra_action_playing";
    public static final String EXTRA_ACTION_LOADING_LONG = "extra_action_loading_long";
    public static final String EXTRA_ACTION_COMPLETE = "extra_action_complete";
    public static final String EXTRA_ACTION_ERROR = "extra_action_error";

    /**
     * Holds the last created service so the static setRepeatCount and getRepeatCount can read the
     * language preference; those two calls rely on onCreate having run at least once.
     */
    private static Context context;
    /**
     * Both flags are written by the static helpers before their intent is handled, so isPlaying
     * reflects a request at once, and again by the service as playback really changes.
     */
    private static boolean playing = false;
    private static boolean foreground = false;

    private static int chapter = 0;
    private static int verse = 0;

    /**
     * repeatCount is the total number of passes per verse and repeatedCount the passes already
     * finished for the current verse; in both-language mode repeatCount holds one extra pass, e.g.
     * a user choice of 2 is stored as 3.
     */
    private static int repeatCount = 1;
    private static int repeatedCount = 0;

    /**
     * preparing is true from prepareAsync until onPrepared, an error or a stop; shouldRestart
     * records a play request that arrived meanwhile so onPrepared can replay it.
     */
    private boolean preparing = false;
    private boolean shouldRestart = false;

    private MediaPlayer mPlayer;
    /**
     * Rows of the current chapter; the cursor position marks the current verse, and playNext and
     * playPrevious step from wherever it stands.
     */
    private Cursor verseCursor;

    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    private ComponentName componentName;
    private AudioManegerCompat audioManager;
    private RemoteControlClientCompat remoteControlClient;
    private AudioFocusHelper audioFocusHelper;
    private Bitmap albumArt;

    /**
     * One-shot ten-second timer (the tick interval equals the duration and onTick does nothing);
     * it runs from the start of each preparation and broadcasts that loading is taking long unless
     * cancelled first.
     */
    private CountDownTimer timer = new CountDownTimer(10 * 1000, 10 * 1000) {
        @Override public void onTick(long millisUntilFinished) {}
        @Override public void onFinish() {
            Intent i = new Intent();
            i.setAction(EXTRA_ACTION_LOADING_LONG);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
    };

    /**
     * Raises a repeat count of 1 to 2 in both-language mode so each verse gets one pass per
     * language; a larger count already set through setRepeatCount is left alone.
     */
    @Override public void onCreate() {
        context = this;
        if(SharedPreferencesUtil.isBothLang(this) && repeatCount == 1) {
            repeatCount = 2;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setLooping(false);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        // A ringing call stops playback through the same stop intent the UI uses.
        phoneStateListener = new PhoneStateListener() {
            @Override public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    stop(getApplicationContext());
                }
            }
        };
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The media-button receiver component, registered with the audio manager on every play
        // request.
        componentName = new ComponentName(this, MusicControlReceiver.class);
        audioManager = new AudioManegerCompat(this);
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), null);
    }

    @SuppressLint("NewApi")
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch only runs on an intent whose action matches; an intent with any other
        // action reaches the return unchanged.
        if (ACTION_PLAY.equals(intent.getAction())) {
            playing = true;

            // The foreground mode changes only when the extra is present, so replays sent by
            // start(), which carry no such extra, keep the current mode.
            if(intent.getExtras().containsKey(EXTRA_FOREGROUND)) {
                foreground = intent.getBooleanExtra(EXTRA_FOREGROUND, false);
            }

            chapter = intent.getExtras().getInt(EXTRA_CHAPTER);
            verse = intent.getExtras().getInt(EXTRA_VERSE);

            // Query verses from given chapter
            if(verseCursor != null) verseCursor.close();
            // Any earlier cursor is closed first so only one chapter's cursor is open; the chapter
            // number is written straight into the selection.
            verseCursor = getContentResolver().query(QuranProvider.VERSES_URI, null, "verses.chapter = " + chapter, null, null);

            // Move to correct verse
            if(verse != -1) {
                while(verseCursor.moveToNext()) {
                    int verseNumber = verseCursor.getInt(verseCursor.getColumnIndex("verse"));
                    if(verseNumber == verse) break;
                }
            } else {
                verseCursor.moveToLast();
                verse = verseCursor.getInt(verseCursor.getColumnIndex("verse"));
            }

            // Focus and media buttons are requested on every play request, but the remote control
            // client is built and registered only once per service instance.
            audioFocusHelper.requestFocus();
            audioManager.registerMediaButtonEventReceiver(componentName);
            if(remoteControlClient == null) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(componentName);
                remoteControlClient = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
                audioManager.registerRemoteControlClient(remoteControlClient.getClient());
            }
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            // Play, pause, stop and next are offered to remote controls; previous is not among the
            // flags.
            remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

            // Update the remote controls
            String title = null;
            {
                Cursor cursorChapters = getContentResolver().query(ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, chapter), null, null,null, null);
                if (cursorChapters.moveToFirst()) {
                    String chapterName = cursorChapters.getString(cursorChapters.getColumnIndex("name"));
                    String chapterTranslation = cursorChapters.getString(cursorChapters.getColumnIndex("translation"));
                    title = getString(R.string.notification_title_pattern, chapter, chapterName, chapterTranslation);
                }
                cursorChapters.close();
            }
            String artist = getString(R.string.notification_info_pattern, verse);
            // The artwork bitmap is decoded once and reused for later verses unless it has been
            // recycled; below Ice Cream Sandwich it stays null.
            if((albumArt == null || albumArt.isRecycled()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                if(getResources().getBoolean(R.bool.is_arabic)) {
                    albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.logo_old);
                } else {
                    albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                }
            }
            remoteControlClient.editMetadata(artist, title, albumArt);

            // Get verse URL
            String verseUrl = Utils.GetVerseUrl(this, SharedPreferencesUtil.getSharedPreferences(this).getInt("reciter", 0), chapter, verse, false);
            if(SharedPreferencesUtil.isBothLang(this)) {
                // Repeated here in case the both-language preference was switched on after
                // onCreate.
                if(repeatCount == 1) {
                    repeatCount = 2;
                }
                if(SharedPreferencesUtil.isEnglishFirst(this)) {
                    if(repeatedCount == 0) {
                        verseUrl = Utils.GetVerseUrl(this, 0, chapter, verse, false);
                    }
                } else {
                    if(repeatedCount == repeatCount - 1) {
                        verseUrl = Utils.GetVerseUrl(this, 0, chapter, verse, false);
                    }
                }
            }

            // Announces the verse being loaded before any network or file work, so listeners can
            // move their highlight at once.
            Intent i = new Intent();
            i.setAction(EXTRA_ACTION_PREPARING);
            i.putExtra(EXTRA_CHAPTER, chapter);
            i.putExtra(EXTRA_VERSE, verse);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

            updateWidgets(this);
            if(foreground) {
                showNotification(this, true);
            }

            // A request that arrives while a preparation is still running is not applied now;
            // chapter and verse were already overwritten above, so the deferred start in
            // onPrepared plays the newest request.
            try {
                if (!preparing) {
                    mPlayer.reset();
                    // Files under the cache directory are opened and passed as a descriptor, which
                    // the player keeps its own copy of, so the stream is closed right away;
                    // anything else goes in as a path or URL string.
                    if(verseUrl.startsWith(getCacheDir().toString())) {
                        FileInputStream in = new FileInputStream(verseUrl);
                        mPlayer.setDataSource(in.getFD());
                        in.close();
                    } else {
                        mPlayer.setDataSource(verseUrl);
                    }
                    preparing = true;
                    mPlayer.prepareAsync();
                    restartTimer();
                } else {
                    shouldRestart = true;
                }
            } catch(Exception e) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(EXTRA_ACTION_ERROR));
                playing = false;
                preparing = false;
                mPlayer.reset();
                updateWidgets(this);
            }
        } else if(ACTION_STOP.equals(intent.getAction())) {
            // Stop also cancels the loading timer and resets the player, which drops any
            // preparation in flight, so a late onPrepared cannot start playback.
            stopTimer();
            if(foreground) {
                showNotification(this, false);
            }
            if(remoteControlClient != null) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
            preparing = false;
            mPlayer.reset();
            playing = false;
            updateWidgets(this);
        } else if(ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
            // This local shadows the static flag and defaults to true, i.e. the pause button is
            // shown unless the caller says otherwise.
            boolean playing = intent.getBooleanExtra(EXTRA_PLAYING, true);
            foreground = true;
            startForeground(NOTIFICATION_ID, getNotification(this, playing));
        } else if(ACTION_HIDE_NOTIFICATION.equals(intent.getAction())) {
            foreground = false;
            stopForeground(true);
        } else if(ACTION_NEXT.equals(intent.getAction())) {
            playNext();
        } else if(ACTION_PREVIOUS.equals(intent.getAction())) {
            playPrevious();
        } else if(ACTION_CLOSE.equals(intent.getAction())) {
            hideNotification(this);
            stop(this);
        }
        // Not sticky: if the process is killed the system does not recreate the service with a
        // null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Finds the _ID of the current verse row so a tap opens ChapterActivity at that verse, falling
     * back to 1. The scan moves the shared cursor: it ends on the matching row, or past the last
     * row when no row matches, and playNext then steps from there.
     */
    private Notification getNotification(Context context, boolean playing) {
        int id = 1;
        verseCursor.moveToPosition(-1);
        while(verseCursor.moveToNext()) {
            int verseNumber = verseCursor.getInt(verseCursor.getColumnIndex("verse"));
            if(verseNumber == verse) {
                id = verseCursor.getInt(verseCursor.getColumnIndex(BaseColumns._ID));
                break;
            }
        }
        Intent notify = new Intent(this, ChapterActivity.class);
        notify.setData(ContentUris.withAppendedId(QuranProvider.VERSES_URI, id));
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // the notification always carries the current verse.
        PendingIntent pendingNotify = PendingIntent.getActivity(context, 0, notify, PendingIntent.FLAG_CANCEL_CURRENT);

        String title = getChapterName(this);
        String message = getString(R.string.notification_info_pattern, verse);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_hardware_headphones);
        // Newer platforms get a custom layout with play/pause, next and close buttons; older ones
        // get a plain title and text with a large icon.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.notification);
            if(getResources().getBoolean(R.bool.is_arabic)) {
                content.setImageViewResource(R.id.notification_image, R.drawable.icon_old);
            } else {
                content.setImageViewResource(R.id.notification_image, R.drawable.icon);
            }
            // The button shows play when stopped and pause when playing; its intent is the
            // opposite action, and play carries the current chapter and verse so it resumes in
            // place.
            content.setImageViewResource(R.id.notification_playpause, !playing ? R.drawable.ic_action_av_play : R.drawable.ic_action_av_pause);
            content.setTextViewText(R.id.notification_title, title);
            content.setTextViewText(R.id.notification_content, message);

            Intent playPause = new Intent(context, MusicService.class);
            if(playing) {
                playPause.setAction(ACTION_STOP);
            } else {
                playPause.setAction(ACTION_PLAY);
                playPause.putExtra(EXTRA_CHAPTER, chapter);
                playPause.putExtra(EXTRA_VERSE, verse);
            }
            // Request codes 1, 2 and 3 keep the three service PendingIntents separate from each
            // other and from the activity one with code 0.
            PendingIntent playPausePending = PendingIntent.getService(context, 1, playPause, PendingIntent.FLAG_CANCEL_CURRENT);
            content.setOnClickPendingIntent(R.id.notification_playpause, playPausePending);

            Intent next = new Intent(context, MusicService.class);
            next.setAction(ACTION_NEXT);
            PendingIntent nextPending = PendingIntent.getService(context, 2, next, PendingIntent.FLAG_CANCEL_CURRENT);
            content.setOnClickPendingIntent(R.id.notification_next, nextPending);

            Intent close = new Intent(context, MusicService.class);
            close.setAction(ACTION_CLOSE);
            PendingIntent closePending = PendingIntent.getService(context, 3, close, PendingIntent.FLAG_CANCEL_CURRENT);
            content.setOnClickPendingIntent(R.id.notification_close, closePending);

            builder.setContent(content);
        } else {
            if(getResources().getBoolean(R.bool.is_arabic)) {
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_old));
            } else {
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
            }
            builder.setContentTitle(title);
            builder.setContentText(message);
        }
        builder.setContentIntent(pendingNotify);

        return builder.build();
    }

    public void onPrepared(MediaPlayer mp) {
        // Preparation is over whichever branch runs, so the timer is cancelled and new play
        // requests can prepare directly again.
        preparing = false;
        stopTimer();
        // A request that arrived during preparation wins: the prepared source is not played and
        // start() reloads the newest chapter and verse.
        if(shouldRestart) {
            shouldRestart = false;
            start(this, chapter, verse);
        } else {
            playing = true;
            mp.start();
            updateWidgets(this);
            if(foreground) {
                showNotification(this, true);
            }

            Intent i = new Intent();
            i.setAction(EXTRA_ACTION_PLAYING);
            i.putExtra(EXTRA_CHAPTER, chapter);
            i.putExtra(EXTRA_VERSE, verse);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

            // Reads the last verse number by jumping to the last row and restoring the saved
            // position, so the cursor still marks the current verse for playNext.
            int maxVerse = 0;
            int savedPosition = verseCursor.getPosition();
            if(verseCursor.moveToLast()) {
                maxVerse = verseCursor.getInt(verseCursor.getColumnIndex("verse"));
            }
            verseCursor.moveToPosition(savedPosition);

            // Calls Utils.GetVerseUrl for up to three following verses inside the chapter, e.g.
            // verse 5 with maxVerse 7 makes calls for 6 and 7 only; the returned values are not
            // used here.
            if(verse+1 <= maxVerse) {
                Utils.GetVerseUrl(this, chapter, verse+1);
            }
            if(verse+2 <= maxVerse) {
                Utils.GetVerseUrl(this, chapter, verse+2);
            }
            if(verse+3 <= maxVerse) {
                Utils.GetVerseUrl(this, chapter, verse+3);
            }
        }
    }

    /**
     * Counts finished passes, e.g. with repeatCount 2 the first completion gives 1 and replays the
     * verse, the second gives 2, resets the count and moves on.
     */
    public void onCompletion(MediaPlayer mp) {
        repeatedCount++;
        if(repeatedCount >= repeatCount) {
            repeatedCount = 0;
            playNext();
        } else {
            start(this, chapter, verse);
        }
    }

    /**
     * Advances the shared cursor, skipping rows whose verse number is 0. Past the chapter's last
     * row it starts chapter + 1 at verse 1; after chapter 114 it stops the service and broadcasts
     * completion.
     */
    private void playNext() {
        while(verseCursor.moveToNext()) {
            verse = verseCursor.getInt(verseCursor.getColumnIndex("verse"));
            if(verse != 0) {
                start(this, chapter, verse);
                return;
            }
        }
        if (chapter < 114) {
            start(this, chapter + 1, 1);
        } else {
            stopSelf();
            Intent i = new Intent();
            i.setAction(EXTRA_ACTION_COMPLETE);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
    }

    /**
     * Mirror of playNext going backwards. Before the first row it starts the previous chapter at
     * its last verse via -1; in chapter 1 it resets the verse to 1, stops the service and
     * broadcasts completion.
     */
    private void playPrevious() {
        while(verseCursor.moveToPrevious()) {
            verse = verseCursor.getInt(verseCursor.getColumnIndex("verse"));
            if(verse != 0) {
                start(this, chapter, verse);
                return;
            }
        }
        if (chapter > 1) {
            start(this, chapter - 1, -1);
        } else {
            verse = 1;
            stopSelf();
            Intent i = new Intent();
            i.setAction(EXTRA_ACTION_COMPLETE);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
    }

    /**
     * Static so activities can call it too; it rebuilds every placed instance of both widget
     * providers from the current static state.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName widgetComponent = new ComponentName(context.getPackageName(), MusicWidgetProvider.class.getName());
        int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
        for (int i = 0; i < widgetIds.length; i++) {
            RemoteViews views = MusicWidgetProvider.buildLayout(context, R.layout.widget_music);
            MusicWidgetProvider.updateWidget(context, views, widgetIds[i]);
        }

        widgetComponent = new ComponentName(context.getPackageName(), MusicLargeWidgetProvider.class.getName());
        widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
        for (int i = 0; i < widgetIds.length; i++) {
            RemoteViews views = MusicLargeWidgetProvider.buildLargeLayout(context);
            MusicLargeWidgetProvider.updateLargeWidget(context, views, widgetIds[i]);
        }
    }

    /**
     * Returning true marks the error as handled, so the player does not go on to call onCompletion
     * and advance to the next verse.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopTimer();
        Intent i = new Intent();
        i.setAction(EXTRA_ACTION_ERROR);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

        playing = false;
        preparing = false;
        mPlayer.reset();
        updateWidgets(this);
        return true;
    }

    /**
     * Releases the player and closes the cursor, then unregisters the call listener and gives up
     * audio focus; playing is cleared and the widgets redrawn.
     */
    @Override public void onDestroy() {
        stopTimer();
        if(verseCursor != null) verseCursor.close();
        mPlayer.release();
        mPlayer = null;
        playing = false;
        updateWidgets(this);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        audioFocusHelper.abandonFocus();
    }

    /**
     * Cancelling first restarts the ten seconds from the latest preparation instead of an earlier
     * one.
     */
    private void restartTimer() {
        timer.cancel();
        timer.start();
    }

    private void stopTimer() {
        timer.cancel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets playing before the intent is delivered so isPlaying already reflects the request; the
     * service repeats this when it handles ACTION_PLAY.
     */
    public static void start(Context context, int chapter, int verse) {
        playing = true;
        Intent i = new Intent(context, MusicService.class);
        i.setAction(ACTION_PLAY);
        i.putExtra(EXTRA_CHAPTER, chapter);
        i.putExtra(EXTRA_VERSE, verse);
        context.startService(i);
    }

    /**
     * Only sends the stop intent; repeatedCount is left as it is, and the player is reset when the
     * service handles the intent.
     */
    public static void stop(Context context) {
        playing = false;
        // The interrupted pass was not counted yet (onCompletion counts a pass), so resuming
        // replays it.
        Intent i = new Intent(context, MusicService.class);
        i.setAction(ACTION_STOP);
        context.startService(i);
    }

    /**
     * foreground is set here at once and again in the service, which then promotes itself with
     * startForeground.
     */
    public static void showNotification(Context context, boolean playing) {
        foreground = true;
        Intent i = new Intent(context, MusicService.class);
        i.setAction(ACTION_SHOW_NOTIFICATION);
        i.putExtra(EXTRA_PLAYING, playing);
        context.startService(i);
    }

    /**
     * Clears foreground at once; the service then leaves the foreground and removes the
     * notification.
     */
    public static void hideNotification(Context context) {
        foreground = false;
        Intent i = new Intent(context, MusicService.class);
        i.setAction(ACTION_HIDE_NOTIFICATION);
        context.startService(i);
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static int getVerse() {
        return verse;
    }

    /**
     * Besides storing the verse, redraws widgets and, while playing, restarts playback at the new
     * verse of the current chapter.
     */
    public static void setVerse(Context context, int verse) {
        MusicService.verse = verse;
        updateWidgets(context);
        if (isPlaying()) MusicService.start(context, MusicService.getChapter(), MusicService.getVerse());
    }

    /**
     * Stores the verse only, without redrawing widgets or restarting playback.
     */
    public static void setVerse(int verse) {
        MusicService.verse = verse;
    }

    public static int getChapter() {
        return chapter;
    }

    /**
     * Like setVerse(Context, int): stores, redraws and restarts at the stored verse of the new
     * chapter while playing.
     */
    public static void setChapter(Context context, int chapter) {
        MusicService.chapter = chapter;
        updateWidgets(context);
        if (isPlaying()) MusicService.start(context, MusicService.getChapter(), MusicService.getVerse());
    }

    /**
     * Stores the chapter only, without redrawing widgets or restarting playback.
     */
    public static void setChapter(int chapter) {
        MusicService.chapter = chapter;
    }

    /**
     * Accepts 1 to 4 and silently ignores other values; both-language mode stores one extra pass,
     * e.g. 2 becomes 3.
     */
    public static void setRepeatCount(int count) {
        if(count >= 1 && count <= 4) {
            repeatCount = SharedPreferencesUtil.isBothLang(context) ? count + 1 : count;
        }
    }

    /**
     * Reverses the extra pass added in setRepeatCount, e.g. a stored 3 is reported as 2 in
     * both-language mode.
     */
    public static int getRepeatCount() {
        return SharedPreferencesUtil.isBothLang(context) ? repeatCount - 1 : repeatCount;
    }

    /**
     * Returns an empty string when the chapter has no row; the cursor is closed either way.
     */
    public static String getChapterName(Context context) {
        String title = "";
        Cursor cursorChapters = context.getContentResolver().query(ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, chapter), null, null,null, null);
        if (cursorChapters.moveToFirst()) {
            String chapterName = cursorChapters.getString(cursorChapters.getColumnIndex("name"));
            String chapterTranslation = cursorChapters.getString(cursorChapters.getColumnIndex("translation"));
            title = context.getString(R.string.notification_title_pattern, chapter, chapterName, chapterTranslation);
        }
        cursorChapters.close();
        return title;
    }
}
