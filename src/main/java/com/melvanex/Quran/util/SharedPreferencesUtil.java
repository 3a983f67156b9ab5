/*
 * Static accessors for one private preference file. Each pairs a fixed key with a save method and
 * a getter that has its own default. The values cover the last reading position, dialogs already
 * shown, tablet layout, widget chapter and verse, language options, a file URL, a modification
 * date and a set of deleted verse ids. Every save opens its own editor and commits synchronously,
 * so the value is written when the method returns.
 */
package com.melvanex.Quran.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesUtil {
    /**
     * All methods read and write this one file in private mode, so only this app sees the values.
     */
    private static final String PREFS_NAME = "settings";

    /**
     * Saved values are found by these exact strings, so changing any of them leaves earlier saved
     * values unreadable.
     */
    private static final String LAST_SCREEN = "last_screen";
    private static final String LAST_CHAPTER = "chapter";
    private static final String LAST_SENTENCE = "sentence";
    private static final String FIRST_VISIBLE_SENTENCE = "first_visible_sentence";
    private static final String TOP_OFFSET = "top_offset";
    private static final String LAST_INTRODUCTION = "introduction";

    private static final String CONTINUE_ACTION = "continue_action";
    private static final String THEME_CHOOSER = "show_theme_chhoser";
    private static final String HOW_TO = "show_how_to";

    private static final String COMMENT_MODIF_TIME = "comment_modif_time";

    private static final String TABLET_VIEW_MODE = "tablet_view_mode";
    private static final String TABLET_SCREEN = "tablet_last_screen";

    private static final String WIDGET_CHAPTER = "last_chapter";
    private static final String WIDGET_VERSE = "last_verse";

    private static final String BOTH_LANG = "both_lang";
    private static final String ENGLISH_FIRST = "english_first";

    private static final String FILE_URL = "file_url";

    /**
     * These keys are public so other classes can use them directly with getSharedPreferences.
     */
    public static final String DATE_MODIFIED = "date_modified";
    public static final String DELETED_LIST = "deleted_list";
    public static final String FIRST_SYNC = "first_sync";

    private static final boolean rememberDeleted = false;

    // Prevent instantiation
    private SharedPreferencesUtil() {
    }

    public static SharedPreferences getSharedPreferences(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Passing null removes the key, after which getLastVisitedScreen returns its null default.
     */
    public final static void saveLastVisitedScreen(Context context, String fragmentName) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(LAST_SCREEN, fragmentName).commit();
    }

    public final static String getLastVisitedScreen(Context context) {
        return getSharedPreferences(context).getString(LAST_SCREEN, null);
    }

    /**
     * The four values go in one commit, so they are stored together.
     */
    public static void saveLastChapter(Context context, int chapter, int sentence, int firstVisibleSentence, int topOffset) {
        SharedPreferences prefs = getSharedPreferences(context);

        prefs.edit()
            .putInt(LAST_CHAPTER, chapter)
            .putInt(LAST_SENTENCE, sentence)
            .putInt(FIRST_VISIBLE_SENTENCE, firstVisibleSentence)
            .putInt(TOP_OFFSET,  topOffset)
            .commit();
    }

    /**
     * -1 marks that no position was saved, for this getter and the three below.
     */
    public static int getLastChapter(Context context) {
        return getSharedPreferences(context).getInt(LAST_CHAPTER, -1);
    }

    public static int getLastChapterSentence(Context context) {
        return getSharedPreferences(context).getInt(LAST_SENTENCE, -1);
    }

    public static int getChapterFirstVisibleSentence(Context context) {
        return getSharedPreferences(context).getInt(FIRST_VISIBLE_SENTENCE, -1);
    }

    public static int getChapterTopOffset(Context context) {
        return getSharedPreferences(context).getInt(TOP_OFFSET, -1);
    }

    public static void saveLastIntroduction(Context context, int introduction) {
        SharedPreferences prefs = getSharedPreferences(context);

        prefs.edit()
            .putInt(LAST_INTRODUCTION, introduction)
            .commit();
    }

    /**
     * -1 when no introduction was saved.
     */
    public static int getLastIntroduction(Context context) {
        return getSharedPreferences(context).getInt(LAST_INTRODUCTION, -1);
    }

    public static void saveContinueDialogAction(Context context, int action) {
        SharedPreferences prefs = getSharedPreferences(context);

        prefs.edit().putInt(CONTINUE_ACTION, action)
            .commit();
    }

    /**
     * 0 when no action was ever saved.
     */
    public static int getContinueDialogAction(Context context) {
        return getSharedPreferences(context).getInt(CONTINUE_ACTION, 0);
    }

    public static void saveThemeChooserShown(Context context, boolean shown) {
        SharedPreferences prefs = getSharedPreferences(context);

        prefs.edit()
            .putBoolean(THEME_CHOOSER, shown)
            .commit();
    }

    /**
     * false until saveThemeChooserShown records otherwise; getIsHowToShown behaves the same way.
     */
    public static boolean getIsThemeChooserShown(Context context) {
        return getSharedPreferences(context).getBoolean(THEME_CHOOSER, false);
    }

    public static void saveHowToShown(Context context, boolean shown) {
        SharedPreferences prefs = getSharedPreferences(context);

        prefs.edit()
            .putBoolean(HOW_TO, shown)
            .commit();
    }

    public static boolean getIsHowToShown(Context context) {
        return getSharedPreferences(context).getBoolean(HOW_TO, false);
    }

    public static void saveLastModifTime(Context context, String time) {
        SharedPreferences prefs = getSharedPreferences(context);

        prefs.edit()
            .putString(COMMENT_MODIF_TIME, time)
            .commit();
    }

    /**
     * Empty string when no time has been saved.
     */
    public static String getLastModifTime(Context context) {
        return getSharedPreferences(context).getString(COMMENT_MODIF_TIME, "");
    }

    public static void saveTabletViewMode(Context context, int state) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit()
            .putInt(TABLET_VIEW_MODE, state)
            .commit();
    }

    public static int getTabletViewMode(Context context) {
        // Mode 1 is returned before any save.
        return getSharedPreferences(context).getInt(TABLET_VIEW_MODE, 1);
    }

    public static void saveLastTabletScreen(Context context, String fragmentName) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(TABLET_SCREEN, fragmentName).commit();
    }

    public static String getLastTabletScreen(Context context) {
        return getSharedPreferences(context).getString(TABLET_SCREEN, null);
    }

    public static void saveWidgetChapter(Context context, int chapterNumber) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(WIDGET_CHAPTER, chapterNumber).commit();
    }

    public static void saveWidgetVerse(Context context, int verseNumber) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(WIDGET_VERSE, verseNumber).commit();
    }

    /**
     * Chapter 1 and verse 1 are the defaults before the widget stores anything.
     */
    public static int getWidgetChapter(Context context) {
        return getSharedPreferences(context).getInt(WIDGET_CHAPTER, 1);
    }

    public static int getWidgetVerse(Context context) {
        return getSharedPreferences(context).getInt(WIDGET_VERSE, 1);
    }

    public static void saveFileUrl(Context context, String url) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(FILE_URL, url).commit();
    }

    public static String getFileUrl(Context context) {
        return getSharedPreferences(context).getString(FILE_URL, null);
    }

    /**
     * A null context gives false instead of reading preferences; the other getters need a non-null
     * context.
     */
    public static boolean isBothLang(Context context) {
        if (context == null)
            return false;

        return getSharedPreferences(context).getBoolean(BOTH_LANG, false);
    }

    public static void saveBothLang(Context context, boolean isBothLang) {
        SharedPreferences prefs = getSharedPreferences(context);

        prefs.edit().putBoolean(BOTH_LANG, isBothLang).commit();
    }

    public static boolean isEnglishFirst(Context context) {
        return getSharedPreferences(context).getBoolean(ENGLISH_FIRST, false);
    }

    public static void saveEnglishFirst(Context context, boolean isEnglishFirst) {
        SharedPreferences prefs = getSharedPreferences(context);

        prefs.edit().putBoolean(ENGLISH_FIRST, isEnglishFirst).commit();
    }

    /**
     * The returned set belongs to SharedPreferences and must not be modified; null when none was
     * saved.
     */
    public static Set<String> getDeletedList(Context context) {
        return getSharedPreferences(context).getStringSet(DELETED_LIST, null);
    }

    /**
     * The deleted verse ids comma-separated, as BookmarkBaseHelper puts them in "NOT IN ( ... )".
     * Null when none are stored.
     */
    public static String getDeletedString(Context context) {
        // Example: a stored set {"7","12"} gives "7,12" or "12,7", because the set has no fixed
        // order.
        Set<String> deleted = getDeletedList(context);
        if (deleted == null || deleted.isEmpty())
            return null;
        return TextUtils.join(",", deleted);
    }

    /**
     * false adds the verse ids to the stored set; true replaces the set with these ids.
     */
    public static void saveDeletedList(Context context, Set<String> verseIds, boolean toBeDeleted) {
        // The ids are copied into a new set because the stored set must not be changed in place.
        // Example: stored {"1","2"} with ids {"3"} becomes {"1","2","3"} when toBeDeleted is
        // false, and {"3"} when it is true.
        Set<String> deleted = new HashSet<String>(verseIds);
        Set<String> stored = getDeletedList(context);
        if (!toBeDeleted && stored != null)
            deleted.addAll(stored);
        getSharedPreferences(context).edit().putStringSet(DELETED_LIST, deleted).commit();
    }

    public static void saveDateModified(Context context, long datemodified) {
        SharedPreferences prefs = getSharedPreferences(context);

        prefs.edit().putLong(DATE_MODIFIED, datemodified).commit();
    }

    public static long getDateModified(Context context) {
        // 0 when no date was saved.
        return getSharedPreferences(context).getLong(DATE_MODIFIED, 0);
    }

    public static void saveFirstSync(Context context, boolean firstSync) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(FIRST_SYNC, firstSync).commit();
    }

    public static boolean isFirstSync(Context context) {
        // true until saveFirstSync stores false.
        return getSharedPreferences(context).getBoolean(FIRST_SYNC, true);
    }

}
