/*
 * Reaches the index and the introductions through a chapter's overflow menu and checks that their
 * verse links open the right verses. The index test finds a letter in the bar, which is laid out
 * as lines of letter views, and checks where the list jumps. The introduction test also checks
 * that the last introduction reopens at the next launch, and that a saved introduction number that
 * doesn't exist closes its screen.
 */
package com.melvanex.Quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvanex.Quran.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The index and the introductions. */
@RunWith(RobolectricTestRunner.class)
public class IndexIntroTest {

    /** Taps the first verse link of a row, as a user does. */
    private static void tapLink(TextView row) {
        // Only URLSpans in the row's Spanned text count as links; the first one is clicked with
        // the row as its view.
        URLSpan[] links = ((Spanned) row.getText()).getSpans(0, row.getText().length(), URLSpan.class);
        assertTrue(row.getText() + " has no link", links.length > 0);
        links[0].onClick(row);
    }

    @Test
    public void letterBarJumpsAndAReferenceOpensItsVerse() throws Exception {
        ChapterActivity chapter = ChapterTest.open("chapters/1");
        ChapterTest.overflow(chapter, R.id.low_index);
        IndexActivity index = (IndexActivity) Nav.follow();
        ListView entries = (ListView) index.findViewById(R.id.index_list);
        LinearLayout bar = (LinearLayout) index.findViewById(R.id.index_index);
        TextView letterG = null;
        // The bar is nested: each child is a line of letter views, and their text is trimmed so
        // surrounding spaces don't matter.
        for (int line = 0; line < bar.getChildCount(); line++)
            for (int i = 0; i < ((ViewGroup) bar.getChildAt(line)).getChildCount(); i++) {
                TextView letter = (TextView) ((ViewGroup) bar.getChildAt(line)).getChildAt(i);
                if (letter.getText().toString().trim().equals("G"))
                    letterG = letter;
            }
        letterG.performClick();
        Nav.idle();
        // "G" is the 8th row of the index.
        assertEquals(7, entries.getFirstVisiblePosition());

        // Row 17 is built from the adapter because it may be off screen.
        TextView entry = (TextView) entries.getAdapter().getView(17, null, entries);
        assertTrue(entry.getText().toString().startsWith("Straight road: 1:6-7"));
        tapLink(entry);
        Intent verse = Nav.next();
        assertEquals(Uri.parse(ChapterTest.PROVIDER + "verses/1/6"), verse.getData());
        // In chapter 1, verse 1 is row 2 (see the Arabic toggle test in ChapterTest), so verse 6
        // is row 7.
        assertEquals(7, ChapterTest.verses(Nav.start(ChapterActivity.class, verse)).getCheckedItemPosition());
    }

    @Test
    public void listsTheIntroductionsAndOpensOne() throws Exception {
        ChapterActivity chapter = ChapterTest.open("chapters/1");
        ChapterTest.overflow(chapter, R.id.introduction);
        IntroListActivity list = (IntroListActivity) Nav.follow();
        ListView intros = (ListView) list.findViewById(android.R.id.list);
        assertEquals(3, intros.getCount());
        assertEquals("ABOUT THE LAST CHAPTERS", ((TextView) intros.getChildAt(2)).getText().toString());
        // Position 2 is the third introduction, which is later saved as intro/3.
        intros.performItemClick(intros.getChildAt(2), 2, intros.getAdapter().getItemId(2));

        IntroActivity intro = (IntroActivity) Nav.follow();
        assertEquals("About the last chapters", ((TextView) intro.findViewById(R.id.activity_title)).getText().toString());
        ListView text = (ListView) intro.findViewById(R.id.intro_text);
        assertEquals(4, text.getCount());
        // The second paragraph refers to 112:1-4.
        tapLink((TextView) text.getAdapter().getView(1, null, text));
        Intent verse = Nav.next();
        assertEquals(Uri.parse(ChapterTest.PROVIDER + "verses/112/1"), verse.getData());
        assertEquals(ChapterActivity.class.getName(), Nav.resolve(verse).getClassName());

        // The next start reopens the introduction.
        Nav.leave(intro);
        Nav.launch();
        assertEquals(Uri.parse(ChapterTest.PROVIDER + "intro/3"), Nav.next().getData());

        // A saved introduction that is no longer there closes its screen.
        SharedPreferencesUtil.saveLastVisitedScreen(Nav.app(), "introduction");
        SharedPreferencesUtil.saveLastIntroduction(Nav.app(), 99);
        Nav.launch();
        assertTrue(((IntroActivity) Nav.follow()).isFinishing());
    }
}
