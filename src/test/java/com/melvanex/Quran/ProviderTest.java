/*
 * Checks QuranProvider through the application's ContentResolver by counting rows and reading
 * first values for each kind of URI, inserting, replacing and deleting a bookmark while watching
 * it appear in its verse's row, and checking MIME types and unmatched URIs. The two helpers run a
 * query with no projection, arguments or sort order, and close the cursor before returning. The
 * expected numbers are the row counts and values of the tables the app bundles.
 */
package com.melvanex.Quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/** QuranProvider answers each kind of URI from the bundled tables. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Taken from the Robolectric application, so queries on the provider's URIs reach the
     * QuranProvider registered for the app.
     */
    private final ContentResolver resolver = Nav.app().getContentResolver();

    /**
     * Returns the row count for the URI, filtered by an optional raw selection; a null cursor
     * would fail here with a NullPointerException.
     */
    private int count(Uri uri, String selection) {
        Cursor c = resolver.query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Fails with the URI as its message when the query has no rows; a column holding SQL NULL
     * comes back as null, which the bookmark test relies on.
     */
    private String first(Uri uri, String column) {
        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(uri.toString(), c.moveToFirst());
        String value = c.getString(c.getColumnIndexOrThrow(column));
        c.close();
        return value;
    }

    @Test
    public void answersEachKindOfUri() {
        assertEquals(114, count(QuranProvider.CHAPTERS_URI, null));
        assertEquals("Al-Baqarah", first(ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, 2), "name"));
        assertEquals(2, count(QuranProvider.PARTS_URI, null));
        assertEquals("78", first(Uri.withAppendedPath(QuranProvider.PARTS_URI, "2"), "chapter"));
        assertEquals(3, count(QuranProvider.PORTIONS_URI, null));
        assertEquals("5", first(Uri.withAppendedPath(QuranProvider.PORTIONS_URI, "2"), "verse"));
        // The selection names columns with their table, as "verses.chapter", so the verses query
        // must expose a table called verses; only rows with a verse number above 0 are counted.
        assertEquals(6, count(QuranProvider.VERSES_URI, "verses.chapter = 114 AND verses.verse > 0"));
        // A "chapter/verse" path picks one verse, here verse 2 of chapter 2, while a single
        // number, as in the next line, is answered by a row of chapter 113.
        assertEquals("2", first(Uri.withAppendedPath(QuranProvider.VERSES_URI, "2/2"), "verse"));
        assertEquals("113", first(Uri.withAppendedPath(QuranProvider.VERSES_URI, "32"), "chapter"));
        assertEquals(3, count(QuranProvider.INTRO_URI, null));
        assertEquals("About the Opening", first(Uri.withAppendedPath(QuranProvider.INTRO_URI, "2"), "name"));
        // The text URI takes the introduction's number as its last segment and returns several
        // rows for it, three here.
        assertEquals(3, count(Uri.withAppendedPath(QuranProvider.INTRO_TEXT_URI, "2"), null));
        assertEquals("65", first(QuranProvider.INDEX_URI, "letter"));
    }

    @Test
    public void bookmarksJoinTheirVerseAndAreDeleted() {
        ContentValues values = new ContentValues();
        values.put("verseid", 38);
        values.put("chapter", 114);
        values.put("verse", 1);
        values.put("title", "first");
        values.put("note", "a note");
        // The insert returns the new bookmark's own URI, which is queried directly to read back
        // the title.
        Uri bookmark = resolver.insert(QuranProvider.BOOKMARKS_URI, values);
        assertEquals("first", first(bookmark, "title"));
        // Observers of the bookmarks are told of the new one.
        List<ShadowContentResolver.NotifiedUri> told = shadowOf(resolver).getNotifiedUris();
        // The last notification goes to the whole bookmarks URI, not to the new item's URI.
        assertEquals(QuranProvider.BOOKMARKS_URI, told.get(told.size() - 1).uri);

        Cursor verse = resolver.query(Uri.withAppendedPath(QuranProvider.VERSES_URI, "114/1"), null, null, null, null);
        assertTrue(verse.moveToFirst());
        // Querying verse 114:1 joins in the bookmark's _id as bookmark_id, with its title and
        // note.
        assertEquals(ContentUris.parseId(bookmark), verse.getLong(verse.getColumnIndex("bookmark_id")));
        assertEquals("first", verse.getString(verse.getColumnIndex("title")));
        assertEquals("a note", verse.getString(verse.getColumnIndex("note")));

        // A second bookmark of the verse replaces the first.
        values.put("title", "second");
        // Same verse id, chapter and verse with only the title changed, so the provider keeps one
        // row rather than two.
        resolver.insert(QuranProvider.BOOKMARKS_URI, values);
        assertEquals(1, count(QuranProvider.BOOKMARKS_URI, null));
        assertEquals("second", first(QuranProvider.BOOKMARKS_URI, "title"));

        // Deleting by the remaining row's id URI reports exactly one row removed.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(QuranProvider.BOOKMARKS_URI,
                Long.parseLong(first(QuranProvider.BOOKMARKS_URI, "_id"))), null, null));
        assertEquals(0, count(QuranProvider.BOOKMARKS_URI, null));
        // The verse row still comes back after the delete, with a null bookmark_id, so verses
        // without a bookmark are kept by the join.
        assertNull(first(Uri.withAppendedPath(QuranProvider.VERSES_URI, "114/1"), "bookmark_id"));
    }

    @Test
    public void typesAndUnknownUris() {
        assertEquals(QuranProvider.CONTENT_CHAPTER_TYPE, resolver.getType(Uri.withAppendedPath(QuranProvider.CHAPTERS_URI, "1")));
        // Both verse path forms, "chapter/verse" and a single number, map to the verse type.
        assertEquals(QuranProvider.CONTENT_VERSE_TYPE, resolver.getType(Uri.withAppendedPath(QuranProvider.VERSES_URI, "2/255")));
        assertEquals(QuranProvider.CONTENT_VERSE_TYPE, resolver.getType(Uri.withAppendedPath(QuranProvider.VERSES_URI, "12")));
        assertEquals(QuranProvider.CONTENT_INTRO_TYPE, resolver.getType(Uri.withAppendedPath(QuranProvider.INTRO_URI, "1")));
        assertEquals(QuranProvider.CONTENT_PART_TYPE, resolver.getType(Uri.withAppendedPath(QuranProvider.PARTS_URI, "1")));
        // Only an IllegalArgumentException passes; any other exception fails the test, as does no
        // exception.
        try {
            resolver.insert(QuranProvider.CHAPTERS_URI, new ContentValues());
            fail("chapters are read-only");
        } catch (IllegalArgumentException expected) {
        }
        // Only an IllegalArgumentException is turned into a failure here; the cursor returned for
        // the unmatched path is neither checked nor closed.
        try {
            resolver.query(Uri.withAppendedPath(QuranProvider.CONTENT_URI, "nothing"), null, null, null, null);
        } catch (IllegalArgumentException e) {
            fail("an unmatched URI only opens the database");
        }
    }
}
