/*
 * Static helpers shared by the app's screens. They build and handle the overflow popup and the
 * options menu, pick theme and font-size styles from stored preferences, and find or queue verse
 * audio files. They also turn "chapter:verse" references in text into links, and load Arabic text,
 * titles, commentaries and introductions from assets or app storage. A reciter is an index into
 * four parallel arrays, and the same index selects the first dimension of the static
 * download-state arrays. CountVerses fills that state from cached files, and DownloadVerse walks
 * it one verse per call using the shared downloading_next_* cursor. Commentaries and introductions
 * must first be unpacked by unzipComments or unzipIntroduction before the load and read methods
 * find any files.
 */
package com.melvanex.Quran;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvanex.Quran.dialog.BookmarkDialog;
import com.melvanex.Quran.fragment.IntroFragment;
import com.melvanex.Quran.util.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
  /**
   * Phone theme styles. The "theme" preference stores an index into whichever array getThemes
   * returns, so reordering entries changes what saved indices mean. This array has nine entries
   * and the tablet array has ten, so index 9 is only valid on tablets.
   */
  private static int[] themes_default = new int[]{
    R.style.Quran_Default,
    R.style.Quran_Classic,
    R.style.Quran_Desert,
    R.style.Quran_Modern,
    R.style.Quran_Green,
    R.style.Quran_Arabic,
    R.style.Quran_Simple,
    R.style.Quran_Mosque,
    R.style.Quran_Nature,
  };

  /**
   * Tablet theme styles, returned by getThemes when R.bool.is_tablet is true; they are indexed by
   * the same "theme" preference as the phone array.
   */
  private static int[] themes_tablet = new int[]{
    R.style.Quran_Default,
    R.style.Quran_QuranBook,
    R.style.Quran_Simple,
    R.style.Quran_Mosque,
    R.style.Quran_Blue,
    R.style.Quran_Desert,
    R.style.Quran_Gradient,
    R.style.Quran_Green,
    R.style.Quran_Stars,
    R.style.Quran_Nature,
  };

  /**
   * The "fontsize" preference stores a position in this array. OptionsItemSelected treats these
   * style ids as menu item ids, so the font menu items must use exactly these ids.
   */
  public static int font_sizes[] = new int[]{
      R.style.FontSmall,
      R.style.FontMedium,
      R.style.FontLarge,
      R.style.FontExtraLarge
  };

  /**
   * Menu item ids for picking a reciter. A position here is the reciter index stored in the
   * "reciter" preference. The same position is used in recitersTitles, download_reciters and
   * reciters_urls, and in the first dimension of the download arrays, so all four arrays must keep
   * the same order and length.
   */
  public static int[] reciters = new int[]{
      R.id.English_64kbps,
      R.id.Abdul_Basit_Murattal_64kbps,
      R.id.Abdul_Basit_Mujawwad_64kbps,
      R.id.Minshawi_48kbps,
      R.id.Ghamadi_40kbps,
      R.id.Hani_Rifai_64kbps,
      R.id.Maher_AlMuaiqly_64kbps,
      R.id.Muhammad_Ayyoub_128kbps
  };

  /**
   * Display titles in the same order as reciters; index i names reciter i.
   */
  public static Integer[] recitersTitles = new Integer[]{
      R.string.recitation_engligh,
      R.string.recitation_abdul,
      R.string.recitation_abdul_mujawwad,
      R.string.recitation_minshawi,
      R.string.recitation_ghamadi,
      R.string.recitation_hani,
      R.string.recitation_maher,
      R.string.recitation_muhammad
  };

  /**
   * Menu item ids that open DownloadActivity. The position of the matched id is passed as the
   * "reciter" extra, so the order must match reciters.
   */
  public static int[] download_reciters = new int[]{
      R.id.download_English_64kbps,
      R.id.download_Abdul_Basit_Murattal_64kbps,
      R.id.download_Abdul_Basit_Mujawwad_64kbps,
      R.id.download_Minshawi_48kbps,
      R.id.download_Ghamadi_40kbps,
      R.id.download_Hani_Rifai_64kbps,
      R.id.download_Maher_AlMuaiqly_64kbps,
      R.id.download_Muhammad_Ayyoub_128kbps
  };

  /**
   * Folder names for each reciter. Each name is used both in the remote path after BASE_URL and as
   * the local folder under "/mp3/" in the internal and external caches. CountVerses and
   * CleanVerses list these folders.
   */
  public static String[] reciters_urls = new String[]{
      "English_64kbps",
      "Abdul_Basit_Murattal_64kbps",
      "Abdul_Basit_Mujawwad_64kbps",
      "Minshawi_48kbps",
      "Ghamadi_40kbps",
      "Hani_Rifai_64kbps",
      "Maher_AlMuaiqly_64kbps",
      "Muhammad_Ayyoub_128kbps"
  };

  /**
   * Prefix of every remote verse file. A full URL is this prefix, the reciter folder, a slash, a
   * three-digit chapter, a three-digit verse and ".mp3".
   */
  public static String BASE_URL = "http://www.arabiclexicon.com/holyquran/mp3/";

  /**
   * Sized 115 so chapter numbers 1 to 114 index directly and slot 0 is never used. verse_counts
   * holds the number of cached files per reciter and chapter, as found by CountVerses.
   */
  public static int[][] verse_counts = new int[reciters.length][115];
  /**
   * DownloadVerse compares downloading_next_verse with this value to detect that a chapter is
   * finished. Nothing in this class fills it.
   */
  public static int[][] verse_totals = new int[reciters.length][115];
  /**
   * Chapters flagged here are the ones DownloadVerse steps through, per reciter.
   */
  public static boolean[][] chapters_downloading = new boolean[reciters.length][115];
  /**
   * Sized 287 so verse numbers 1 to 286 index directly. A slot is true when a file for that verse
   * exists in either cache, as set by CountVerses.
   */
  public static boolean[][][] verses = new boolean[reciters.length][115][287];
  /**
   * CleanVerses deletes external-cache files whose flag is set here, and DownloadVerse clears the
   * flag for each verse it handles. Nothing in this class sets a flag to true.
   */
  public static boolean[][][] tmp_verses = new boolean[reciters.length][115][287];

  /**
   * Turned false by DownloadVerse once its cursor has moved past the last reciter.
   */
  public static boolean downloading = false;
  /**
   * Cursor over reciter, chapter and verse, advanced only by DownloadVerse. The reciter starts at
   * -1 and the chapter and verse start at 0, so the first advance moves onto real indices.
   */
  public static int downloading_next_reciter = -1, downloading_next_chapter = 0, downloading_next_verse = 0;

  /**
   * Builds the overflow-menu popup. The layout is measured at its natural size, and the height is
   * adjusted for rows that are hidden or sized differently on tablets. Every content row gets the
   * caller's listener and a left icon. On phones the bottom row opens the search, index or
   * bookmark screens directly. The final height is capped at max_height.
   */
  public static PopupWindow createPopupWindow(final Context contextFinal, OnClickListener listener, int max_height)
  {
    final ViewGroup v = (ViewGroup)LayoutInflater.from(contextFinal).inflate(R.layout.overflowmenu, null);
    // handle a maximum height for scrolling!
    v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    // Measuring has to happen before the measured widths and heights below are read. UNSPECIFIED
    // specs let the layout report its full unconstrained size.
    ViewGroup l = (ViewGroup)v.findViewById(R.id.overflow_content);
    // w and h start as the natural size. Each row hidden below subtracts its measured height from
    // h, so the popup does not keep empty space.
    int w = v.getMeasuredWidth();
    int h = v.getMeasuredHeight();
    // When this resource flag is false, the Arabic toggle row is removed from the menu and from
    // the height.
    if (!contextFinal.getResources().getBoolean(R.bool.is_arabic_in_english))
    {
      h -= v.findViewById(R.id.hide_show_arabic).getMeasuredHeight();
        v.findViewById(R.id.hide_show_arabic).setVisibility(View.GONE);
    }

    if(contextFinal.getResources().getBoolean(R.bool.is_tablet))
    {
        String last_tablet_screen;
        // A null stored screen becomes an empty string so the equalsIgnoreCase calls below cannot
        // throw. The preference is read a second time for the non-null case.
        if(SharedPreferencesUtil.getLastTabletScreen(contextFinal)==null){
            last_tablet_screen="";
        }else{
            last_tablet_screen = SharedPreferencesUtil.getLastTabletScreen(contextFinal);
        }
        // On tablets half of the import_bookmarks row height is added to h.
        h+=v.findViewById(R.id.import_bookmarks).getMeasuredHeight()/2;
        // Both spellings count as the introduction screen being the last one shown. In that case
        // the introduction row is hidden, since it would lead to the same screen.
        if(last_tablet_screen.equalsIgnoreCase("intoduction_screen")||last_tablet_screen.equalsIgnoreCase("screen_introduction")){
            h-= v.findViewById(R.id.introduction).getMeasuredHeight();
            v.findViewById(R.id.introduction).setVisibility(View.GONE);
        }
    }
    // Each icon is wrapped in a WeakReference. get() is checked before setBounds, and a cleared
    // reference leaves the row without an icon.
    WeakReference<Drawable> img = null;
    // Every child gets the caller's listener. Only TextView children also get an icon, chosen by
    // view id, with menu_blank as the fallback so rows without a mapped icon still line up.
    for (int index = 0; index < l.getChildCount(); ++index)
    {
      l.getChildAt(index).setOnClickListener(listener);
        if(l.getChildAt(index) instanceof TextView){

            int id = l.getChildAt(index).getId();
            if(id==R.id.choose_recitor){
                img = new WeakReference<Drawable>(contextFinal.getResources().getDrawable(R.drawable.menu_choose_reciter));
            }else if(id==R.id.downoad_recitation){
                img = new WeakReference<Drawable>(contextFinal.getResources().getDrawable(R.drawable.menu_download_recitation));
            }else if(id==R.id.choose_theme){
                img = new WeakReference<Drawable>(contextFinal.getResources().getDrawable(R.drawable.menu_choose_theme));
            }else if(id==R.id.font_size){
                img = new WeakReference<Drawable>(contextFinal.getResources().getDrawable(R.drawable.menu_font_size));
            }else if(id==R.id.hide_show_arabic){
                img = new WeakReference<Drawable>(contextFinal.getResources().getDrawable(R.drawable.menu_arabic));
            }else if(id==R.id.import_bookmarks){
                img = new WeakReference<Drawable>(contextFinal.getResources().getDrawable(R.drawable.menu_import_bookmarks));
            }else if(id==R.id.introduction){
                img = new WeakReference<Drawable>(contextFinal.getResources().getDrawable(R.drawable.menu_introduction));
            }else if(id==R.id.home){
                img = new WeakReference<Drawable>(contextFinal.getResources().getDrawable(R.drawable.menu_start_screen));
            }else if(id==R.id.share){
                img = new WeakReference<Drawable>(contextFinal.getResources().getDrawable(R.drawable.menu_share));
            }else{
                img = new WeakReference<Drawable>(contextFinal.getResources().getDrawable(R.drawable.menu_blank));
            }
            // setCompoundDrawables draws an icon at the bounds set on it rather than at its
            // intrinsic size. That is why each icon is given bounds equal to the menu item
            // dimensions first.
            float menuItemHeight = contextFinal.getResources().getDimension(R.dimen.menu_item_height);
            float menuItemWidth = contextFinal.getResources().getDimension(R.dimen.menu_item_width);
            if (img.get() != null) {
                img.get().setBounds(0, 0, (int) menuItemWidth, (int) menuItemHeight);
            }
            ((TextView)l.getChildAt(index)).setCompoundDrawables(img.get(), null, null, null);
        }
    }
    // On phones the low_menu children get their own listener instead of the caller's. A tap there
    // starts the matching activity without going through handlePopupWindowClick.
    if (!contextFinal.getResources().getBoolean(R.bool.is_tablet))
    {
      l = (ViewGroup)v.findViewById(R.id.low_menu);
      for (int index = 0; index < l.getChildCount(); ++index)
      {
        l.getChildAt(index).setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            Class<? extends Activity> activityClass = null;
            switch (v.getId())
            {
              case R.id.low_search:
                activityClass = SearchActivity.class;
                break;
              case R.id.low_index:
                activityClass = IndexActivity.class;
                break;
              case R.id.low_bookmarks:
                activityClass = BookmarkActivity.class;
                break;
            }
            Intent intent = new Intent(contextFinal, activityClass);
            contextFinal.startActivity(intent);
          }
        });
      }
    }

    // For example, a natural height of 900 with max_height 600 gives a 600-pixel popup.
    if (h > max_height) h = max_height;
    // The true argument makes the popup focusable. Together with setOutsideTouchable and a
    // background drawable, a touch outside the window dismisses it.
    PopupWindow p = new PopupWindow(v, w, h, true);
    p.setOutsideTouchable(true);
    p.setBackgroundDrawable(contextFinal.getResources().getDrawable(R.color.popup_menu_bg));
    return p;
  }

  /**
   * Handles taps on popup rows. Each handled id first stops audio through MusicService.stop and
   * stopService, then navigates. FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity or
   * IntroListActivity forward and finishes the activities above it. Ids not listed do nothing.
   */
  public static void handlePopupWindowClick(Activity c, View v)
  {
      Intent intent = null;
      switch (v.getId())
      {
        case R.id.home:
          MusicService.stop(c);
          c.stopService(new Intent(c, MusicService.class));
          intent = new Intent(c, HomeActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          c.startActivity(intent);
          break;
        case R.id.close:
          MusicService.stop(c);
          c.stopService(new Intent(c, MusicService.class));
          intent = new Intent(c, HomeActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // The "close" extra is the only difference from the home case; HomeActivity receives it
          // together with the cleared stack.
          intent.putExtra("close", true);
          c.startActivity(intent);
          break;
          case R.id.introduction:
              MusicService.stop(c);
              c.stopService(new Intent(c, MusicService.class));
              intent = new Intent(c, IntroListActivity.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              c.startActivity(intent);
              break;
      }
  }

  /**
   * Handles options-menu items. Preference edits share one editor. Clearing bookmarks and changing
   * the font set reload_activity, which commits the edits and restarts the current activity so it
   * redraws with the new state. The method returns true for every item, including unknown ones, so
   * the menu always treats the selection as consumed.
   */
  public static boolean OptionsItemSelected(Activity c, MenuItem item)
  {
    SharedPreferences prefs = SharedPreferencesUtil.getSharedPreferences(c);
    SharedPreferences.Editor editor = prefs.edit();
    int itemId = item.getItemId();
    boolean reload_activity = false;
    Intent intent = null;
    if (itemId == R.id.clear_bookmarks)
    {
      // Passes a null selection to the provider's bookmarks URI. The activity restarts afterwards
      // so the bookmark lists query again.
      c.getContentResolver().delete(QuranProvider.BOOKMARKS_URI, null, null);
      reload_activity = true;
      Toast.makeText(c, "Cleared bookmarks", Toast.LENGTH_LONG).show();
    }
    else if (itemId == R.style.FontSmall || itemId == R.style.FontMedium || itemId == R.style.FontLarge || itemId == R.style.FontExtraLarge)
    {
      // Font menu items use the style ids themselves as item ids. The matching position is stored,
      // for example FontLarge gives 2. The commit waits until the reload block below.
      for (int index = 0; index < Utils.font_sizes.length; ++index)
        if (itemId == font_sizes[index])
          editor.putInt("fontsize", index);
      reload_activity = true;
    }
    else if (itemId == R.id.English_64kbps || itemId == R.id.Abdul_Basit_Murattal_64kbps || itemId == R.id.Abdul_Basit_Mujawwad_64kbps || itemId == R.id.Minshawi_48kbps || itemId == R.id.Ghamadi_40kbps || itemId == R.id.Hani_Rifai_64kbps || itemId == R.id.Maher_AlMuaiqly_64kbps || itemId == R.id.Muhammad_Ayyoub_128kbps)
    {
      // Nothing else commits for this branch, because reload_activity stays false, so the reciter
      // index is committed right here. For example, the fourth id stores 3.
      for (int index = 0; index < Utils.reciters.length; ++index)
        if (itemId == reciters[index])
        {
            editor.putInt("reciter", index);
            editor.commit();
            break;
        }
    }
    else if (itemId == R.id.download_English_64kbps || itemId == R.id.download_Abdul_Basit_Murattal_64kbps || itemId == R.id.download_Abdul_Basit_Mujawwad_64kbps || itemId == R.id.download_Minshawi_48kbps || itemId == R.id.download_Ghamadi_40kbps || itemId == R.id.download_Hani_Rifai_64kbps || itemId == R.id.download_Maher_AlMuaiqly_64kbps || itemId == R.id.download_Muhammad_Ayyoub_128kbps)
    {
      // Audio stops before DownloadActivity opens with the matching reciter index. Resource ids
      // are distinct, so at most one position matches even without a break.
      for (int index = 0; index < Utils.download_reciters.length; ++index)
        if (itemId == Utils.download_reciters[index])
        {
          MusicService.stop(c);
          c.stopService(new Intent(c, MusicService.class));
          c.startActivity(new Intent(c, DownloadActivity.class).putExtra("reciter", index));
        }
    }
    else if (itemId == R.id.search)
    {
      MusicService.stop(c);
      c.stopService(new Intent(c, MusicService.class));
      c.startActivity(new Intent(c, SearchActivity.class));
    }
    else if (itemId == R.id.bookmarks)
    {
      MusicService.stop(c);
      c.stopService(new Intent(c, MusicService.class));
      c.startActivity(new Intent(c, BookmarkActivity.class));
    }
    else if (itemId == R.id.home)
    {
      MusicService.stop(c);
      c.stopService(new Intent(c, MusicService.class));
      intent = new Intent(c, HomeActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      c.startActivity(intent);
    }
    else if (itemId == R.id.close)
    {
      MusicService.stop(c);
      c.stopService(new Intent(c, MusicService.class));
      intent = new Intent(c, HomeActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("close", true);
      c.startActivity(intent);
    }
    // commit writes the preferences synchronously before the restart, so the new instance reads
    // them. Restarting with getIntent keeps the same extras.
    if (reload_activity)
    {
      editor.commit();
      intent = c.getIntent();
        c.finish();
      c.startActivity(intent);
    }
    return true;
  }

  /**
   * Reads the "theme" index (default 0) and applies the matching style. Android applies setTheme
   * only to views inflated after it, so this must run before the layout is set. The returned style
   * id is what DetectThemeChange expects as prev_theme.
   */
  public static int InitTheme(Activity c)
  {
    SharedPreferences prefs = SharedPreferencesUtil.getSharedPreferences(c);
    int theme = getThemes(c)[prefs.getInt("theme", 0)];
    c.setTheme(theme);
    return theme;
  }

  // Reload activity
  public static void DetectThemeChange(Activity c, int prev_theme)
  {
    // Looks up the theme the same way as InitTheme. If the style differs from the one applied at
    // creation, the activity restarts with its own intent so the new theme takes effect.
    SharedPreferences prefs = SharedPreferencesUtil.getSharedPreferences(c);
    int theme = getThemes(c)[prefs.getInt("theme", 0)];
    if (theme != prev_theme)
    {
      Intent intent = c.getIntent();
        c.finish();
      c.startActivity(intent);
    }
  }

  public static int GetFontSize(Activity c)
  {
    SharedPreferences prefs = SharedPreferencesUtil.getSharedPreferences(c);
    // Default position 1 gives FontMedium when no size has been stored.
    return font_sizes[prefs.getInt("fontsize", 1)];
  }

  public static String GetVerseUrl(Context c, int chapter_number, int verse_number)
  {
    SharedPreferences prefs = SharedPreferencesUtil.getSharedPreferences(c);
    // Uses the stored reciter, defaulting to index 0. Calls the full overload without prefetching
    // the next verse.
    int reciter = prefs.getInt("reciter", 0);
    return GetVerseUrl(c, reciter, chapter_number, verse_number, false);
  }

  /**
   * Returns the best source for one verse. It checks the internal cache first, then the external
   * cache. If neither has the file, it returns the remote URL and, when external storage is
   * mounted, starts DownloadService to save the file into the external cache with the "tmp" extra
   * set.
   */
  public static String GetVerseUrl(Context c, int reciter, int chapter_number, int verse_number, boolean download_in_background)
  {
    // The folder name is joined into the format string, so only chapter and verse are formatted.
    // For example, reciter 0, chapter 2, verse 5 gives "English_64kbps/002005.mp3".
    String fn = String.format(Utils.reciters_urls[reciter]+"/%03d%03d.mp3", chapter_number, verse_number);
    String url = BASE_URL + fn;
    File internal_file = new File(c.getCacheDir()+"/mp3/"+fn);
    if (internal_file.exists())
      url = internal_file.getAbsolutePath();
    else
    {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      {
        // The folder is created before the existence check so DownloadService can write the file
        // there.
        String external_file = c.getExternalCacheDir()+"/mp3/"+fn;
        (new File(external_file)).getParentFile().mkdirs();
        if ((new File(external_file)).exists())
            url=external_file;
        else
          c.startService((new Intent(c.getApplicationContext(), DownloadService.class)).putExtra("reciter", reciter).putExtra("chapter", chapter_number).putExtra("verse", verse_number).putExtra("url", url).putExtra("filename", external_file).putExtra("tmp", true));
      }
      // The prefetch runs only when the current verse was not in the internal cache. It passes
      // false, so it looks only one verse ahead and never goes further.
      if (download_in_background)
          GetVerseUrl(c, reciter, chapter_number, verse_number + 1, false);
    }
    return url;
  }

  /**
   * Finds references such as "3:7-9,12" and adds URLSpans pointing at the provider's verse URI for
   * each verse or range start. Tracing "3:7-9,12" at offset 10: the first span covers "3:7-9" (10
   * to 15) and links to verse 7. The index then moves past "3:7-9," to 16, and "12" is spanned
   * from 16 to 18. The offsets assume no spaces after the commas.
   */
  public static void Linkify(TextView v) {
    SpannableString string = SpannableString.valueOf(v.getText());
    // Group 1 is the chapter. Group 2 starts with a digit and continues over digits, commas and
    // hyphens. \b keeps it from matching in the middle of a longer number.
    Pattern p = Pattern.compile("\\b(\\d+):([0-9][0-9,-]*)");
    Matcher m = p.matcher(string);

    while (m.find()) {
      final String chapter_number = m.group(1);
      Matcher m2 = Pattern.compile("([0-9]+)(-[0-9]+)?").matcher(m.group(2));

      // This first find always succeeds, because group 2 starts with a digit. Its group 1 is the
      // first verse of the first item, and group 0 is that item including any "-N" range end.
      m2.find();
      int index = m.start();
      string.setSpan(new URLSpan("content://com.melvanex.arabic.quranprovider/verses/" + chapter_number + "/" + m2.group(1)), index, index+(chapter_number+":"+m2.group(0)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      index += (chapter_number+":"+m2.group(0)+",").length();
      while (m2.find()) {
        string.setSpan(new URLSpan("content://com.melvanex.arabic.quranprovider/verses/" + chapter_number + "/" + m2.group(1)), index, index + m2.group(0).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        index += (m2.group(0)+",").length();
      }
    }
    v.setText(string);

    MovementMethod mm = v.getMovementMethod();
    // Spans only receive taps under LinkMovementMethod. It is installed only when it is not
    // already set and the view allows clickable links.
    if ((mm == null || !(mm instanceof LinkMovementMethod)) && v.getLinksClickable()) {
      v.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  public static String linkify(String string) {
    StringBuffer s = new StringBuffer();
    Pattern p = Pattern.compile("\\b(\\d+):([0-9][0-9,-,\u2013,-]*)");
    Matcher m = p.matcher(string);

    while (m.find()) {
      final String chapter_number = m.group(1);
      // The first verse is the first run of digits in group 2. For "2:10–12", split("\\D") gives
      // ["10","12"], so 10 is used. For "2:7," split drops the trailing empty string, leaving one
      // part, so the non-digits are stripped and 7 is used.
      m.appendReplacement(s, "<a href=\"content://com.melvanex.arabic.quranprovider/verses/" + chapter_number + "/" + (m.group(2).split("\\D").length==1?m.group(2).replaceAll("\\D", ""):m.group(2).split("\\D")[0].replaceAll("\\D", "")) + "\">" + m.group() + "</a>");
    }
    // appendTail copies the text after the last match, so text without references comes back
    // unchanged.
    m.appendTail(s);
    return s.toString();
  }

  /**
   * Same offset walk as the single-argument Linkify, but each item gets a ClickableSpan that calls
   * listener.onVerseSelected with the chapter and that item's first verse. A null listener leaves
   * the spans in place but they do nothing when tapped.
   */
  public static void Linkify(TextView v, final IntroFragment.IntroListener listener) {
      SpannableString string = SpannableString.valueOf(v.getText());
      Pattern p = Pattern.compile("\\b(\\d+):([0-9][0-9,-]*)");
      Matcher m = p.matcher(string);

      while (m.find()) {
          final String chapter_number = m.group(1);
          Matcher m2 = Pattern.compile("([0-9]+)(-[0-9]+)?").matcher(m.group(2));

          m2.find();
          int index = m.start();
          // The verse is parsed once here and captured as a final value. This way each span keeps
          // its own verse rather than reading the matcher after the loop has moved on.
          final int first_verse = Integer.valueOf(m2.group(1));
          ClickableSpan clickableSpan = new ClickableSpan() {
              @Override
              public void onClick(View widget) {
                  if(listener!=null){
                      listener.onVerseSelected(Integer.valueOf(chapter_number),first_verse);
                  }
              }
          };
          string.setSpan(clickableSpan, index, index+(chapter_number+":"+m2.group(0)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          index += (chapter_number+":"+m2.group(0)+",").length();
          while (m2.find()) {
              final int verse = Integer.valueOf(m2.group(1));
              ClickableSpan clickableSpan2 = new ClickableSpan() {
                  @Override
                  public void onClick(View widget) {
                      if(listener!=null){
                          listener.onVerseSelected(Integer.valueOf(chapter_number),verse);
                      }
                  }
              };
              string.setSpan(clickableSpan2, index, index + m2.group(0).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              index += (m2.group(0)+",").length();
          }
      }
      v.setText(string);

      MovementMethod mm = v.getMovementMethod();
      if ((mm == null || !(mm instanceof LinkMovementMethod)) && v.getLinksClickable()) {
          v.setMovementMethod(LinkMovementMethod.getInstance());
      }
  }

  /**
   * Rebuilds verses and verse_counts from the files on disk. It clears chapters 1 to 114 and
   * verses 1 to 286 for every reciter, then counts internal-cache files. External-cache files
   * count only if the same verse was not already seen, so a verse stored in both places counts
   * once. tmp_verses is left unchanged.
   */
  public static void CountVerses(Context c)
  {
    for (int reciter = 0; reciter < reciters.length; ++reciter)
      for (int chapter_number = 1; chapter_number <= 114; ++chapter_number)
      {
        for (int verse_number = 1; verse_number <= 286; ++verse_number)
          verses[reciter][chapter_number][verse_number] = false;
        verse_counts[reciter][chapter_number] = 0;
      }

    for (int reciter = 0; reciter < reciters.length; ++reciter)
    {
      // list() returns null for a missing folder, which simply contributes nothing.
      String[] files = new File(c.getCacheDir()+"/mp3/"+reciters_urls[reciter]).list();
      if (files != null)
        for (int index = 0; index < files.length; ++index)
        {
          // File names must start with six digits. For example, "002255.mp3" gives chapter 2,
          // verse 255. A name that does not parse throws NumberFormatException out of this method.
          int chapter_number = Integer.parseInt(files[index].substring(0, 3));
          int verse_number = Integer.parseInt(files[index].substring(3, 6));
          verses[reciter][chapter_number][verse_number] = true;
          ++verse_counts[reciter][chapter_number];
        }
    }

    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      for (int reciter = 0; reciter < reciters.length; ++reciter)
      {
        String[] files = new File(c.getExternalCacheDir()+"/mp3/"+reciters_urls[reciter]).list();
        if (files != null)
          for (int index = 0; index < files.length; ++index)
          {
            int chapter_number = Integer.parseInt(files[index].substring(0, 3));
            int verse_number = Integer.parseInt(files[index].substring(3, 6));
            if (!verses[reciter][chapter_number][verse_number])
            {
              verses[reciter][chapter_number][verse_number] = true;
              ++verse_counts[reciter][chapter_number];
            }
          }
      }
  }

  /**
   * Deletes external-cache files whose tmp_verses flag is set, clears their verses slot and lowers
   * the chapter count. Only the external cache is scanned.
   */
  public static void CleanVerses(Context c)
  {
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      for (int reciter = 0; reciter < reciters.length; ++reciter)
      {
        String[] files = new File(c.getExternalCacheDir()+"/mp3/"+reciters_urls[reciter]).list();
        if (files != null)
        for (int index = 0; index < files.length; ++index)
        {
          int chapter_number = Integer.parseInt(files[index].substring(0, 3));
          int verse_number = Integer.parseInt(files[index].substring(3, 6));
          if (tmp_verses[reciter][chapter_number][verse_number])
          {
            (new File(c.getExternalCacheDir()+"/mp3/"+reciters_urls[reciter]+"/"+String.format("%03d%03d.mp3", chapter_number, verse_number))).delete();
              verses[reciter][chapter_number][verse_number] = false;
            --verse_counts[reciter][chapter_number];
          }
        }
      }
  }

  /**
   * Handles one step of a batch download. It picks the target file from the "use_memory"
   * preference: the internal cache when true, otherwise the external cache if mounted, otherwise
   * it returns without touching the cursor. It then advances the shared cursor, clears the verse's
   * tmp flag, and either notifies observers or starts DownloadService for this verse.
   */
  public static void DownloadVerse(Context c, int reciter, int chapter_number, int verse_number)
  {
    String fn = String.format(Utils.reciters_urls[reciter]+"/%03d%03d.mp3", chapter_number, verse_number);
    String url = BASE_URL + fn;
    String filename = "/mp3/"+fn;
    SharedPreferences prefs = SharedPreferencesUtil.getSharedPreferences(c);
    if (prefs.getBoolean("use_memory", false))
      filename = c.getCacheDir() + filename;
    else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      filename = c.getExternalCacheDir() + filename;
    else
      return;
    (new File(filename)).getParentFile().mkdirs();

    // The cursor moves to a new chapter when this chapter is not flagged or its last verse has
    // been reached. Example: chapter cursor 3, verse cursor equal to verse_totals 7, and flags set
    // on chapters 3 and 10. The cursor moves to 4 and scans up to 10, then resets the verse to 1.
    if (!Utils.chapters_downloading[reciter][chapter_number] || Utils.downloading_next_verse >= Utils.verse_totals[reciter][chapter_number])
    {
      ++Utils.downloading_next_chapter;
      for (; Utils.downloading_next_chapter <= 114; ++Utils.downloading_next_chapter)
        if (Utils.chapters_downloading[reciter][Utils.downloading_next_chapter])
        {
          Utils.downloading_next_verse = 1;
          break;
        }
      // Once no flagged chapter remains for this reciter, the search moves to the next reciter
      // with any flagged chapter. The labeled break leaves the reciter cursor on the one found,
      // with its chapter set and the verse at 1.
      if (Utils.downloading_next_chapter > 114)
      {
        ++Utils.downloading_next_reciter;
        next_reciter:
        for (; Utils.downloading_next_reciter < reciters_urls.length; ++Utils.downloading_next_reciter)
        {
          for (Utils.downloading_next_chapter = 1; Utils.downloading_next_chapter <= 114; ++Utils.downloading_next_chapter)
            if (Utils.chapters_downloading[Utils.downloading_next_reciter][Utils.downloading_next_chapter])
            {
              Utils.downloading_next_verse = 1;
              break next_reciter;
            }
        }
        // If every reciter has been passed, the batch ends: downloading turns false and
        // App.wakeLock is released.
        if (Utils.downloading_next_reciter >= reciters_urls.length)
        {
          Utils.downloading = false;
          App.wakeLock.release();
        }
      }
    }
    else
      ++Utils.downloading_next_verse;

    // Clearing the flag keeps this verse out of CleanVerses' deletions, so files fetched here
    // persist. GetVerseUrl's prefetches, by contrast, pass the "tmp" extra.
    Utils.tmp_verses[reciter][chapter_number][verse_number] = false;
    // Files that already exist, and chapters no longer flagged, only notify CHAPTERS_URI
    // observers. Otherwise DownloadService is started without the "tmp" extra.
    if (!Utils.chapters_downloading[reciter][chapter_number] || (new File(filename)).exists())
      c.getContentResolver().notifyChange(QuranProvider.CHAPTERS_URI, null);
    else
      c.startService((new Intent(c.getApplicationContext(), DownloadService.class)).putExtra("reciter", reciter).putExtra("chapter", chapter_number).putExtra("verse", verse_number).putExtra("url", url).putExtra("filename", filename));
  }

  public static BookmarkDialog getBookmarkDialog(Context c, String title, String verse_text, String commentary, DialogInterface.OnClickListener doneListener, boolean is_bookmarked, boolean show_in_arabic)
  {
   return BookmarkDialog.newInstance(title, verse_text, commentary, doneListener, is_bookmarked, show_in_arabic);
  }

  /**
   * Reads the asset "<chapter>/arabic.txt", where each line is "verseNumber|text", into a map
   * keyed by verse number. Every line must contain a '|', or the parts[1] access throws. On an
   * IOException the verses read so far are returned.
   */
  public static SparseArray<String> loadArabicVerses(Context context, int chapter_number)
  {
    SparseArray<String> arabic_verses = new SparseArray<String>();
    InputStream inputStream = null;
    try
    {
      inputStream = context.getAssets().open(chapter_number+"/arabic.txt");
      BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      String line = null;
      while ((line = in.readLine()) != null)
      {
        String[] parts = line.split("\\|");
          String arVerse = parts[1];
          if(chapter_number!=1){
              // strip the Bismillah from verses of every chapter but the first
              if(arVerse.contains("\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u0651\u064e\u0647\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650")){
                  arVerse = arVerse.replace("\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u0651\u064e\u0647\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650","");
              }
          }
          // Integer.valueOf is unboxed to the int key. A non-numeric first field throws
          // NumberFormatException.
          arabic_verses.put(Integer.valueOf(parts[0]), arVerse);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (inputStream != null)
        try
        {
          inputStream.close();
        }
        catch (IOException e) {}
    }
    return arabic_verses;
  }

  /**
   * Same "number|text" format as loadArabicVerses, read from arabic_titles.txt and keyed by
   * chapter number.
   */
  public static SparseArray<String> loadArabicTitles(Context context)
  {
    SparseArray<String> arabic_titles = new SparseArray<String>();
    InputStream inputStream = null;
    try
    {
      inputStream = context.getAssets().open("arabic_titles.txt");
      BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      String line = null;
      while ((line = in.readLine()) != null)
      {
        String[] parts = line.split("\\|");
          String arTitle = parts[1];
          arabic_titles.put(Integer.valueOf(parts[0]), arTitle);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (inputStream != null)
        try
        {
          inputStream.close();
        }
        catch (IOException e) {}
    }
    return arabic_titles;
  }
  /**
   * Scans arabic_titles.txt line by line and stops at the first line whose number equals chapter.
   * It returns "" if no line matches or reading fails. The Integer is unboxed before comparing, so
   * this is a numeric comparison, not a reference comparison.
   */
  public static String loadArabicTitle(Context context,int chapter)
  {
      String title = "";
      InputStream inputStream = null;
      try
      {
          inputStream = context.getAssets().open("arabic_titles.txt");
          BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
          String line = null;
          while ((line = in.readLine()) != null)
          {
              String[] parts = line.split("\\|");
              if(chapter!=Integer.valueOf(parts[0]))
                  continue;
              else
              {
                  title = parts[1];
                  break;
              }
          }
      }
      catch (IOException e)
      {
          e.printStackTrace();
      }
      finally
      {
          if (inputStream != null)
              try
              {
                  inputStream.close();
              }
              catch (IOException e) {}
      }
      return title;
  }

/**
 * Returns the last line of bismillah.txt, or "" when the file is empty or cannot be read.
 */
public static String loadBismillah(Context context){
    String bismillah = "";
    InputStream inputStream = null;
    try
    {
        inputStream = context.getAssets().open("bismillah.txt");
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = null;
        while ((line = in.readLine()) != null)
        {
            if(line!=null){
                bismillah = line;
            }
        }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (inputStream != null)
        try
        {
          inputStream.close();
        }
        catch (IOException e) {}
    }
    return bismillah;
}

  /**
   * Maps verse numbers of one chapter to commentary file names in files/commentaries. The filter
   * accepts names whose first three characters parse to this chapter. A name whose prefix does not
   * parse is accepted only when chapter_number is 0.
   */
  public static SparseArray<String> loadCommentaries(Context c, final int chapter_number)
  {
    SparseArray<String> commentaries_list = new SparseArray<String>();
    File f = new File(c.getFilesDir().getAbsolutePath()+"/commentaries/");

    FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File file, String filename) {
            boolean result = false;

            try {
                if(chapter_number == Integer.valueOf(filename.substring(0,3))){
                    result = true;
                }
            }catch (Exception ex){
                if(chapter_number==0){
                    result = true;
                }
            }
            return result;

        }
    };


    // Before the first start has unpacked the commentaries the folder is missing: no commentary.
    String[] filenames = f.list(filter);
    for(String filename : filenames == null ? new String[0] : filenames){
       // Drops ".htm" and the chapter prefix to leave the verse range. Example: "002255-257.htm"
       // gives "255-257", so verses 255, 256 and 257 all map to that file. For "002_10-12.htm" the
       // range is "_10-12", and stripping non-digits from "_10" yields 10.
       String verseRange = filename.replace(".htm","").substring(3);
        int firstVerse = Integer.valueOf(verseRange.substring(0,3).replaceAll("\\D",""));
        int lastVerse = firstVerse;
        if(verseRange.contains("-")){
            int dashIndex = verseRange.lastIndexOf("-");
            lastVerse = Integer.valueOf(verseRange.substring(dashIndex+1,verseRange.length()));

        }
        // Later files in listing order overwrite earlier ones for any verse their ranges share.
        for (int verse=firstVerse;verse<=lastVerse;verse++){
            commentaries_list.put(verse,filename);
        }
    }


    return commentaries_list;



  }
  /**
   * Reads one commentary file as UTF-8 and returns it as a single string. readLine drops line
   * endings, so lines are joined with no separator. A null name returns "". On a read error the
   * text read so far is returned.
   */
  public static String readComment(Context c,String commentFileName){
      if (commentFileName == null) return "";
      StringBuffer text = new StringBuffer();
      String commentPath = c.getFilesDir().getAbsolutePath()+"/commentaries/"+commentFileName;
      BufferedReader reader = null;
      try
      {
          reader = new BufferedReader(new InputStreamReader(new FileInputStream(commentPath), "UTF-8"));
          String line = null;
          while ((line = reader.readLine()) != null)
          {
              text.append(line);
          }
      }
      catch (UnsupportedEncodingException e)
      {
          e.printStackTrace();
      }
      catch (FileNotFoundException e)
      {
          e.printStackTrace();
      }
      catch (IOException e)
      {
          e.printStackTrace();
      }
      finally
      {
          if (reader != null)
              try
              {
                  reader.close();
              }
              catch (IOException e)
              {
                  e.printStackTrace();
              }
      }
      return text.toString();
  }

  /**
   * Cache for loadIntroduction. An empty result is never treated as cached, so the folder is
   * listed again on the next call.
   */
  private static SparseArray<String> intros = new SparseArray<String>();

  /**
   * Maps introduction numbers to file names, for example "3.htm" to 3, using App.getContext() for
   * the files folder. Every name in the folder must be a number followed by ".htm", or
   * Integer.valueOf throws.
   */
  public static SparseArray<String> loadIntroduction(){
      if(intros.size()!=0){
          return intros;
      }
      SparseArray<String> intro_list = new SparseArray<String>();
      File f = new File(App.getContext().getFilesDir().getAbsolutePath()+"/introduction/");
      if(f.list()!=null){
          for(String filename : f.list()){
              intro_list.put(Integer.valueOf(filename.replace(".htm","")),filename);
          }
      }

      intros = intro_list;
      return intros;
  }


    /**
     * Index 0 returns "" without touching disk. An index with no file falls back to an empty name,
     * so the path is the folder itself. FileInputStream then throws FileNotFoundException, which
     * is printed, and "" is returned.
     */
    public static String readIntroduction(int index){
        if (index == 0) return "";
        StringBuffer text = new StringBuffer();
        String introFileName = loadIntroduction().get(index);
        introFileName = introFileName==null?"":introFileName;
        String introPath = App.getContext().getFilesDir().getAbsolutePath()+"/introduction/"+introFileName;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(introPath), "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        return text.toString();
    }

    /**
     * Same reading as readComment, but from the introduction folder and with a caller-supplied
     * context.
     */
    public static String readIntroduction(Context c,String introFileName){
        if (introFileName == null) return "";
        StringBuffer text = new StringBuffer();
        String introPath = c.getFilesDir().getAbsolutePath()+"/introduction/"+introFileName;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(introPath), "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        return text.toString();
    }

    /**
     * AsyncTask that extracts a zip stream into files/introduction off the main thread. Entries
     * whose canonical path falls outside that folder, such as names with "..", are skipped. On any
     * I/O failure the saved last-modification time is set to an empty string, and files already
     * written stay in place.
     */
    private static class UnzipIntroduction extends AsyncTask<Void, Void, Void>
    {
        private InputStream introStream;
        private Context c;
        public UnzipIntroduction(Context c, InputStream introStream)
        {
            this.introStream = introStream;
            this.c = c;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            File f = new File(c.getFilesDir().getAbsolutePath() + "/introduction/");
            f.mkdirs();
            ZipInputStream zis = null;
            FileOutputStream fout = null;
            ZipEntry entry = null;
            try
            {
                zis = new ZipInputStream(introStream);
                byte[] buffer = new byte[2048];

                while ((entry = zis.getNextEntry()) != null)
                {
                    String outpath = f + "/" + entry.getName();
                    // isInsideFolder can throw IOException; the outer catch then ends the whole
                    // extraction.
                    if (!isInsideFolder(f, new File(outpath))) continue;

                    try
                    {
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies only that entry. Each output stream is closed in the inner
                        // finally before the next entry opens.
                        fout = new FileOutputStream(outpath);
                        int size = 0;
                        while ((size = zis.read(buffer)) > 0)
                        {
                            fout.write(buffer, 0, size);
                        }
                    }
                    finally
                    {
                        if (fout != null) fout.close();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                SharedPreferencesUtil.saveLastModifTime(c, "");
            }
            finally
            {
                if (zis != null)
                {
                    try
                    {
                        zis.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
    }

    /**
     * Same extraction as UnzipIntroduction, but into files/commentaries. It closes the given
     * stream through zis when done.
     */
    private static class UnzipComments extends AsyncTask<Void, Void, Void>
    {
        private InputStream commentsStream;
        private Context c;
        public UnzipComments(Context c, InputStream commentsStream)
        {
            this.commentsStream = commentsStream;
            this.c = c;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            File f = new File(c.getFilesDir().getAbsolutePath() + "/commentaries/");
            f.mkdirs();
            ZipInputStream zis = null;
            FileOutputStream fout = null;
            ZipEntry entry = null;
            try
            {
                zis = new ZipInputStream(commentsStream);
                byte[] buffer = new byte[2048];

                while ((entry = zis.getNextEntry()) != null)
                {
                    String outpath = f + "/" + entry.getName();
                    if (!isInsideFolder(f, new File(outpath))) continue;

                    try
                    {
                        fout = new FileOutputStream(outpath);
                        int size = 0;
                        while ((size = zis.read(buffer)) > 0)
                        {
                            fout.write(buffer, 0, size);
                        }
                    }
                    finally
                    {
                        if (fout != null) fout.close();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                SharedPreferencesUtil.saveLastModifTime(c, "");
            }
            finally
            {
                if (zis != null)
                {
                    try
                    {
                        zis.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator stops a sibling such
     * as ".../introduction2/a.htm" from matching the folder ".../introduction". The folder itself
     * does not count as inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns at once, while extraction runs in the AsyncTask. A read right after this call may
     * see no files or only some. The task closes the stream, so the caller should not.
     */
    public static void unzipIntroduction(Context context, InputStream zipStream){
        new UnzipIntroduction(context,zipStream).execute();
    }

  /**
   * Same as unzipIntroduction, for the commentaries folder.
   */
  public static void unzipComments(Context context, InputStream zipStream){
        new UnzipComments(context,zipStream).execute();
    }

  /**
   * Logs the exception class and message under the tag "Quran", then one line per stack frame with
   * only its file name and line number.
   */
  public static void OutputException(Exception e)
  {
    Log.e("Quran", e.getClass().getName() + ": " + e.getMessage());
    StackTraceElement[] stacks = e.getStackTrace();
    for (StackTraceElement stack : stacks)
      Log.e("Quran", "    " + stack.getFileName() + ": " + stack.getLineNumber());
  }

  /**
   * Picks the tablet or phone theme array from R.bool.is_tablet, so the same stored index can mean
   * different styles on each.
   */
  public static int[] getThemes(Context context){
    if(context.getResources().getBoolean(R.bool.is_tablet)){
      return themes_tablet;
    }else{
      return themes_default;
    }
  }
}
