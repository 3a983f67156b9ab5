/*
 * Drives the tablet screen under Robolectric, started the way the launcher starts it: HomeActivity
 * runs its unpacking inline, finishes, and hands over an intent that the tests start as
 * TabletActivity. The screen has three panes, a chapter list or tab list on the left, verses in
 * the middle and commentary on the right, and the tests check their fragments and layout weights
 * as tabs, arrows, strips, back presses and rotation change them. Small helpers read the title,
 * the checked verse id, the pane weights and the dialog fragment, and tap rows, strips, overflow
 * items and panel buttons, idling the main looper after each. Landscape is the class default; one
 * test overrides it with portrait, and the rotation test switches between the two at run time.
 */
package com.melvanex.Quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvanex.Quran.dialog.BookmarkDialog;
import com.melvanex.Quran.dialog.ChooseFontDialog;
import com.melvanex.Quran.dialog.ChooseRecitorDialog;
import com.melvanex.Quran.dialog.DownloadRecitorDialog;
import com.melvanex.Quran.fragment.BookmarkFragment;
import com.melvanex.Quran.fragment.ChapterListFragment;
import com.melvanex.Quran.fragment.CommentFragment;
import com.melvanex.Quran.fragment.IndexFragment;
import com.melvanex.Quran.fragment.IntroListFragment;
import com.melvanex.Quran.fragment.IntroWebViewFragment;
import com.melvanex.Quran.fragment.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Executor;

