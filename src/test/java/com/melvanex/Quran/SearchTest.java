/*
 * Tests SearchActivity, reached either from a chapter screen's overflow menu or started directly
 * with an empty intent. The search helper types a query, taps the search button and returns the
 * result-count label, which is already set because Nav.click idles the main looper. The cases
 * cover the two-character minimum, quoted whole-word matching, showing 50 results before a more
 * button, opening a result in its chapter, highlighting the match and the tip dialog.
 */
package com.melvanex.Quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Searching the verses. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static String search(SearchActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.search_input)).setText(text);
        Nav.click(screen, R.id.search_button);
        return ((TextView) screen.findViewById(R.id.search_result_count)).getText().toString();
    }

    @Test
    public void countsPagesAndOpensAResult() throws Exception {
        // Opening search from chapter 1's overflow lets follow resolve the intent exactly as the
        // app sends it.
        ChapterActivity chapter = ChapterTest.open("chapters/1");
        ChapterTest.overflow(chapter, R.id.low_search);
        SearchActivity screen = (SearchActivity) Nav.follow();

        // A one-character query shows a toast instead of searching.
        search(screen, "d");
        assertEquals("Please enter at least 2 characters", ShadowToast.getTextOfLatestToast());

        // "day" stands alone three times and twice inside "daylight" and "daybreak".
        assertEquals("5 results", search(screen, "day"));
        // Quotes keep only the standalone "day", dropping the two matches inside longer words.
        assertEquals("3 results", search(screen, "\"day\""));
        // In 2:4 "as" stands alone after "was".
        assertEquals("4 results", search(screen, "\"as\""));

        // 54 results, of which only the first 50 are added as rows, followed by the more button at
        // index 50.
        assertEquals("54 results", search(screen, "th"));
        LinearLayout results = (LinearLayout) screen.findViewById(R.id.search_results);
        assertEquals(51, results.getChildCount());
        View more = results.getChildAt(50);
        assertEquals(screen.getString(R.string.search_more_results), ((Button) more).getText().toString());
        // The more button gives way to the remaining 4 rows, bringing the children to 54.
        more.performClick();
        assertEquals(54, results.getChildCount());

        View first = results.getChildAt(0);
        // Each row's number reads "chapter:verse - ", and tapping the first opens its chapter with
        // the list's row 2 checked.
        assertEquals("1:1 - ", ((TextView) first.findViewById(R.id.item_number)).getText().toString());
        first.performClick();
        ChapterActivity verse = (ChapterActivity) Nav.follow();
        assertEquals(2, ChapterTest.verses(verse).getCheckedItemPosition());
    }

    /** The red span covers the word found, also where the verse is cut to "... ". */
    @Test
    public void highlightsTheWordFound() {
        // An empty intent is enough to start the search screen directly.
        SearchActivity screen = Nav.start(SearchActivity.class, new Intent());
        assertEquals("2 results", search(screen, "mindful"));
        LinearLayout results = (LinearLayout) screen.findViewById(R.id.search_results);
        Spanned text = (Spanned) ((TextView) results.getChildAt(0).findViewById(R.id.item_text)).getText();
        // The first ForegroundColorSpan in the result text spans exactly "mindful".
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("mindful", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
    }

    @Test
    public void tipExplainsTheSearch() {
        SearchActivity screen = Nav.start(SearchActivity.class, new Intent());
        // The tip button shows an AlertDialog carrying the search tip message.
        Nav.click(screen, R.id.search_tip);
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(screen.getString(R.string.search_tip_message), shadowOf(tip).getMessage().toString());
    }
}
