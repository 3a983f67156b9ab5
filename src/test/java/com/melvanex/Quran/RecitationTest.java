/*
 * Drives recitation through ChapterActivity's media panel, its context and overflow menus, the
 * service's notification and media-button broadcasts, and checks the order of sources logged in
 * Services.played. Each source made playable lasts 1000 ms after a 100 ms prepare, so with
 * Services.pass stepping 100 ms at a time, one verse gives way to the next about every 1100 ms.
 * Choices such as reciter, both_lang and english_first are written to the "settings" preferences
 * before the screen or the service reads them. setUp and tearDown are needed around every test
 * because MusicService and Utils keep playback, repeat and download state in static fields.
 */
package com.melvanex.Quran;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melvanex.Quran.dialog.ChooseRecitorDialog;
import com.melvanex.Quran.remoteaudio.MusicControlReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** Recitation from the chapter screen's media panel, and the reciter choice. */
@RunWith(RobolectricTestRunner.class)
public class RecitationTest {

    /**
     * Creates a fresh temporary host and points Utils.BASE_URL at it; it has to run before any URL
     * is built with Services.url or playable.
     */
    @Before
    public void setUp() throws IOException {
        Services.setUp();
    }

    /**
     * Stops the host and resets MusicService's chapter, verse and repeat count, the both-languages
     * setting and Utils' download flags.
     */
    @After
    public void tearDown() {
        Services.tearDown();
    }