/** The tablet screen, in landscape and in portrait, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletTest.LAND)
public class TabletTest {

    /**
     * Qualifiers for a tablet 800dp on its shortest side; with them HomeActivity hands over to
     * TabletActivity, as handOver asserts.
     */
    static final String LAND = "sw800dp-w1280dp-h800dp-land";
    static final String PORT = "sw800dp-w800dp-h1280dp-port";

    /** The launcher's start: HomeActivity, with its unpacking tasks run at once, hands over. */
    private static Intent handOver() {
        // AsyncTasks then run on the calling thread, so the unpacking is finished before
        // Nav.launch() returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        // HomeActivity finishes itself once it has handed over.
        assertTrue(Nav.launch().isFinishing());
        Intent next = Nav.next();
        assertEquals(TabletActivity.class.getName(), Nav.resolve(next).getClassName());
        return next;
    }

    /**
     * Each call goes through a fresh launcher start, so a test that reopens the screen sees what
     * the previous one left stored.
     */
    private static TabletActivity open() {
        return Nav.start(TabletActivity.class, handOver());
    }

    /**
     * Panes are found by container id, so this returns whatever fragment currently fills that
     * container, or null if it is empty.
     */
    private static Fragment pane(TabletActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentById(id);
    }

    private static String title(TabletActivity a) {
        return ((TextView) a.findViewById(R.id.activity_title)).getText().toString();
    }

    /**
     * Joins the three panes' layout weights with two decimals, giving for example "0.25 0.40
     * 0.35"; Locale.US keeps the decimal point a dot whatever the default locale, and trim drops
     * the trailing space.
     */
    private static String weights(TabletActivity a) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.content_1, R.id.content_2, R.id.content_3})
            s.append(String.format(Locale.US, "%.2f ", ((LinearLayout.LayoutParams) a.findViewById(id).getLayoutParams()).weight));
        return s.toString().trim();
    }

    private static ListView verses(TabletActivity a) {
        return (ListView) pane(a, R.id.content_2).getView().findViewById(R.id.verses_list);
    }

    /**
     * Maps the checked row to its adapter id, which the asserts compare with verse numbers, for
     * example 5 for verse 2:5.
     */
    private static long selectedVerseId(TabletActivity a) {
        ListView list = verses(a);
        return list.getAdapter().getItemId(list.getCheckedItemPosition());
    }

    /** A tap on a list row; the row's view, when shown, is the one the list lays out. */
    private static void tapRow(ListView list, int position) {
        // getChildAt counts only laid-out children, so the first visible position is subtracted:
        // position 113 with row 100 first on screen is child 13; a row off screen gives null, and
        // the click still runs without a view.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        Nav.idle();
    }

    /** A press on the left strip of a verse row, where a noted verse opens its commentary. */
    private static void tapStrip(TabletActivity a, int position) {
        ListView list = verses(a);
        // A down event two pixels in from the row's top left corner, inside the strip, with zero
        // times and no meta state.
        list.getChildAt(position - list.getFirstVisiblePosition())
                .onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        Nav.idle();
    }

    /** A tab shows its list, which a user sees laid out before touching anything else. */
    private static void tab(TabletActivity a, int button) {
        Nav.click(a, button);
        // Advances the main looper clock by 20 ms, so work the tab posted with a short delay, such
        // as laying out its list, runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void menu(TabletActivity a, int item) {
        Nav.click(a, R.id.control_overflow);
        // The overflow opens a popup window, and the item is looked up in that popup's content
        // view rather than in the activity.
        shadowOf(Nav.app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        Nav.idle();
    }

    private static android.app.Fragment dialog(TabletActivity a) {
        // Dialogs are platform fragments tagged "custom_dialog", so they are looked up in the
        // platform fragment manager, not the support one.
        return a.getFragmentManager().findFragmentByTag("custom_dialog");
    }

    private static void dismissDialog(TabletActivity a) {
        ((DialogFragment) dialog(a)).dismiss();
        Nav.idle();
    }

    /**
     * An arrow counts only when it is both visible and clickable; if either is missing, the arrow
     * does not count.
     */
    private static boolean clickable(TabletActivity a, int arrow) {
        View view = a.findViewById(arrow);
        return view.getVisibility() == View.VISIBLE && view.isClickable();
    }

    /** Drive uploads copy on a thread of their own; waits until the toast tells the outcome. */
    private static String syncResult(TabletActivity a, int button) throws InterruptedException {
        ShadowToast.reset();
        // The sync button sits on the control panel; any other id is taken as an overflow menu
        // item.
        if (button == R.id.control_sync)
            Nav.click(a, button);
        else
            menu(a, button);
        // Polls up to 50 times, 20 ms apart, about one second, idling the looper each time so a
        // toast posted from the upload thread shows; if none appears in time, this returns null.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            Nav.idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensOnSurahsAndChangesChapters() throws Exception {
        TabletActivity a = open();
        assertTrue(((Checkable) a.findViewById(R.id.control_surahs)).isChecked());
        assertTrue(pane(a, R.id.content_1) instanceof ChapterListFragment);
        // The title starts with the chapter number and name, and more may follow, hence
        // startsWith.
        assertTrue(title(a).startsWith("1. Al-Fatiha"));
        // Chapter 1 has no previous chapter, so its back arrow must not act.
        assertFalse(clickable(a, R.id.prev_chapter));

        // Row 113 of the zero-based chapter list is chapter 114, which has no next chapter.
        tapRow((ListView) pane(a, R.id.content_1).getView().findViewById(android.R.id.list), 113);
        assertTrue(title(a).startsWith("114. An-Nas"));
        assertFalse(clickable(a, R.id.next_chapter));
        Nav.click(a, R.id.prev_chapter);
        assertTrue(title(a).startsWith("113. Al-Falaq"));

        Nav.click(a, R.id.activity_title);
        // Tapping the title opens a popup chapter list; its row 1 is chapter 2.
        tapRow((ListView) shadowOf(Nav.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.chapter_list_in_dialog), 1);
        assertTrue(title(a).startsWith("2. Al-Baqarah"));
        // The blank space below the last verse stays one footer, however often the chapter changes.
        assertEquals(1, verses(a).getFooterViewsCount());

        // A portion opens its first verse in place and stays the checked row.
        ((Spinner) a.findViewById(R.id.spinner_chooser)).setSelection(2);
        Nav.idle();
        ListView portions = (ListView) pane(a, R.id.content_1).getView().findViewById(android.R.id.list);
        tapRow(portions, 1); // Portion 2, from 2:5
        // The portion's first verse, 2:5, becomes the checked verse in the middle pane.
        assertEquals(5, selectedVerseId(a));
        assertEquals(1, portions.getCheckedItemPosition());
    }

    @Test
    public void tabsPutTheirListLeftAndOpenVersesInTheMiddle() throws Exception {
        TabletActivity a = open();
        tab(a, R.id.control_az);
        assertTrue(pane(a, R.id.content_1) instanceof IndexFragment);
        ListView index = (ListView) pane(a, R.id.content_1).getView().findViewById(R.id.index_list);
        // Row 9 is built straight from the adapter, so its links exist without the list laying it
        // out.
        TextView guidance = (TextView) index.getAdapter().getView(9, null, index);
        Spanned links = (Spanned) guidance.getText();
        // Span 1 is the second link in the row, verse 2:2, so chapter 2 opens with verse 2
        // checked.
        links.getSpans(0, links.length(), ClickableSpan.class)[1].onClick(guidance); // "Guidance: 1:6; 2:2,5"
        Nav.idle();
        assertTrue(title(a).startsWith("2. Al-Baqarah"));
        assertEquals(2, selectedVerseId(a));

        tab(a, R.id.control_search);
        View search = pane(a, R.id.content_1).getView();
        ((TextView) search.findViewById(R.id.search_input)).setText("whisper");
        Nav.click(a, R.id.search_button);
        ((LinearLayout) search.findViewById(R.id.search_results)).getChildAt(0).performClick();
        Nav.idle();
        assertTrue(title(a).startsWith("114. An-Nas"));
        assertEquals(4, selectedVerseId(a));
        // The arrows follow a chapter opened by a verse: 114 has no next chapter, but a previous one.
        assertFalse(clickable(a, R.id.next_chapter));
        assertTrue(clickable(a, R.id.prev_chapter));

        // A bookmark on 113:4, which the bookmark tab's only row then opens.
        BookmarkTest.insert(35, 113, 4, null, null);
        tab(a, R.id.control_bookmarks);
        assertTrue(pane(a, R.id.content_1) instanceof BookmarkFragment);
        tapRow((ListView) pane(a, R.id.content_1).getView().findViewById(android.R.id.list), 0);
        assertTrue(title(a).startsWith("113. Al-Falaq"));
        assertEquals(4, selectedVerseId(a));
        // The bookmark control stays shown when the middle chapter was opened from a bookmark.
        assertEquals(View.VISIBLE, a.findViewById(R.id.control_bookmark).getVisibility());

        // Back walks the tabs in reverse order: bookmarks, search, index, then the chapter list.
        a.onBackPressed();
        Nav.idle();
        assertTrue(pane(a, R.id.content_1) instanceof SearchFragment);
        assertTrue(((Checkable) a.findViewById(R.id.control_search)).isChecked());
        a.onBackPressed();
        // The index needs its 20 ms of clock time to lay out before the next back press applies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the index laid out
        a.onBackPressed();
        Nav.idle();
        assertTrue(pane(a, R.id.content_1) instanceof ChapterListFragment);
        // On the chapter list, the first back only warns with a toast; the second finishes the
        // activity.
        a.onBackPressed();
        Nav.idle();
        assertEquals("Press back button once more to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void landscapePanesFollowTheModes() throws Exception {
        TabletActivity a = open();
        // The default landscape split: list, verses, commentary.
        assertEquals("0.25 0.40 0.35", weights(a));
        tapRow(verses(a), 3); // 1:2, noted with 1:2-4
        CommentFragment pane = (CommentFragment) pane(a, R.id.content_3);
        // The commentary text is held by the fragment and also loaded into its WebView; both must
        // name the note's range.
        assertTrue(pane.getComment().contains("1:2-4"));
        assertTrue(shadowOf((WebView) pane.getView().findViewById(R.id.commentary_text))
                .getLastLoadDataWithBaseURL().data.contains("1:2-4"));

        // Hiding commentary gives its weight to the middle pane: 0.40 + 0.35 = 0.75.
        Nav.click(a, R.id.control_commentary);
        assertEquals("0.25 0.75 0.00", weights(a));
        // With the list closed too, the middle pane takes the whole width.
        Nav.click(a, R.id.chapterlist_close);
        assertEquals("0.00 1.00 0.00", weights(a));
        tapStrip(a, 2); // 1:1 opens the commentary pane again
        // A strip press reopens commentary beside the verses alone, split two thirds to one third,
        // while the list stays closed.
        assertEquals("0.00 0.67 0.33", weights(a));
        assertTrue(pane.getComment().contains("1:1"));
        // Choosing the surahs tab brings the list back and restores the default three-pane split.
        tab(a, R.id.control_surahs);
        assertEquals("0.25 0.40 0.35", weights(a));
        // Closing commentary again returns its share to the middle pane.
        Nav.click(a, R.id.commentary_close);
        assertEquals("0.25 0.75 0.00", weights(a));
    }

    @Test
    @Config(qualifiers = PORT)
    public void portraitShowsCommentaryAsDialog() throws Exception {
        TabletActivity a = open();
        // Portrait keeps two panes, and the commentary toggle is gone because commentary shows as
        // a dialog.
        assertEquals("0.33 0.67 0.00", weights(a));
        assertEquals(View.GONE, a.findViewById(R.id.control_commentary).getVisibility());
        Nav.click(a, R.id.chapterlist_close);
        assertEquals("0.00 1.00 0.00", weights(a));

        tapStrip(a, 3); // 1:2
        CommentFragment shown = null;
        // Searches every support fragment for one shown as a dialog; if several match, the last
        // one wins.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof CommentFragment && ((CommentFragment) f).isShowAsDialog())
                shown = (CommentFragment) f;
        assertNotNull(shown);
        assertTrue(shown.getDialog().isShowing());
        assertTrue(shown.getComment().contains("1:2-4"));
        // A dialog takes no pane, so the weights stay as they were.
        assertEquals("0.00 1.00 0.00", weights(a));
        shown.getDialog().findViewById(R.id.commentary_close).performClick();
        Nav.idle();
        // Closing the dialog removes its fragment from the activity.
        assertFalse(shown.isAdded());
        tab(a, R.id.control_surahs);
        assertEquals("0.33 0.67 0.00", weights(a));
    }

    @Test
    public void rotationKeepsChapterAndMovesCommentaryToDialog() throws Exception {
        // Built by hand, not through Nav, so the same controller can apply configuration changes;
        // setup() takes it through create, start and resume.
        ActivityController<TabletActivity> controller = Robolectric.buildActivity(TabletActivity.class, handOver()).setup();
        Nav.idle();
        TabletActivity a = controller.get();
        tapRow((ListView) pane(a, R.id.content_1).getView().findViewById(android.R.id.list), 113);
        tapRow(verses(a), 2); // 114:2, noted with 114:1-3

        RuntimeEnvironment.setQualifiers(PORT);
        // The new qualifiers take effect on this configuration change, and visible() attaches the
        // window again.
        controller.configurationChange();
        controller.visible();
        Nav.idle();
        // The controller may hold a recreated activity, so every view is looked up again from
        // get().
        a = controller.get();
        assertTrue(title(a).startsWith("114. An-Nas"));
        assertEquals(2, selectedVerseId(a));
        assertFalse(clickable(a, R.id.next_chapter));
        assertEquals("0.33 0.67 0.00", weights(a));
        boolean dialogShown = false;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            dialogShown |= f instanceof CommentFragment && ((CommentFragment) f).isShowAsDialog()
                    && ((CommentFragment) f).getComment().contains("114:1-3");
        assertTrue(dialogShown);

        // Rotated back on the introduction, the screen is as the introduction leaves it.
        menu(a, R.id.introduction);
        // Row 1 of the introduction list; the rotation follows while the introduction is on
        // screen.
        tapRow((ListView) pane(a, R.id.content_1).getView().findViewById(android.R.id.list), 1);
        RuntimeEnvironment.setQualifiers(LAND);
        controller.configurationChange();
        controller.visible();
        Nav.idle();
        a = controller.get();
        // On the introduction there are no chapter arrows and no tab is checked.
        assertEquals(View.GONE, a.findViewById(R.id.next_chapter).getVisibility());
        for (int button : new int[] {R.id.control_surahs, R.id.control_az, R.id.control_bookmarks, R.id.control_search})
            assertFalse(((Checkable) a.findViewById(button)).isChecked());
        // Back leaves the introduction for the chapter shown before it, with its arrows again.
        a.onBackPressed();
        Nav.idle();
        assertTrue(title(a).startsWith("114. An-Nas"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.next_chapter).getVisibility());
    }

    @Test
    public void controlPanelActsOnTheMiddleChapter() throws Exception {
        TabletActivity a = open();
        tapRow(verses(a), 3); // 1:2
        Nav.click(a, R.id.control_bookmark_add);
        assertTrue(dialog(a) instanceof BookmarkDialog);
        dismissDialog(a);
        Nav.click(a, R.id.control_share); // a noted verse asks whether to share the commentary
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The chooser wraps the share intent, so the text is read from its EXTRA_INTENT.
        Intent chooser = Nav.next();
        assertEquals("1:2. " + "Thanks and praise are owed to God, the Lord who keeps every world in order.",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Nav.click(a, R.id.control_next);
        assertEquals(3, selectedVerseId(a));
        Nav.click(a, R.id.control_previous);
        assertEquals(2, selectedVerseId(a));

        // With no reciter stored, play first asks for one.
        Nav.click(a, R.id.control_play_pause);
        assertTrue(dialog(a) instanceof ChooseRecitorDialog);
        dismissDialog(a);
        // Storing reciter 1 under "settings" lets the second press start playback.
        Nav.app().getSharedPreferences("settings", 0).edit().putInt("reciter", 1).commit();
        Nav.click(a, R.id.control_play_pause);
        Intent play;
        // Skips started services with other actions until an action_play intent or none is left.
        do {
            play = shadowOf(Nav.app()).getNextStartedService();
        } while (play != null && !"action_play".equals(play.getAction()));
        assertNotNull(play);
        assertEquals(1, play.getIntExtra("extra_chapter", 0));
        assertEquals(2, play.getIntExtra("extra_verse", 0));
        Nav.click(a, R.id.control_share); // while playing: the repeat count
        assertNotNull(shadowOf(Nav.app()).getLatestPopupWindow().getContentView().findViewById(R.id.repeat_2));
        Nav.click(a, R.id.control_play_pause);
        // A second press stops playback.
        assertFalse(MusicService.isPlaying());
    }

    @Test
    public void bookmarkButtonsActOnTheCheckedBookmark() throws Exception {
        TabletActivity a = open();
        BookmarkTest.insert(38, 114, 1, null, null);
        BookmarkTest.insert(39, 114, 2, null, null);
        tab(a, R.id.control_bookmarks);
        ListView list = (ListView) pane(a, R.id.content_1).getView().findViewById(android.R.id.list);
        tapRow(list, 0); // newest first: 114:2
        Nav.click(a, R.id.control_bookmark_edit);
        assertTrue(dialog(a) instanceof BookmarkDialog);
        dismissDialog(a);
        Nav.click(a, R.id.control_bookmark_share);
        // Read straight from the started activities, since this share asks nothing first.
        Intent chooser = shadowOf(Nav.app()).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("114:2. He is the ruler"));
        Nav.click(a, R.id.control_bookmark_delete);
        // Delete removes the checked bookmark, leaving one row.
        assertEquals(1, list.getAdapter().getCount());
        Nav.click(a, R.id.control_bookmark_open);
        // Opening the bookmark shows the media controls.
        assertEquals(View.VISIBLE, a.findViewById(R.id.control_media).getVisibility());
    }

    @Test
    public void overflowItems() throws Exception {
        TabletActivity a = open();
        menu(a, R.id.introduction);
        assertTrue(pane(a, R.id.content_1) instanceof IntroListFragment);
        assertTrue(pane(a, R.id.content_2) instanceof IntroWebViewFragment);
        assertEquals(View.GONE, a.findViewById(R.id.prev_chapter).getVisibility());
        tapRow((ListView) pane(a, R.id.content_1).getView().findViewById(android.R.id.list), 1);
        WebView intro = (WebView) pane(a, R.id.content_2).getView().findViewById(R.id.intro_text);
        assertTrue(shadowOf(intro).getLastLoadDataWithBaseURL().data.contains("About the Opening"));
        // A content URI for verse 114:3 inside the introduction opens that chapter at that verse.
        shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro,
                "content://com.melvanex.arabic.quranprovider/verses/114/3");
        Nav.idle();
        assertTrue(title(a).startsWith("114. An-Nas"));
        assertEquals(3, selectedVerseId(a));
        // The first back returns to the introduction, the second to chapter 1.
        a.onBackPressed();
        Nav.idle();
        assertEquals("Introduction", title(a));
        assertEquals(View.GONE, a.findViewById(R.id.next_chapter).getVisibility());
        a.onBackPressed();
        Nav.idle();
        // Back past the introduction shows the first chapter again, with its arrows, and the
        // control panel acts on it.
        assertTrue(title(a).startsWith("1. Al-Fatiha"));
        assertTrue(clickable(a, R.id.next_chapter));
        assertFalse(clickable(a, R.id.prev_chapter));
        Nav.click(a, R.id.control_next);
        // Next from this state lands on verse 1.
        assertEquals(1, selectedVerseId(a));

        menu(a, R.id.hide_show_arabic);
        // Toggles the setting from its default of false to true.
        assertTrue(Nav.app().getSharedPreferences("settings", 0).getBoolean("show_arabic_verses", false));
        menu(a, R.id.choose_recitor);
        ListView reciters = (ListView) ((DialogFragment) dialog(a)).getView().findViewById(R.id.recitor_list);
        // The switch on row 2 is clicked on a view built from the adapter, and stores reciter 2.
        reciters.getAdapter().getView(2, null, reciters).findViewById(R.id.switch_recitor).performClick();
        Nav.idle();
        assertEquals(2, Nav.app().getSharedPreferences("settings", 0).getInt("reciter", -1));
        menu(a, R.id.downoad_recitation);
        assertTrue(dialog(a) instanceof DownloadRecitorDialog);
        dismissDialog(a);
        menu(a, R.id.choose_theme);
        // Choosing a theme starts the ThemePicker activity instead of opening a dialog.
        assertEquals(ThemePicker.class.getName(), Nav.next().getComponent().getClassName());
        menu(a, R.id.font_size);
        assertTrue(dialog(a) instanceof ChooseFontDialog);
        dismissDialog(a);
        menu(a, R.id.close);
        assertTrue(a.isFinishing());
    }

    @Test
    public void syncUploadsAndImportRestoresEvenOnTheIntroduction() throws Exception {
        TabletActivity a = open();
        // A bookmark on 114:2 with the note "kept", which the import must bring back.
        BookmarkTest.insert(39, 114, 2, null, "kept");
        assertEquals("Sync successful", syncResult(a, R.id.control_sync));
        // The upload leaves at least one file in the app folder under the files directory.
        assertTrue(new File(a.getFilesDir(), "drive_appfolder").list().length > 0);
        // With all bookmarks deleted, only the import can bring back the single row checked at the
        // end.
        a.getContentResolver().delete(QuranProvider.BOOKMARKS_URI, null, null);
        menu(a, R.id.introduction);
        // Finishing on the introduction means the next start reopens on it.
        a.finish();

        // The screen reopens on the introduction, where no chapter has been opened.
        a = open();
        assertTrue(pane(a, R.id.content_1) instanceof IntroListFragment);
        // No chapter has been opened, so the commentary pane is empty.
        assertNull(pane(a, R.id.content_3));
        Nav.click(a, R.id.activity_title); // no chapter to change from: nothing happens
        assertEquals("Sync successful", syncResult(a, R.id.import_bookmarks));
        tab(a, R.id.control_bookmarks);
        ListView list = (ListView) pane(a, R.id.content_1).getView().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
    }
}
