/*
 * Exercises bookmarking from a chapter screen and from the bookmarks screen, and provides the
 * static helpers that BackupTest reuses. The helpers act as a user would: tap() checks a list row,
 * and press() and yes() answer dialogs, each idling the main looper so posted work runs before the
 * next assertion. bookmarks() reads the table back through QuranProvider.BOOKMARKS_URI. The tests
 * map verse ids to chapter:verse, for instance 38 is 114:1, 39 is 114:2 and 42 is 114:5.
 */
package com.melvanex.Quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvanex.Quran.dialog.BookmarkDialog;
import com.melvanex.Quran.dialog.ConfirmDialog;
import com.melvanex.Quran.util.SharedPreferencesUtil;
import com.melvanex.Quran.view.ChapterTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bookmarking a verse from the chapter screen, and the bookmarks screen. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /** The first start (which unpacks the commentary), then a chapter screen. */
    static ChapterActivity chapter(int n) {
        // The chapter number is the last segment of a chapters content URI.
        Nav.launch();
        return Nav.start(ChapterActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.melvanex.arabic.quranprovider/chapters/" + n)));
    }

    static View row(ListView list, int position) {
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible one: position 5 with row 3 first visible is child 2. A row scrolled off
        // the screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static ChapterTextView verse(Activity chapter, int position) {
        return (ChapterTextView) row((ListView) chapter.findViewById(R.id.verses_list), position);
    }

    /** Taps a row of the chapter's verses or of the bookmarks list. */
    static void tap(ListView list, int position) {
        // Passing the row view and its id makes the list check the row and call its item listener,
        // as a real tap would.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        Nav.idle();
    }

    static BookmarkDialog dialog(Activity activity) {
        // The dialog is a platform Fragment found by its tag, so this is null once the dialog is
        // dismissed, and the tests use that to see it closed.
        return (BookmarkDialog) activity.getFragmentManager().findFragmentByTag("custom_dialog");
    }

    /** BookmarkDialog gives its buttons the DialogInterface ids; BUTTON_POSITIVE is View.NO_ID. */
    static Button button(View view, int which) {
        // Since BUTTON_POSITIVE equals View.NO_ID, a search for it also matches any button without
        // an id. The depth-first walk returns the first match in view order, or null.
        if (view instanceof Button && view.getId() == which)
            return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), which);
            if (found != null)
                return found;
        }
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Only sets the fields; nothing is saved until press().
     */
    static void fill(BookmarkDialog dialog, String title, String note) {
        ((EditText) dialog.findViewById(R.id.bookmark_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.bookmark_note)).setText(note);
    }

    static void press(android.app.Fragment dialog, int which) {
        button(dialog.getView(), which).performClick();
        Nav.idle();
    }

    /** Selects a verse and presses the media panel's bookmark button. */
    static void bookmark(ChapterActivity chapter, int position) {
        tap((ListView) chapter.findViewById(R.id.verses_list), position);
        Nav.click(chapter, R.id.media_panel_bookmark);
    }

    /** Adds a bookmark as the chapter screen does. */
    static void insert(int verseid, int chapter, int verse, String title, String note) {
        // A null title or note is stored as null, which bookmarks() prints as "null", as in
        // "42:null".
        ContentValues row = new ContentValues();
        row.put("verseid", verseid);
        row.put("chapter", chapter);
        row.put("verse", verse);
        row.put("title", title);
        row.put("note", note);
        Nav.app().getContentResolver().insert(QuranProvider.BOOKMARKS_URI, row);
    }

    /** "verseid:title" of every bookmark, newest verse first. */
    static String bookmarks() {
        // Sorted by verse id, highest first, so ids 39 and 42 give "42:null 39:King", and an empty
        // table gives "".
        Cursor c = Nav.app().getContentResolver().query(QuranProvider.BOOKMARKS_URI, null, null, null,
                "bookmarks.verseid DESC");
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext())
            rows.append(c.getInt(c.getColumnIndex("verseid"))).append(':')
                    .append(c.getString(c.getColumnIndex("title"))).append(' ');
        c.close();
        return rows.toString().trim();
    }

    /** The chapter overflow's item, or its low row's button. */
    static void overflow(ChapterActivity chapter, int item) {
        Nav.click(chapter, R.id.media_panel_overflow);
        // The overflow opens as a popup window, so the item is looked up in the latest popup's
        // content view.
        shadowOf(Nav.app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        Nav.idle();
    }

    /** Opens the bookmarks screen from the chapter overflow's low row. */
    static BookmarkActivity bookmarksScreen(ChapterActivity chapter) throws Exception {
        overflow(chapter, R.id.low_bookmarks);
        return (BookmarkActivity) Nav.follow();
    }

    static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Nav.idle();
    }

    /** The text the last ACTION_SEND chooser carries. */
    static String shared() {
        Intent chooser = Nav.next();
        // The send intent sits inside a chooser, so both actions are checked before the text is
        // read.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void bookmarkVersesFromTheChapter() {
        ChapterActivity chapter = chapter(114);
        bookmark(chapter, 2);
        fill(dialog(chapter), "Ruler", "my note");
        press(dialog(chapter), DialogInterface.BUTTON_POSITIVE);
        // Saving closes the dialog, and the toast names the verse as chapter:verse.
        assertNull(dialog(chapter));
        assertEquals("Bookmark added: 114:2", ShadowToast.getTextOfLatestToast());
        assertTrue(verse(chapter, 2).isBookmarked());
        assertFalse(verse(chapter, 3).isBookmarked());

        // The same verse again: the dialog shows the saved title and note, and saving replaces.
        tap((ListView) chapter.findViewById(R.id.verses_list), 3);
        bookmark(chapter, 2);
        assertEquals("Ruler", text(dialog(chapter).getView(), R.id.bookmark_title));
        assertEquals("my note", text(dialog(chapter).getView(), R.id.bookmark_note));
        fill(dialog(chapter), "King", "");
        ((CheckBox) dialog(chapter).findViewById(R.id.bookmark_do_not_show)).setChecked(true);
        press(dialog(chapter), DialogInterface.BUTTON_POSITIVE);
        // Only one row remains, with the new title: saving the same verse replaced its bookmark
        // instead of adding one.
        assertEquals("39:King", bookmarks());

        // "Do not show again": later bookmarks are saved at once.
        bookmark(chapter, 5);
        assertNull(dialog(chapter));
        assertTrue(verse(chapter, 5).isBookmarked());
        // Verse 5 is id 42, saved with a null title.
        assertEquals("42:null 39:King", bookmarks());
    }

    @Test
    public void confirmDialogShowsItsMessageAndClosesWhenRecreated() {
        // The bookmarks screen is built directly, only to host the dialog.
        ActivityController<BookmarkActivity> screen = Robolectric.buildActivity(BookmarkActivity.class).setup();
        final int[] answer = {0};
        ConfirmDialog.newInstance("Bookmarks", "Delete", "Delete all bookmarks?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer[0] = which;
            }
        }, false).show(screen.get().getFragmentManager(), "confirm");
        Nav.idle();
        android.app.Fragment confirm = screen.get().getFragmentManager().findFragmentByTag("confirm");
        assertEquals("Delete all bookmarks?", text(confirm.getView(), R.id.text));
        // The negative button reaches the listener with its DialogInterface id.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DialogInterface.BUTTON_NEGATIVE, answer[0]);

        // Re-created without the host's listener, it closes instead of waiting for a press.
        screen.recreate();
        Nav.idle();
        assertNull(screen.get().getFragmentManager().findFragmentByTag("confirm"));
    }

    @Test
    public void cancelSavesNothing() {
        ChapterActivity chapter = chapter(114);
        bookmark(chapter, 1);
        press(dialog(chapter), DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog(chapter));
        assertEquals("", bookmarks());
        assertFalse(verse(chapter, 1).isBookmarked());
    }

    @Test
    public void bookmarksScreenListsAndOpens() throws Exception {
        ChapterActivity chapter = chapter(114);
        // Inserted out of order, the list shows the highest verse id first: 41, 29, then 3.
        insert(29, 112, 3, "", null);
        insert(41, 114, 4, "Whisperer", "a note");
        insert(3, 1, 1, "Opening", "");
        BookmarkActivity screen = bookmarksScreen(chapter);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        View first = row(list, 0);
        assertEquals("Whisperer", text(first, R.id.item_title));
        assertEquals("114:4", text(first, R.id.item_number));
        assertEquals("Shelter from the whisperer who slips back and hides.", text(first, R.id.item_name));
        // A bookmark with a note shows ic_note and one without shows ic_note_edit, and an empty
        // title hides the title view.
        assertEquals(R.drawable.ic_note, shadowOf(((ImageView) first.findViewById(R.id.item_note)).getDrawable())
                .getCreatedFromResId());
        assertEquals("112:3", text(row(list, 1), R.id.item_number));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.item_title).getVisibility());
        assertEquals(R.drawable.ic_note_edit, shadowOf(((ImageView) row(list, 1).findViewById(R.id.item_note))
                .getDrawable()).getCreatedFromResId());
        assertEquals("1:1", text(row(list, 2), R.id.item_number));

        // Nothing checked: open does nothing. Checked: open goes to the verse.
        Nav.click(screen, R.id.bookmark_open);
        // Nav.next() is null when no activity was started.
        assertNull(Nav.next());
        tap(list, 1);
        Nav.click(screen, R.id.bookmark_open);
        ChapterActivity opened = (ChapterActivity) Nav.follow();
        ListView verses = (ListView) opened.findViewById(R.id.verses_list);
        // The opened chapter checks the bookmarked verse, verse 3 of chapter 112.
        assertEquals(3, verses.getCheckedItemPosition());
        assertTrue(verse(opened, 3).isBookmarked());
        // The title bar starts with the opened chapter's number.
        assertTrue(text(opened.getWindow().getDecorView(), R.id.activity_title).startsWith("112. "));
    }

    @Test
    public void deleteCheckedThenAll() throws Exception {
        ChapterActivity chapter = chapter(114);
        insert(38, 114, 1, "a", null);
        insert(39, 114, 2, "b", null);
        insert(32, 113, 1, "c", null);
        BookmarkActivity screen = bookmarksScreen(chapter);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The list is 39, 38, 32, so row 1 is 38 (114:1), and deleting it records "38".
        tap(list, 1);
        Nav.click(screen, R.id.bookmark_delete);
        assertEquals("Bookmark deleted: 114:1", ShadowToast.getTextOfLatestToast());
        assertEquals("39:b 32:c", bookmarks());
        assertEquals(2, list.getCount());
        assertEquals("38", SharedPreferencesUtil.getDeletedString(screen));

        // None checked: delete asks first; "no" keeps them, "yes" removes them all.
        tap(list, 1);
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        Nav.click(screen, R.id.bookmark_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("39:b 32:c", bookmarks());
        Nav.click(screen, R.id.bookmark_delete);
        yes();
        assertEquals("", bookmarks());
        assertEquals(0, list.getCount());
    }

    @Test
    public void editAndShare() throws Exception {
        ChapterActivity chapter = chapter(114);
        insert(28, 112, 2, "Eternal", "think");
        insert(33, 113, 2, null, null);
        BookmarkActivity screen = bookmarksScreen(chapter);
        ListView list = (ListView) screen.findViewById(android.R.id.list);

        // Without a note the verse is shared at once.
        tap(list, 0);
        Nav.click(screen, R.id.bookmark_share);
        assertEquals("113:2. Shelter from the harm in what He has made.", shared());

        // Edit: the dialog shows title and note; saving replaces them.
        tap(list, 1);
        Nav.click(screen, R.id.bookmark_edit);
        BookmarkDialog edit = dialog(screen);
        // The dialog title names the chapter and verse of the checked bookmark.
        assertEquals("Bookmark of chapter 112, verse 2", text(edit.getView(), R.id.bookmark_title_dialog));
        assertEquals("Eternal", text(edit.getView(), R.id.bookmark_title));
        assertEquals("think", text(edit.getView(), R.id.bookmark_note));
        fill(edit, "Everlasting", "reflect");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog(screen));
        // Edits keep the verse id, so the order is unchanged.
        assertEquals("33:null 28:Everlasting", bookmarks());
        assertEquals("Everlasting", text(row(list, 1), R.id.item_title));

        // With a note, share asks: "yes" adds the note, "no" sends the verse alone.
        tap(list, 1);
        Nav.click(screen, R.id.bookmark_share);
        yes();
        // The note comes first, then a blank line, then the verse as it is shared without a note.
        assertEquals("reflect\n\n112:2. God is the one every creature turns to in need, hoping for His mercy.", shared());
        // The check is still on row 1 after the edit. Here "no" is the dialog's neutral button,
        // not its negative one.
        Nav.click(screen, R.id.bookmark_share);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("112:2. God is the one every creature turns to in need, hoping for His mercy.", shared());
    }
}
