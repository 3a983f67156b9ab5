/*
 * Drives the phone start: HomeActivity shows the chapter list, a tap opens ChapterActivity, and
 * later launches hand over to the verse last opened. The shared Nav helpers launch an activity,
 * read back the intents it started with Nav.next(), and start the next screen from such an intent
 * by hand, so each step runs only after the previous one's intents are queued. The tests cover
 * resuming the last verse, the chapter overflow's home and close items with their cleanup, and
 * unpacking bundled text once per install, gated by a stored stamp.
 */
package com.melvanex.Quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.melvanex.Quran.fragment.ChapterFragment;
import com.melvanex.Quran.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The phone start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsAllChaptersAndReopensTheVerseLeftOff() throws Exception {
        HomeActivity home = Nav.launch();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // One row per chapter, with no header rows.
        assertEquals(114, list.getAdapter().getCount());

        // Positions start at 0, so position 1 is chapter 2, which the reopened fragment reports
        // later.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        ChapterActivity chapter = (ChapterActivity) Nav.follow();
        ListView verses = (ListView) chapter.findViewById(R.id.verses_list);
        // Row 3 of chapter 2 is verse 1 (after the heading and a divider).
        verses.performItemClick(verses.getChildAt(3), 3, 3);
        // Runs the work the tap posted before the chapter is left; the reopen checks below depend
        // on its effect.
        Nav.idle();
        Nav.leave(chapter);

        Nav.launch();
        // The second launch does not stay on the list; it queues an intent for ChapterActivity,
        // started by hand next.
        Intent reopen = Nav.next();
        assertEquals(ChapterActivity.class.getName(), Nav.resolve(reopen).getClassName());
        ChapterActivity again = Nav.start(ChapterActivity.class, reopen);
        assertEquals(2, ((ChapterFragment) again.getSupportFragmentManager().findFragmentByTag("chapter_fragment")).getChapterId());
        // The checked row is the one tapped before leaving, 3.
        assertEquals(3, ((ListView) again.findViewById(R.id.verses_list)).getCheckedItemPosition());
    }

    @Test
    public void homeLandsOnTheListAndCloseEndsTheApp() throws Exception {
        ChapterActivity chapter = ChapterTest.open("chapters/114");
        // A verse fetched only for playback (tmp) is removed on close.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File fetched = new File(chapter.getExternalCacheDir(), "mp3/English_64kbps/114002.mp3");
        fetched.getParentFile().mkdirs();
        fetched.createNewFile();
        // The flag at [0][114][2] matches the file name 114002 and marks that verse as fetched
        // only for playback.
        Utils.tmp_verses[0][114][2] = true;

        ChapterTest.overflow(chapter, R.id.home);
        Intent home = Nav.next();
        // The home intent carries FLAG_ACTIVITY_CLEAR_TOP, so it returns to an existing
        // HomeActivity instead of stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Nav.leave(chapter);
        HomeActivity list = Nav.start(HomeActivity.class, home);
        assertEquals(114, ((ListView) list.findViewById(android.R.id.list)).getCount());
        // Started this way, HomeActivity starts nothing more, unlike the launcher start that
        // reopened the last verse.
        assertNull("home reopened the chapter", Nav.next());

        chapter = ChapterTest.open("chapters/114");
        ChapterTest.overflow(chapter, R.id.close);
        // Close also goes through HomeActivity, which finishes straight away and takes the flagged
        // file with it.
        HomeActivity closing = Nav.start(HomeActivity.class, Nav.next());
        assertTrue(closing.isFinishing());
        assertFalse(fetched.exists());
    }

    @Test
    public void unpacksTheIntroductionAndCommentaryOncePerInstall() {
        Activity home = Nav.launch();
        File comment = new File(home.getFilesDir(), "commentaries/114001-003.htm");
        File intro = new File(home.getFilesDir(), "introduction/2.htm");
        assertTrue(comment.exists() && intro.exists());

        comment.delete();
        Nav.launch();
        // The stored stamp is unchanged, so this launch skips unpacking and the deleted file stays
        // gone.
        assertFalse("unpacked again", comment.exists());

        // A failed unpack blanks the stamp, and the next start unpacks again.
        SharedPreferencesUtil.saveLastModifTime(home, "");
        Nav.launch();
        assertTrue(comment.exists());
    }
}
