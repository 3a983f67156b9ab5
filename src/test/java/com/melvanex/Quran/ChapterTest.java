/*
 * Opens chapter screens by content Uris of the form chapters/N, verses/N/M or verses/ID, and
 * checks headings, numbering, the Arabic toggle, the arrows, the chapter popup, verse selection,
 * sharing and commentary. The static helpers are shared with the other tests. In the verses list,
 * row 0 is the chapter heading, so in most chapters verse N is row N; chapter 1 and chapter 78
 * hold extra rows before their first verse. The Arabic toggle is a setting that stays on for later
 * chapter screens.
 */
package com.melvanex.Quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvanex.Quran.fragment.CommentFragment;
import com.melvanex.Quran.view.ChapterTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reading a chapter on a phone, sharing a verse, its commentary. */
@RunWith(RobolectricTestRunner.class)
public class ChapterTest {

    /**
     * Base of every content Uri the tests build; a path such as chapters/3 or verses/78/1 is
     * appended to it.
     */
    static final String PROVIDER = "content://com.melvanex.arabic.quranprovider/";

    /** Opens a chapter screen after the app's first start has unpacked its files. */
    static ChapterActivity open(String path) {
        // The home screen is launched and its next intent taken before the chapter screen starts,
        // so the first start has unpacked its files.
        Nav.launch();
        Nav.next();
        return Nav.start(ChapterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(PROVIDER + path)));
    }

    static ListView verses(ChapterActivity chapter) {
        return (ListView) chapter.findViewById(R.id.verses_list);
    }

    static ChapterTextView row(ChapterActivity chapter, int position) {
        ListView verses = verses(chapter);
        // Builds the row from the adapter rather than taking a child of the list, so rows off
        // screen can be read too.
        return (ChapterTextView) verses.getAdapter().getView(position, null, verses);
    }

    static void select(ChapterActivity chapter, int position) {
        ListView verses = verses(chapter);
        // The child index is the position minus the first visible one; the position also serves as
        // the item id.
        verses.performItemClick(verses.getChildAt(position - verses.getFirstVisiblePosition()), position, position);
        Nav.idle();
    }

    static void overflow(ChapterActivity chapter, int item) {
        // The overflow button opens a popup menu; the item is looked up in the latest popup window
        // Robolectric recorded and clicked.
        Nav.click(chapter, R.id.media_panel_overflow);
        PopupWindow popup = shadowOf(Nav.app()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        Nav.idle();
    }

    @Test
    public void showsHeadingsNumberedVersesAndTheArabicToggle() {
        ChapterActivity chapter = open("chapters/113");
        assertEquals("113. Al-Falaq\n(The Daybreak)", ((TextView) chapter.findViewById(R.id.activity_title)).getText().toString());
        assertTrue(row(chapter, 0).getText().toString().contains("With the name of"));
        assertTrue(row(chapter, 1).getText().toString().startsWith("1. "));

        overflow(chapter, R.id.hide_show_arabic);
        String heading = row(chapter, 0).getText().toString();
        // With Arabic shown, the heading starts with the chapter's Arabic name on its own line and
        // contains the bismillah text the app loads.
        assertTrue(heading, heading.startsWith("الفلق\n") && heading.contains(Utils.loadBismillah(chapter)));
        // (?s) lets .* span line breaks: the first line must hold an Arabic letter and the next
        // must start with the verse number 1.
        assertTrue(row(chapter, 1).getText().toString().matches("(?s)[^\n]*\\p{InArabic}[^\n]*\n1\\. .*"));
        // The choice is kept for the next chapter.
        assertTrue(row(open("chapters/1"), 2).getText().toString().contains("\n1. "));
    }

    @Test
    public void arrowsChangeChapterAndStopAtTheEnds() {
        ChapterActivity first = open("chapters/1");
        // Chapter 1 has no previous chapter, so its left arrow is not clickable; chapter 114's
        // right arrow behaves the same way further down.
        assertFalse(first.findViewById(R.id.prev_chapter).isClickable());
        Nav.click(first, R.id.next_chapter);
        Intent next = Nav.next();
        assertEquals(Uri.parse(PROVIDER + "chapters/2"), next.getData());
        assertEquals(ChapterActivity.class.getName(), Nav.resolve(next).getClassName());
        // Moving to the next chapter finishes the current screen instead of leaving it on the back
        // stack.
        assertTrue(first.isFinishing());

        ChapterActivity last = open("chapters/114");
        assertFalse(last.findViewById(R.id.next_chapter).isClickable());
        Nav.click(last, R.id.prev_chapter);
        assertEquals(Uri.parse(PROVIDER + "chapters/113"), Nav.next().getData());
    }

    @Test
    public void titleOpensTheChapterListWithTheCurrentOneMarked() {
        ChapterActivity chapter = open("chapters/112");
        Nav.click(chapter, R.id.activity_title);
        ListView chapters = (ListView) shadowOf(Nav.app()).getLatestPopupWindow().getContentView().findViewById(R.id.chapter_list_in_dialog);
        assertEquals(114, chapters.getCount());
        // Position 111 holds chapter 112, the one that is open, so it carries the marking
        // background: grey at half alpha (0x80).
        View current = chapters.getAdapter().getView(111, null, chapters);
        assertEquals(0x80adadad, ((ColorDrawable) current.getBackground()).getColor());
        // Position 112 with id 113 stands for chapter 113, so that chapter opens.
        chapters.performItemClick(current, 112, 113);
        assertEquals(Uri.parse(PROVIDER + "chapters/113"), Nav.next().getData());
    }

    @Test
    public void aVerseLinkSelectsThatVerse() {
        // Row 0 is chapter 114's heading, so verse 3 is row 3.
        assertEquals(3, verses(open("verses/114/3")).getCheckedItemPosition());
        // verses/33 is the id of 113:2.
        ChapterActivity chapter = open("verses/33");
        assertEquals("113. Al-Falaq\n(The Daybreak)", ((TextView) chapter.findViewById(R.id.activity_title)).getText().toString());
        assertEquals(2, verses(chapter).getCheckedItemPosition());
        // A chapter the data does not hold closes its screen.
        assertTrue(open("chapters/115").isFinishing());
    }

    @Test
    public void aChapterOpenedBeforeTheFirstStartShowsItsVersesWithoutCommentary() {
        // Started without Nav.launch, so the first start's unpacking has not run; the verses still
        // show, but none is marked as having commentary.
        ChapterActivity chapter = Nav.start(ChapterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(PROVIDER + "chapters/114")));
        assertTrue(row(chapter, 1).getText().toString().startsWith("1. "));
        assertFalse(row(chapter, 1).isNoted());
    }

    @Test
    public void shareSendsTheVerseAndAsksAboutItsCommentary() {
        ChapterActivity chapter = open("chapters/114");
        // Row 5 is verse 5, because row 0 is the heading.
        select(chapter, 5);
        overflow(chapter, R.id.share);
        // Sharing starts a chooser, and the actual send intent travels in its EXTRA_INTENT.
        Intent send = Nav.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Verse 5 has no commentary, so no question is asked and the text is chapter:verse, a dot,
        // then the verse text from the provider.
        assertEquals("114:5. " + textOf(114, 5), send.getStringExtra(Intent.EXTRA_TEXT));

        // 114:1 has a commentary: yes adds it.
        select(chapter, 1);
        overflow(chapter, R.id.share);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        send = Nav.next().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The commentary follows after a blank line; the length check only shows that something
        // was added.
        assertTrue(text, text.startsWith("114:1. " + textOf(114, 1) + "\n\n") && text.length() > 60);
    }

    @Test
    public void touchingTheLeftStripOfANotedVerseShowsItsCommentary() {
        ChapterActivity chapter = open("chapters/114");
        // Child 1 is verse 1, which has commentary; child 4 is verse 4, which has none.
        ChapterTextView noted = (ChapterTextView) verses(chapter).getChildAt(1);
        assertTrue(noted.isNoted());
        assertFalse(((ChapterTextView) verses(chapter).getChildAt(4)).isNoted());
        // A press at x=5, y=5 lands in the row's left strip, the spot that opens the commentary.
        noted.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Nav.idle();
        CommentFragment comment = null;
        // The commentary fragment is found by its type among the activity's support fragments.
        for (android.support.v4.app.Fragment f : chapter.getSupportFragmentManager().getFragments())
            if (f instanceof CommentFragment)
                comment = (CommentFragment) f;
        assertNotNull(comment);
        // Verse 1's commentary comes from the file that covers verses 1 to 3 of chapter 114.
        assertEquals(Utils.readComment(chapter, "114001-003.htm"), comment.getComment());
        assertTrue(comment.getComment().length() > 0);
    }

    static String textOf(int chapter, int verse) {
        // Queries the provider for one verse and returns its text column; moveToFirst is assumed
        // to succeed, so the verse must exist.
        android.database.Cursor c = Nav.app().getContentResolver().query(Uri.parse(PROVIDER + "verses/" + chapter + "/" + verse), null, null, null, null);
        c.moveToFirst();
        return c.getString(c.getColumnIndex("text"));
    }
}
