/*
 * Drives the small and large music widgets through Robolectric's widget shadows, with Services
 * standing around each test to set up, run and time playback. Taps on widget fields open list
 * pickers whose chosen row changes the shared playback state in MusicService, so both widgets show
 * the same chapter, verse and recitation. Play, pause, next and previous go through the service,
 * and Services.played records each verse played as recitation/chapter:verse. The large widget's
 * verse list is rebuilt from WidgetDataService's factory through RowsOf, the way a home screen
 * would show it.
 */
package com.melvanex.Quran;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.melvanex.Quran.widget.MusicLargeWidgetProvider;
import com.melvanex.Quran.widget.MusicWidgetProvider;
import com.melvanex.Quran.widget.WidgetDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** The small and large music widgets, their pickers and the large widget's verse list. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The shadow manager that creates the widgets and gives their rendered views.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Widget ids, new for each test.
     */
    private int small;
    private int large;

    @Before
    public void setUp() throws IOException {
        // Services.setUp and tearDown bracket every test, so no playback state carries over.
        Services.setUp();
        widgets = shadowOf(AppWidgetManager.getInstance(Nav.app()));
        small = widgets.createWidget(MusicWidgetProvider.class, R.layout.widget_music);
        large = widgets.createWidget(MusicLargeWidgetProvider.class, R.layout.widget_large_music);
    }

    @After
    public void tearDown() {
        Services.tearDown();
    }

    /**
     * Joins the three fields with ", ", for example "1. Al-Fatiha (The Opening), Verse 1,
     * English".
     */
    private String shown(int widget) {
        View view = widgets.getViewFor(widget);
        return ((TextView) view.findViewById(R.id.widget_chapter)).getText() + ", "
                + ((TextView) view.findViewById(R.id.widget_verse)).getText() + ", "
                + ((TextView) view.findViewById(R.id.widget_recitation)).getText();
    }

    private void tap(int widget, int button) {
        widgets.getViewFor(widget).findViewById(button).performClick();
        // Runs the service work the tap started before the widget is read again.
        Services.run();
    }

    /** Taps a widget field, then the picker's row. */
    private void pick(int widget, int field, int row) throws Exception {
        widgets.getViewFor(widget).findViewById(field).performClick();
        ListActivity picker = (ListActivity) Nav.follow();
        ListView list = picker.getListView();
        // Selects, then idles, so the row is laid out before it is clicked.
        list.setSelection(row);
        Nav.idle();
        shadowOf(list).performItemClick(row);
        Services.run();
        // Each pick closes its picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void pickersAndPlayPauseDriveAndShowPlayback() throws Exception {
        assertEquals("1. Al-Fatiha (The Opening), Verse 1, English", shown(small));
        // Rows start at 0: chapter row 113 is chapter 114, verse row 4 is verse 5, and recitation
        // row 1 is the second recitation.
        pick(small, R.id.widget_chapter, 113);
        pick(large, R.id.widget_verse, 4);
        pick(small, R.id.widget_recitation, 1);
        assertEquals("114. An-Nas (Mankind), Verse 5, Abdul Basit (Murattal)", shown(small));
        assertEquals(shown(small), shown(large));

        Services.playable(1, 114, 5, 6);
        tap(small, R.id.widget_playpause);
        // Services.pass advances playback time: after 300 the service is in the foreground, and
        // after 1100 more verse 5 has ended and verse 6 is shown.
        Services.pass(300);
        assertNotNull(shadowOf(Services.music).getLastForegroundNotification());
        Services.pass(1100);
        assertEquals("114. An-Nas (Mankind), Verse 6, Abdul Basit (Murattal)", shown(large));
        tap(large, R.id.widget_playpause);
        assertFalse(MusicService.isPlaying());
        // Entries read as recitation/chapter:verse, here recitation 1.
        assertEquals(asList("1/114:5", "1/114:6"), Services.played);

        // A verse that fails while it is being prepared: the next play plays it.
        Services.playable(Services.url(1, 114, 6), "never ready", -1);
        tap(small, R.id.widget_playpause);
        // The service's MediaPlayer, read by reflection, is held so the same player can be checked
        // after the error.
        MediaPlayer player = ReflectionHelpers.getField(Services.music, "mPlayer");
        // The error arrives while the verse is still being prepared, which stops playback without
        // moving on.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        Services.run();
        assertFalse(MusicService.isPlaying());
        Services.playable(1, 114, 6, 6);
        tap(small, R.id.widget_playpause);
        Services.pass(300);
        // The player read before the error is the one now playing verse 6.
        assertTrue(player.isPlaying());
    }

    @Test
    public void nextAndPreviousCrossChapterEndsButStayAtTheFirstAndLastVerse() throws Exception {
        // Previous at 1:1 stays there.
        tap(small, R.id.widget_previous);
        assertEquals("1:1", MusicService.getChapter() + ":" + MusicService.getVerse());
        // Verse row 6 is 1:7, the last verse of chapter 1; next crosses to 2:1, and previous goes
        // back to 1:7.
        pick(small, R.id.widget_verse, 6);
        tap(small, R.id.widget_next);
        assertEquals("2. Al-Baqarah (The Cow), Verse 1, English", shown(small));
        tap(small, R.id.widget_previous);
        assertEquals("1:7", MusicService.getChapter() + ":" + MusicService.getVerse());

        pick(small, R.id.widget_chapter, 113);
        pick(small, R.id.widget_verse, 5);
        tap(large, R.id.widget_next);
        assertEquals("114:6", MusicService.getChapter() + ":" + MusicService.getVerse());

        // While playing, the widget's moves move playback.
        pick(small, R.id.widget_verse, 0);
        Services.playable(0, 114, 1, 1);
        Services.playable(0, 113, 1, 5);
        tap(small, R.id.widget_playpause);
        // Previous from 114:1 while playing crosses to 113:5, the last verse set up for chapter
        // 113, and plays it with recitation 0.
        tap(small, R.id.widget_previous);
        Services.pass(300);
        assertEquals("113:5", MusicService.getChapter() + ":" + MusicService.getVerse());
        assertEquals("0/113:5", Services.played.get(Services.played.size() - 1));
    }

    @Test
    public void theLargeWidgetListsTheChapterAndATapMovesToTheVerse() {
        tap(large, R.id.widget_next); // verse 2 of chapter 1
        // The factory is asked for chapter 1, then receives onCreate and onDataSetChanged in that
        // order, as a host would call them.
        RemoteViewsFactory factory = Robolectric.buildService(WidgetDataService.class).create().get()
                .onGetViewFactory(new Intent(Nav.app(), WidgetDataService.class).putExtra(WidgetDataService.EXTRA_CHAPTER, 1));
        factory.onCreate();
        factory.onDataSetChanged();
        ListView list = (ListView) widgets.getViewFor(large).findViewById(R.id.widget_list);
        list.setAdapter(new RowsOf(factory));
        // Exact 400 by 3000 pixels is tall enough for every row to be laid out as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 3000);
        assertEquals(9, list.getChildCount()); // part and chapter headings, verses 1 to 7
        TextView heading = (TextView) list.getChildAt(1);
        // Child 3 is verse 2, the current verse, after the two headings and verse 1.
        TextView current = (TextView) list.getChildAt(3);
        assertEquals("The Opening", heading.getText().toString());
        assertEquals(Gravity.CENTER, heading.getGravity());
        assertTrue(current.getText().toString().startsWith("2. Thanks and praise"));
        // Only the current verse gets the selected background; its neighbour stays transparent.
        assertEquals(R.color.widget_item_selected_bg, shadowOf(current.getBackground()).getCreatedFromResId());
        assertEquals(android.R.color.transparent, shadowOf(list.getChildAt(4).getBackground()).getCreatedFromResId());

        // Child 6 is verse 5; clicking it moves the widget there.
        list.performItemClick(list.getChildAt(6), 6, factory.getItemId(6));
        Services.run();
        assertEquals("1. Al-Fatiha (The Opening), Verse 5, English", shown(large));
    }

    /** What the home screen does with the factory's rows (RemoteViewsAdapter). */
    private static class RowsOf extends BaseAdapter {
        private final RemoteViewsFactory factory;

        RowsOf(RemoteViewsFactory factory) {
            this.factory = factory;
        }

        public int getCount() {
            return factory.getCount();
        }

        public Object getItem(int position) {
            // The item is just its position; nothing reads it.
            return position;
        }

        public long getItemId(int position) {
            return factory.getItemId(position);
        }

        public View getView(int position, View old, ViewGroup parent) {
            RemoteViews row = factory.getViewAt(position);
            // Marks the row as a collection child, as a host does for list rows, before it is
            // applied.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            return row.apply(Nav.app(), parent);
        }
    }
}