    /**
     * A VIEW intent on a chapter's content URI, with the provider authority written out in full.
     */
    private static Intent chapterIntent(int chapter) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.melvanex.arabic.quranprovider/chapters/" + chapter));
    }

    private static SharedPreferences settings() {
        return Nav.app().getSharedPreferences("settings", 0);
    }

    /**
     * The reciter is stored before the screen starts and play is clicked; the 300 ms that follow
     * cover starting the service and the 100 ms prepare of the first verse.
     */
    private static ChapterActivity play(int reciter, int chapter) {
        settings().edit().putInt("reciter", reciter).commit();
        ChapterActivity screen = Nav.start(ChapterActivity.class, chapterIntent(chapter));
        Nav.click(screen, R.id.media_panel_play_pause);
        Services.pass(300);
        return screen;
    }

    /**
     * Returns -1 when no row is checked, as after playback completes.
     */
    private static int selectedRow(ChapterActivity screen) {
        return ((ListView) screen.findViewById(R.id.verses_list)).getCheckedItemPosition();
    }

    /**
     * Compares the drawable resource the button was created from, which tells the play icon from
     * the pause icon.
     */
    private static int playButton(ChapterActivity screen) {
        return shadowOf(((ImageButton) screen.findViewById(R.id.media_panel_play_pause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsVerseByVerseOnIntoTheNextChapterAndCompletesAfter114() {
        // Chapter 113 verses 1 to 5 and chapter 114 verses 1 to 6 are playable for reciter 1, so
        // playback can run over the chapter boundary.
        Services.playable(1, 113, 1, 5);
        Services.playable(1, 114, 1, 6);
        ChapterActivity screen = play(1, 113);
        assertEquals(asList("1/113:1"), Services.played);
        assertEquals(1, selectedRow(screen)); // row 0 is the heading
        assertEquals(R.drawable.pause, playButton(screen));
        assertNotNull(shadowOf((AudioManager) Nav.app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());

        // One verse of 1100 ms (100 prepare plus 1000 playing) moves the check from row 1 to row
        // 2.
        Services.pass(1100);
        assertEquals(2, selectedRow(screen));
        // Four more verses end 113:5, so the service has moved to 114:1 and the screen title has
        // switched to chapter 114.
        Services.pass(4 * 1100);
        assertEquals("114:1", MusicService.getChapter() + ":" + MusicService.getVerse());
        assertTrue(((TextView) screen.findViewById(R.id.activity_title)).getText().toString().startsWith("114."));
        // Six verses later 114:6 has ended; there is no chapter after 114, so the service stops
        // itself, the checked row clears to -1 and the icon goes back to play.
        Services.pass(6 * 1100);
        assertEquals(asList("1/113:1", "1/113:2", "1/113:3", "1/113:4", "1/113:5",
                "1/114:1", "1/114:2", "1/114:3", "1/114:4", "1/114:5", "1/114:6"), Services.played);
        assertTrue(shadowOf(Services.music).isStoppedBySelf());
        assertFalse(MusicService.isPlaying());
        assertEquals(-1, selectedRow(screen));
        assertEquals(R.drawable.play, playButton(screen));
    }

    @Test
    public void withNoReciterPlayOpensTheChooserWhichStoresTheChoiceAndLanguages() {
        // Reciter 0 supplies the English verses and reciter 2 is the one chosen below; no reciter
        // is stored before play is clicked.
        Services.playable(0, 114, 1, 2);
        Services.playable(2, 114, 1, 2);
        ChapterActivity screen = Nav.start(ChapterActivity.class, chapterIntent(114));
        Nav.click(screen, R.id.media_panel_play_pause);
        // Play opens the chooser instead of starting playback.
        Services.run();
        assertFalse(MusicService.isPlaying());
        ChooseRecitorDialog chooser = (ChooseRecitorDialog) screen.getFragmentManager().findFragmentByTag("custom_dialog");
        View view = chooser.getView();
        // Turns on both languages and English first, then taps the switch in row 2 of the list,
        // which picks reciter 2 and closes the dialog.
        view.findViewById(R.id.both_on_off).performClick();
        view.findViewById(R.id.english_first).performClick();
        ((ListView) view.findViewById(R.id.recitor_list)).getChildAt(2).findViewById(R.id.switch_recitor).performClick();
        Nav.idle();
        assertNull(screen.getFragmentManager().findFragmentByTag("custom_dialog"));
        assertEquals(2, settings().getInt("reciter", -1));
        assertTrue(settings().getBoolean("both_lang", false));
        assertTrue(settings().getBoolean("english_first", false));

        // Both languages, English first: each verse in English, then from the chosen reciter's folder.
        Nav.click(screen, R.id.media_panel_play_pause);
        // Three verses' time gives English 114:1, then reciter 2's 114:1, then English 114:2.
        Services.pass(3 * 1100);
        assertEquals(asList("0/114:1", "2/114:1", "0/114:2"), Services.played);
    }

    @Test
    public void theRecitationContextMenuChecksAndStoresTheReciter() {
        settings().edit().putInt("reciter", 3).commit();
        ChapterActivity screen = Nav.start(ChapterActivity.class, chapterIntent(114));
        View button = screen.findViewById(R.id.media_panel_bookmark);
        // The test registers the bookmark button for the context menu itself before opening it.
        screen.registerForContextMenu(button);
        screen.openContextMenu(button);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item positions match reciter numbers: stored reciter 3 is the checked item 3, and
        // tapping item 5 stores reciter 5.
        assertTrue(((MenuItem) menu.getAdapter().getItem(3)).isChecked());
        menu.clickOnItem(5);
        assertEquals(5, settings().getInt("reciter", -1));
    }

    @Test
    public void nextPreviousAndPause() {
        // Chapter 113's verse 5 is playable so that previous from 114:1 can cross back into
        // chapter 113.
        Services.playable(1, 113, 5, 5);
        Services.playable(1, 114, 1, 2);
        ChapterActivity screen = play(1, 114);
        Nav.click(screen, R.id.media_panel_next);
        Services.pass(300);
        assertEquals(2, selectedRow(screen));
        // The first previous returns to 114:1; the second crosses to 113:5 and the title changes
        // to chapter 113.
        Nav.click(screen, R.id.media_panel_previous);
        Services.pass(300);
        Nav.click(screen, R.id.media_panel_previous);
        Services.pass(300);
        assertEquals(asList("1/114:1", "1/114:2", "1/114:1", "1/113:5"), Services.played);
        assertTrue(((TextView) screen.findViewById(R.id.activity_title)).getText().toString().startsWith("113."));

        // Pausing for 2000 ms adds no source to the log; resuming sets 113:5's source again as the
        // fifth entry instead of moving on.
        Nav.click(screen, R.id.media_panel_play_pause);
        Services.pass(2000);
        assertFalse(MusicService.isPlaying());
        assertEquals(R.drawable.play, playButton(screen));
        assertEquals(4, Services.played.size());
        Nav.click(screen, R.id.media_panel_play_pause);
        Services.pass(300);
        assertEquals("1/113:5", Services.played.get(4));
    }

    @Test
    public void repeatMenuRepeatsEachVerseWithTheEnglishPassLast() {
        // Both languages with English last, so each verse is followed by its English source.
        settings().edit().putBoolean("both_lang", true).putBoolean("english_first", false).commit();
        Services.playable(0, 114, 1, 2);
        Services.playable(1, 114, 1, 2);
        ChapterActivity screen = play(1, 114);
        Nav.click(screen, R.id.media_panel_overflow);
        // The overflow popup's repeat_2 item sets a repeat count of 2 and leaves the overflow
        // button checked.
        shadowOf(Nav.app()).getLatestPopupWindow().getContentView().findViewById(R.id.repeat_2).performClick();
        Nav.idle();
        assertEquals(2, MusicService.getRepeatCount());
        assertTrue(((Checkable) screen.findViewById(R.id.media_panel_overflow)).isChecked());
        // The repeat also covers the verse already playing: 114:1 twice from reciter 1, then its
        // English pass once, then 114:2 twice.
        Services.pass(4 * 1100);
        assertEquals(asList("1/114:1", "1/114:1", "0/114:1", "1/114:2", "1/114:2"), Services.played);
    }

    @Test
    public void notificationAndMediaButtonsDrivePlaybackOnceTheScreenIsLeft() {
        Services.playable(1, 114, 1, 3);
        settings().edit().putInt("reciter", 1).commit();
        // Built with Robolectric directly rather than Nav.start so the screen can be paused and
        // stopped without being destroyed.
        ActivityController<ChapterActivity> screen = Robolectric.buildActivity(ChapterActivity.class, chapterIntent(114)).setup();
        Nav.click(screen.get(), R.id.media_panel_play_pause);
        Services.pass(300);
        // With the screen stopped, the following run lets the service post its foreground
        // notification.
        screen.pause().stop();
        Services.run();
        Notification notification = shadowOf(Services.music).getLastForegroundNotification();
        // The notification's RemoteViews are inflated and its next button clicked, which plays
        // 114:2.
        notification.contentView.apply(Nav.app(), null).findViewById(R.id.notification_next).performClick();
        Services.pass(300);
        assertEquals("1/114:2", Services.played.get(1));
        notification = shadowOf(Services.music).getLastForegroundNotification();
        // The close button stops playback and takes the service out of the foreground.
        notification.contentView.apply(Nav.app(), null).findViewById(R.id.notification_close).performClick();
        Services.run();
        assertFalse(MusicService.isPlaying());
        assertTrue(shadowOf(Services.music).isForegroundStopped());

        // Play/pause resumes 114:2, next plays 114:3, previous returns to 114:2 and the last
        // play/pause pauses, giving the log's last three entries.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(MusicService.isPlaying());
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(MusicService.isPlaying());
        assertEquals(asList("1/114:1", "1/114:2", "1/114:2", "1/114:3", "1/114:2"), Services.played);
    }

    /**
     * The broadcast names MusicControlReceiver explicitly and carries a key-down event; 300 ms
     * lets the service the receiver starts act on it.
     */
    private static void mediaButton(int key) {
        Nav.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(Nav.app(), MusicControlReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        Services.pass(300);
    }

    @Test
    public void slowPreparingWarnsAndAFailedSourceShowsTheErrorDialog() {
        // Verse 1 takes 15000 ms to prepare and setting verse 2's source throws an IOException.
        Services.playable(Services.url(1, 114, 1), "slow", 15000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(Services.url(1, 114, 2)), new IOException("404"));
        ChapterActivity screen = play(1, 114);
        // After about 10 s still preparing, the screen shows the too-slow connection toast.
        Services.pass(10000);
        assertEquals(Nav.app().getString(R.string.connection_too_low), ShadowToast.getTextOfLatestToast());
        // By 16300 ms verse 1 has prepared (15000) and played (1000), so the player moves to verse
        // 2, whose failure shows the error dialog and stops playback with the progress view
        // hidden.
        Services.pass(6000);
        assertEquals(Nav.app().getString(R.string.no_wifi_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(MusicService.isPlaying());
        assertEquals(R.drawable.play, playButton(screen));
        assertEquals(View.GONE, screen.findViewById(android.R.id.progress).getVisibility());

        // The player's own error report (as for a source the host does not have) does the same.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 100);
        // The error is reported 10 ms into playback of verse 3's source.
        broken.scheduleErrorAtOffset(10, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Services.url(1, 114, 3)), broken);
        // Cleared so the assertion below can only see a dialog raised by the new error.
        ShadowAlertDialog.reset();
        // Next moves to verse 3 while stopped, and play then starts it.
        Nav.click(screen, R.id.media_panel_next);
        Nav.click(screen, R.id.media_panel_play_pause);
        Services.pass(300);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(MusicService.isPlaying());
    }

    @Test
    public void nextVersesAreFetchedAheadAndCloseRemovesThem() throws Exception {
        // Mounted external storage gives the app an external cache folder to fetch verses into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Verses 1 to 6 exist as files on the host, but only 114:1 is playable by URL; 114:2 is
        // made playable only at its path in the cache.
        Services.host(1, 114, 1, 2, 3, 4, 5, 6);
        Services.playable(1, 114, 1, 1);
        File cache = new File(Nav.app().getExternalCacheDir(), "mp3/" + Utils.reciters_urls[1]);
        Services.playable(new File(cache, "114002.mp3").getPath(), "cached 114:2", 100);
        ChapterActivity screen = play(1, 114);
        // Starting 114:1 has fetched four files, the verse playing and the next three, and
        // Utils.verse_counts records the same 4.
        assertEquals(4, cache.list().length); // the verse playing and the next three
        assertEquals(4, Utils.verse_counts[1][114]);
        Services.pass(1100);
        // The second verse is played from the cached file rather than from the host URL.
        assertEquals(asList("1/114:1", "cached 114:2"), Services.played);

        // After pausing, close in the overflow popup removes the fetched files and resets the
        // count, and starts an activity that follow must be able to resolve.
        Nav.click(screen, R.id.media_panel_play_pause);
        Services.run();
        Nav.click(screen, R.id.media_panel_overflow);
        shadowOf(Nav.app()).getLatestPopupWindow().getContentView().findViewById(R.id.close).performClick();
        Nav.follow();
        assertEquals(0, cache.list().length);
        assertEquals(0, Utils.verse_counts[1][114]);
    }
}
