/*
 * Drives bookmark backup and restore through the bookmarks and chapter screens and checks the
 * result in two places. One is the local bookmarks table, read through the BookmarkTest helpers.
 * The other is the database file uploaded into the drive_appfolder folder of the app's files
 * directory. Every sync answers with a toast, so each step waits with toast() until a new one
 * appears. Each test first opens the bookmarks screen with screen(), whose start runs a restore,
 * and with nothing uploaded yet that restore answers "Sync unsuccessful".
 */
package com.melvanex.Quran;

import static com.melvanex.Quran.BookmarkTest.bookmarks;
import static com.melvanex.Quran.BookmarkTest.bookmarksScreen;
import static com.melvanex.Quran.BookmarkTest.chapter;
import static com.melvanex.Quran.BookmarkTest.insert;
import static com.melvanex.Quran.BookmarkTest.overflow;
import static com.melvanex.Quran.BookmarkTest.tap;
import static com.melvanex.Quran.BookmarkTest.verse;
import static com.melvanex.Quran.BookmarkTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListView;

import com.melvanex.Quran.backup.BookmarkBaseHelper;
import com.melvanex.Quran.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Backing up the bookmarks to the Drive stand-in and restoring them. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** Idles the main looper until the next toast (the Drive work runs partly on other threads). */
    static String toast(Runnable action) throws InterruptedException {
        // Counting the toasts before the action keeps an older toast from passing for the answer.
        int before = ShadowToast.shownToastCount();
        action.run();
        // Polls at most 1000 times, 10 ms apart, so roughly ten seconds plus idle time. Idling the
        // main looper on each round lets the callbacks posted from other threads run.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == before; i++) {
            Nav.idle();
            Thread.sleep(10);
        }
        // Failing here keeps the caller from reading the text of an older toast.
        assertTrue("no toast", ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Presses the view with that id and returns the text of the toast that follows.
     */
    static String click(final Activity activity, final int id) throws InterruptedException {
        return toast(new Runnable() {
            public void run() {
                activity.findViewById(id).performClick();
            }
        });
    }

    /** The bookmarks screen, once its first start restore (initialDownload) has answered. */
    static BookmarkActivity screen(final ChapterActivity chapter, String expected) throws Exception {
        // A one-element array lets the anonymous Runnable hand the activity back, since it can
        // only capture final locals.
        final BookmarkActivity[] screen = new BookmarkActivity[1];
        assertEquals(expected, toast(new Runnable() {
            public void run() {
                try {
                    screen[0] = bookmarksScreen(chapter);
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so they are wrapped, and the
                    // error passes out through toast().
                    throw new AssertionError(e);
                }
            }
        }));
        return screen[0];
    }

    /**
     * The file name comes from BookmarkBaseHelper.getVersionalizedName, so it follows whatever
     * name the upload uses.
     */
    static File uploaded() {
        return new File(new File(Nav.app().getFilesDir(), "drive_appfolder"),
                BookmarkBaseHelper.getVersionalizedName(Nav.app()));
    }

    /** The verse ids the uploaded file holds, read from a copy as a new device would. */
    static String uploadedRows() throws Exception {
        File copy = new File(Nav.app().getCacheDir(), "uploaded.db");
        Files.copy(uploaded().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT verseid FROM bookmarks ORDER BY verseid", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext())
            rows.append(c.getInt(0)).append(' ');
        c.close();
        db.close();
        // The ids are joined by spaces and trimmed, so 32, 38 and 41 give "32 38 41", and no rows
        // give "".
        return rows.toString().trim();
    }

    static void deleteAll(BookmarkActivity screen) {
        // With nothing checked, delete asks first, and yes() confirms removing every bookmark.
        Nav.click(screen, R.id.bookmark_delete);
        yes();
    }

    @Test
    public void syncUploadsTheBookmarks() throws Exception {
        ChapterActivity chapter = chapter(114);
        insert(38, 114, 1, "a", null);
        insert(39, 114, 2, "b", "note");
        // Nothing saved on the Drive yet: the first start restore fails.
        BookmarkActivity screen = screen(chapter, "Sync unsuccessful");
        // Rows are ordered by verse id, highest first, so row 0 is 39, and deleting it records
        // "39" as deleted.
        tap((ListView) screen.findViewById(android.R.id.list), 0);
        Nav.click(screen, R.id.bookmark_delete);
        assertEquals("39", SharedPreferencesUtil.getDeletedString(screen));

        assertEquals("Sync successful", click(screen, R.id.bookmark_sync));
        // The upload holds only 38, and a successful sync clears the deleted list.
        assertEquals("38", uploadedRows());
        assertNull(SharedPreferencesUtil.getDeletedString(screen));

        // A later sync replaces the older file.
        insert(41, 114, 4, null, null);
        insert(32, 113, 1, "c", "d");
        assertEquals("Sync successful", click(screen, R.id.bookmark_sync));
        assertEquals("32 38 41", uploadedRows());
        assertEquals(1, uploaded().getParentFile().list().length);
    }

    @Test
    public void importMergesAllButTheDeleted() throws Exception {
        ChapterActivity chapter = chapter(114);
        insert(38, 114, 1, "a", null);
        insert(39, 114, 2, "b", "note");
        insert(42, 114, 5, "c", null);
        insert(32, 113, 1, "d", null);
        BookmarkActivity screen = screen(chapter, "Sync unsuccessful");
        assertEquals("Sync successful", click(screen, R.id.bookmark_sync));
        // Row 0 is verse id 42 (114:5), so its id goes into the deleted list. Then deleteAll()
        // empties the table, which the merge below shows does not mark the other bookmarks as
        // deleted.
        tap((ListView) screen.findViewById(android.R.id.list), 0);
        Nav.click(screen, R.id.bookmark_delete);
        deleteAll(screen);
        insert(43, 114, 6, "kept", null);
        screen.finish();

        // A fresh chapter screen builds its rows from the emptied table, where only 43 is left, so
        // verse 1 shows no bookmark.
        ChapterActivity back = Nav.start(ChapterActivity.class, chapter.getIntent());
        assertFalse(verse(back, 1).isBookmarked());
        assertEquals("Sync successful", toast(new Runnable() {
            public void run() {
                overflow(back, R.id.import_bookmarks);
            }
        }));
        // The import brings back 39, 38 and 32 from the upload, keeps the local 43 and skips 42.
        // So verses 1 and 2 show bookmarks again and verse 5 does not.
        assertEquals("43:kept 39:b 38:a 32:d", bookmarks());
        assertTrue(verse(back, 1).isBookmarked());
        assertTrue(verse(back, 2).isBookmarked());
        assertFalse(verse(back, 5).isBookmarked());
    }

    @Test
    public void firstStartRestores() throws Exception {
        ChapterActivity chapter = chapter(112);
        insert(27, 112, 1, "One", "n");
        insert(35, 113, 4, null, null);
        BookmarkActivity screen = screen(chapter, "Sync unsuccessful");
        assertEquals("Sync successful", click(screen, R.id.bookmark_sync));
        deleteAll(screen);
        screen.finish();

        // A new install on the same account: the bookmarks screen's first start restores them.
        SharedPreferencesUtil.saveFirstSync(Nav.app(), true);
        screen = screen(chapter, "Sync successful");
        // Both rows come back from the upload, 35 with no title.
        assertEquals("35:null 27:One", bookmarks());
        assertEquals(2, ((ListView) screen.findViewById(android.R.id.list)).getCount());
        // The restore clears the first-start flag.
        assertFalse(SharedPreferencesUtil.isFirstSync(screen));
    }

    @Test
    public void syncFailures() throws Exception {
        ChapterActivity chapter = chapter(1);
        // No bookmarks: nothing is uploaded.
        BookmarkActivity screen = screen(chapter, "Sync unsuccessful");
        // An empty table makes the sync fail without writing a file.
        assertEquals("Sync unsuccessful", click(screen, R.id.bookmark_sync));
        assertFalse(uploaded().exists());

        // No network: neither upload nor import.
        insert(4, 1, 2, "x", null);
        ConnectivityManager manager = (ConnectivityManager) Nav.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, both the sync and the import answer "Sync unsuccessful",
        // and nothing is uploaded.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("Sync unsuccessful", click(screen, R.id.bookmark_sync));
        assertFalse(uploaded().exists());
        assertEquals("Sync unsuccessful", toast(new Runnable() {
            public void run() {
                overflow(chapter, R.id.import_bookmarks);
            }
        }));
    }

    @Test
    public void syncAfterRotation() throws Exception {
        chapter(114);
        insert(38, 114, 1, "a", null);
        // The controller is built here instead of being reached through the overflow. Its setup
        // runs inside toast() because the screen's first start answers with a restore toast.
        final ActivityController<BookmarkActivity> controller = Robolectric.buildActivity(BookmarkActivity.class);
        toast(new Runnable() {
            public void run() {
                controller.setup();
            }
        });
        // After recreate, controller.get() is the new instance, so the sync button pressed next
        // belongs to the rebuilt screen.
        controller.recreate();
        Nav.idle();
        assertEquals("Sync successful", click(controller.get(), R.id.bookmark_sync));
        assertEquals("38", uploadedRows());
    }
}
