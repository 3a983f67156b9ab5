/*
 * Tests the font-size and theme choices opened from a chapter screen's overflow menu. Each choice
 * is stored in the "settings" preferences, the current screen finishes, and a screen started from
 * the intent the app sent next shows the stored value. The font size is checked in a verse row's
 * text size and the theme in the background behind the media panel.
 */
package com.melvanex.Quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Font size and theme. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void aChosenFontSizeIsStoredAndTheScreenReopensWithIt() {
        ChapterActivity chapter = ChapterTest.open("chapters/114");
        ChapterTest.overflow(chapter, R.id.font_size);
        // The size dialog is a DialogFragment tagged "custom_dialog" whose view is a four-row
        // list, with a switch toggle in each row.
        DialogFragment dialog = (DialogFragment) chapter.getFragmentManager().findFragmentByTag("custom_dialog");
        ListView sizes = (ListView) dialog.getView();
        assertEquals(4, sizes.getCount());
        // Medium is checked until another size is stored.
        assertTrue(((ToggleButton) sizes.getChildAt(1).findViewById(R.id.switch_recitor)).isChecked());
        ((ToggleButton) sizes.getChildAt(3).findViewById(R.id.switch_recitor)).performClick();
        Nav.idle();
        assertEquals(3, chapter.getSharedPreferences("settings", 0).getInt("fontsize", 1));
        assertTrue(chapter.isFinishing());

        ChapterActivity reopened = Nav.start(ChapterActivity.class, Nav.next());
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 27, reopened.getResources().getDisplayMetrics());
        // Size 3 shows as 27sp in row 1, compared in pixels within half a pixel.
        assertEquals(size, ChapterTest.row(reopened, 1).getTextSize(), 0.5f);
    }

    @Test
    public void aTappedThemeIsStoredAndTheScreensReopenInIt() {
        ChapterActivity chapter = ChapterTest.open("chapters/114");
        ChapterTest.overflow(chapter, R.id.choose_theme);
        // The picker's swatch views use style resource ids as their view ids, and tapping
        // Quran_Green stores theme 4 and closes the picker.
        ThemePicker picker = (ThemePicker) Nav.start(ThemePicker.class, Nav.next());
        picker.findViewById(R.style.Quran_Green).performClick();
        assertEquals(4, picker.getSharedPreferences("settings", 0).getInt("theme", 0));
        assertTrue(picker.isFinishing());

        // Back on the chapter, the screen restarts in the new theme (its background shows it).
        Nav.comeBack(chapter);
        assertTrue(chapter.isFinishing());
        ChapterActivity reopened = Nav.start(ChapterActivity.class, Nav.next());
        // The media panel's parent draws a plain color background equal to the theme_green color.
        assertEquals(reopened.getResources().getColor(R.color.theme_green),
                ((ColorDrawable) ((View) reopened.findViewById(R.id.media_panel).getParent()).getBackground()).getColor());
    }
}
