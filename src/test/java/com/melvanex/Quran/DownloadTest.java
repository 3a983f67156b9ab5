/*
 * Covers fetching one reciter's verse audio for offline use: per-chapter download and delete, a
 * queue that runs chapter after chapter and reciter after reciter, stopping, deleting everything,
 * and the choice between the card and phone memory. setUp hosts files for reciter 1 through
 * Services, with verse 4 of chapter 114 left out so that a failing fetch can be tested. The state
 * helper reads a row as its count/total text plus the download button's picture. Tests also check
 * that Utils.downloading and App.wakeLock are released once the queue ends.
 */
package com.melvanex.Quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

/** Downloading a reciter's verses for use without a connection. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Reciter 1's folders on the card (the external cache) and in phone memory (the internal
     * cache), each named by the reciter's entry in Utils.reciters_urls under mp3.
     */
    private final File card = new File(Nav.app().getExternalCacheDir(), "mp3/" + Utils.reciters_urls[1]);
    private final File memory = new File(Nav.app().getCacheDir(), "mp3/" + Utils.reciters_urls[1]);

    @Before
    public void setUp() throws IOException {
        Services.setUp();
        Services.host(1, 114, 1, 2, 3, 5, 6); // verse 4 is missing on the host
        Services.host(1, 113, 1, 2, 3, 4, 5);
    }

    @After
    public void tearDown() {
        Services.tearDown();
    }

    private static DownloadActivity screen() {
        // Opens the download screen for reciter 1.
        return Nav.start(DownloadActivity.class, new Intent(Nav.app(), DownloadActivity.class).putExtra("reciter", 1));
    }

    private static View row(DownloadActivity screen, int chapter) {
        ListView list = screen.getListView();
        // setSelection scrolls the chapter's row into view, so chapter 114 can be read even though
        // it sits far down the list.
        list.setSelection(chapter - 1);
        Nav.idle();
        return list.getChildAt(chapter - 1 - list.getFirstVisiblePosition());
    }

    /** The chapter's "count/total" and the download button's picture. */
    private static String state(DownloadActivity screen, int chapter) {
        View row = row(screen, chapter);
        // The button's background is identified by the resource it was created from; any picture
        // other than downloaded or downloading counts as download.
        int picture = shadowOf(row.findViewById(R.id.download_button).getBackground()).getCreatedFromResId();
        return ((TextView) row.findViewById(R.id.item_count)).getText() + " "
                + (picture == R.drawable.downloaded ? "downloaded" : picture == R.drawable.downloading ? "downloading" : "download");
    }

    private static void tap(DownloadActivity screen, int chapter, int button) {
        row(screen, chapter).findViewById(button).performClick();
        Nav.idle();
    }

    private static void answer(int button) {
        // The dialog is taken before reset so that getLatestAlertDialog returns null until a new
        // question appears.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        question.getButton(button).performClick();
        Nav.idle();
    }

    @Test
    public void downloadsAChapterVerseByVerseFromTheOverflowThenDeletesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Verse 4 is hosted here as well, so all six verses of 114 can be fetched.
        Services.host(1, 114, 4);
        ChapterActivity chapter = Nav.start(ChapterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.melvanex.arabic.quranprovider/chapters/114")));
        Nav.click(chapter, R.id.media_panel_overflow);
        shadowOf(Nav.app()).getLatestPopupWindow().getContentView().findViewById(R.id.downoad_recitation).performClick();
        Nav.idle();
        // The reciter chooser's view is itself the list; child 1 is reciter 1, the one whose name
        // the title shows below.
        ListView reciters = (ListView) chapter.getFragmentManager().findFragmentByTag("custom_dialog").getView();
        reciters.getChildAt(1).performClick();
        DownloadActivity screen = (DownloadActivity) Nav.follow();
        assertEquals("Download: Abdul Basit (Murattal)", ((TextView) screen.findViewById(R.id.activity_title)).getText());
        assertEquals("0/6 download", state(screen, 114));

        tap(screen, 114, R.id.download_button);
        assertEquals("0/6 downloading", state(screen, 114));
        // The wake lock is held while the queue runs and is released when it ends.
        assertTrue(App.wakeLock.isHeld());
        Services.run();
        assertEquals("6/6 downloaded", state(screen, 114));
        // One file per verse, on the card because the storage is mounted.
        assertEquals(6, card.list().length);
        assertFalse(Utils.downloading);
        assertFalse(App.wakeLock.isHeld());

        tap(screen, 114, R.id.delete_button);
        assertEquals("0/6 download", state(screen, 114));
        assertEquals(0, card.list().length);
    }

    @Test
    public void aSecondTapUnqueuesAndAFailedFetchDoesNotHangTheChain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadActivity screen = screen();
        // 113 starts fetching and 114 is queued; the second tap on 113 takes it off, but the fetch
        // already under way still finishes.
        tap(screen, 113, R.id.download_button);
        tap(screen, 114, R.id.download_button);
        tap(screen, 113, R.id.download_button);
        assertEquals("0/5 download", state(screen, 113));
        Services.run();
        // The fetch under way ends, the chain moves on to 114, past its missing verse 4.
        assertEquals("1/5 download", state(screen, 113));
        // Verse 4 fails yet the queue goes on, so 5 of 6 files are on disk and the row stays at
        // downloading because the chapter is incomplete.
        assertEquals("5/6 downloading", state(screen, 114));
        assertFalse(Utils.downloading);
        assertFalse(App.wakeLock.isHeld());
    }

    @Test
    public void theChainGoesOnWithTheNextReciterThatHasQueuedChapters() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Services.host(5, 113, 1, 2, 3, 4, 5);
        Services.host(2, 114, 1, 2, 3, 4, 5, 6);
        // Reciter 5 is queued first and reciter 2 second; a single run ends with every hosted file
        // for both.
        tap(Nav.start(DownloadActivity.class, new Intent().putExtra("reciter", 5)), 113, R.id.download_button);
        tap(Nav.start(DownloadActivity.class, new Intent().putExtra("reciter", 2)), 114, R.id.download_button);
        Services.run();
        // The lower reciter's chapter comes first, then the chain returns to the higher one.
        assertEquals(6, new File(Nav.app().getExternalCacheDir(), "mp3/" + Utils.reciters_urls[2]).list().length);
        assertEquals(5, new File(Nav.app().getExternalCacheDir(), "mp3/" + Utils.reciters_urls[5]).list().length);
        assertFalse(Utils.downloading);
        assertFalse(App.wakeLock.isHeld());
    }

    @Test
    public void downloadAllIntoPhoneMemoryStopsAndDeletesAllAfterAsking() {
        DownloadActivity screen = screen();
        Nav.click(screen, R.id.download_button);
        // No card is mounted in this test, so the app asks whether to save in phone memory.
        answer(DialogInterface.BUTTON_POSITIVE); // no card: save in the phone memory
        assertTrue(Nav.app().getSharedPreferences("settings", 0).getBoolean("use_memory", false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stop_service_button).getVisibility());
        Intent fetch = shadowOf(Nav.app()).getNextStartedService();
        // Download-all starts at chapter 1, verse 1, with files named by a three-digit chapter
        // then a three-digit verse, as in 001001.mp3.
        assertEquals(new File(memory, "001001.mp3").getPath(), fetch.getStringExtra("filename"));

        Nav.click(screen, R.id.stop_service_button);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_button).getVisibility());
        assertFalse(Utils.downloading);
        assertFalse(App.wakeLock.isHeld());
        Services.run(); // the fetch under way ends the chain
        // After a stop, the fetch under way finishes without starting another.
        assertTrue(shadowOf(Nav.app()).peekNextStartedService() == null);

        tap(screen, 114, R.id.download_button);
        Services.run();
        // Verse 4 is not hosted in this test, so 114 stays at 5/6.
        assertEquals("5/6 downloading", state(screen, 114));
        ((ViewGroup) screen.findViewById(R.id.stop_service_button).getParent()).getChildAt(2).performClick(); // Delete all
        Nav.idle();
        assertEquals("5/6 downloading", state(screen, 114)); // nothing before the answer
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0/6 download", state(screen, 114));
        assertFalse(memory.exists());

        // A screen that is left no longer follows the downloads.
        int observers = shadowOf(Nav.app().getContentResolver()).getContentObservers(QuranProvider.CHAPTERS_URI).size();
        Nav.leave(screen);
        assertEquals(observers - 1, shadowOf(Nav.app().getContentResolver()).getContentObservers(QuranProvider.CHAPTERS_URI).size());
    }

    @Test
    public void withACardAndPhoneMemoryChosenTheCardIsOfferedOnce() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Phone memory is already chosen and a card is mounted, so the app offers the card once.
        Nav.app().getSharedPreferences("settings", 0).edit().putBoolean("use_memory", true).commit();
        DownloadActivity screen = screen();
        Nav.click(screen, R.id.download_button);
        answer(DialogInterface.BUTTON_NEGATIVE); // keep the phone memory
        assertTrue(Utils.downloading);
        Nav.click(screen, R.id.stop_service_button);
        Nav.click(screen, R.id.download_button);
        // The second download asks nothing, because the earlier answer was kept.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        assertEquals(new File(memory, "001001.mp3").getPath(), shadowOf(Nav.app()).getNextStartedService().getStringExtra("filename"));
        Nav.click(screen, R.id.stop_service_button);

        // With use_card removed, the question comes back on the next tap, and this time the card
        // is chosen.
        Nav.app().getSharedPreferences("settings", 0).edit().remove("use_card").commit();
        tap(screen, 114, R.id.download_button);
        answer(DialogInterface.BUTTON_POSITIVE); // use the card
        Services.run();
        // Five of 114's six verses, since verse 4 is not hosted in this test.
        assertEquals(5, card.list().length);
    }

    @Test
    public void filesOnDiskAreCountedAtTheNextStartAndDownloadAgainAfterDelete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Services.host(1, 114, 4);
        card.mkdirs();
        for (int verse = 1; verse <= 6; verse++)
            new File(card, String.format("114%03d.mp3", verse)).createNewFile();
        Utils.CountVerses(Nav.app()); // as App does at each start
        DownloadActivity screen = screen();
        assertEquals("6/6 downloaded", state(screen, 114));
        tap(screen, 114, R.id.delete_button);
        // After the delete the chapter can be fetched again, and verse 4 is hosted here, so all
        // six come back.
        tap(screen, 114, R.id.download_button);
        Services.run();
        assertEquals("6/6 downloaded", state(screen, 114));
    }
}
