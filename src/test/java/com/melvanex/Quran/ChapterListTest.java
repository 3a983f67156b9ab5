/*
 * Drives the home screen's list through its three modes, chosen with the spinner, and checks the
 * rows, the fast-scroll label and the Uri each tap sends on. One test walks the modes in order on
 * the same list: chapters at selection 0, parts at 1 and portions at 2. After each switch,
 * Nav.idle() must run before the list is read, so the new rows are in place. The label helper
 * reads the scroller's private provider field by reflection, so renaming that field breaks it.
 */
package com.melvanex.Quran;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvanex.Quran.view.FastScrollerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The chapter list with its chapters, parts and portions. */
@RunWith(RobolectricTestRunner.class)
public class ChapterListTest {

    /**
     * Asks the fast scroller's overlay provider for the message it shows at a position;
     * setAccessible is needed because the provider field is private.
     */
    private static String label(HomeActivity home, int position) throws Exception {
        Field provider = FastScrollerView.class.getDeclaredField("provider");
        provider.setAccessible(true);
        return ((FastScrollerView.FastScrollOverlayProvider) provider.get(home.findViewById(R.id.fast_scroller)))
                .getMessage(position).toString();
    }

    /**
     * getChildAt takes an index among visible children, so this matches the list position only
     * while the list is at its top.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void listsChaptersPartsAndPortionsAndOpensThem() throws Exception {
        HomeActivity home = Nav.launch();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        assertEquals("1.", ((TextView) list.getChildAt(0).findViewById(R.id.item_number)).getText().toString());
        assertEquals("AL-FATIHA (The Opening)", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        // Position 4 is the fifth chapter, so its label reads Chapter 5.
        assertEquals("Chapter 5", label(home, 4));
        tap(list, 2);
        Intent chapter = Nav.next();
        // Row 2 is the third chapter, hence chapters/3.
        assertEquals(Uri.parse(ChapterTest.PROVIDER + "chapters/3"), chapter.getData());
        assertEquals(ChapterActivity.class.getName(), Nav.resolve(chapter).getClassName());

        Spinner spinner = (Spinner) home.findViewById(R.id.spinner_chooser);
        // Selection 1 switches the list to parts; the idle below lets it reload before its count
        // and rows are read.
        spinner.setSelection(1);
        Nav.idle();
        assertEquals(2, list.getCount());
        assertEquals("PART 30", ((TextView) list.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
        assertEquals("Part 2", label(home, 1));
        tap(list, 1);
        Intent part = Nav.next();
        // A part opens by a verse Uri, here verse 1 of chapter 78, rather than by a chapter Uri.
        assertEquals(Uri.parse(ChapterTest.PROVIDER + "verses/78/1"), part.getData());
        ChapterActivity opened = Nav.start(ChapterActivity.class, part);
        // Chapter 78 starts with the "Part 30" divider and its heading.
        assertEquals(2, ChapterTest.verses(opened).getCheckedItemPosition());

        // Selection 2 switches to portions.
        spinner.setSelection(2);
        Nav.idle();
        assertEquals(3, list.getCount());
        assertEquals("Portion 3", label(home, 2));
        tap(list, 1);
        // The second portion begins inside chapter 2, so it opens at verse 2:5.
        assertEquals(Uri.parse(ChapterTest.PROVIDER + "verses/2/5"), Nav.next().getData());
    }
}
