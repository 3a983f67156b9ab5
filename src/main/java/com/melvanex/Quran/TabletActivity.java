/*
 * Runs the tablet layout, which has three weighted containers under a control panel fragment, and
 * acts as the listener that routes the fragments' and dialogs' callbacks between them. content_1
 * holds the surah list, index, bookmarks, search or introduction list, content_2 holds the chapter
 * or introduction text, and content_3 holds the commentary. Pane sizes follow an integer mode that
 * setPanesWeight applies and saves, that resolveMode maps to the current orientation, and that the
 * two toggles flip between pairs. The show* methods swap fragments with tagged replace
 * transactions, and the back-stack listener re-reads those tags to resync the fields,
 * currentScreen and the control panel. The chapter arrows and the title popup drive
 * chapterFragment, and Drive sync results come back through onDriveFileListener.
 */
package com.melvanex.Quran;

import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.melvanex.Quran.backup.BookmarkBaseHelper;
import com.melvanex.Quran.backup.GoogleDriveHelper;
import com.melvanex.Quran.backup.OnDriveFileListener;
import com.melvanex.Quran.dialog.BaseDialog;
import com.melvanex.Quran.dialog.ChooseFontDialog;
import com.melvanex.Quran.dialog.ChooseRecitorDialog;
import com.melvanex.Quran.dialog.DownloadRecitorDialog;
import com.melvanex.Quran.fragment.BookmarkFragment;
import com.melvanex.Quran.fragment.ChapterFragment;
import com.melvanex.Quran.fragment.ChapterListFragment;
import com.melvanex.Quran.fragment.CommentFragment;
import com.melvanex.Quran.fragment.ControlPanelFragment;
import com.melvanex.Quran.fragment.IndexFragment;
import com.melvanex.Quran.fragment.IntroFragment;
import com.melvanex.Quran.fragment.IntroListFragment;
import com.melvanex.Quran.fragment.IntroWebViewFragment;
import com.melvanex.Quran.fragment.SearchFragment;
import com.melvanex.Quran.util.SharedPreferencesUtil;

import java.util.HashSet;

public class TabletActivity extends FragmentActivity implements ChapterListFragment.ChapterListListener,
        ChapterFragment.ChapterListener, CommentFragment.CommentListener, IntroListFragment.IntroListListener,
        IntroFragment.IntroListener, SearchFragment.SearchListener, IndexFragment.IndexListener,
        BookmarkFragment.BookmarkListener, ControlPanelFragment.ControlPanelListener,
        BaseDialog.DialogVisibilityListener, OnClickListener {

    /**
     * Layout modes; each landscape mode has a portrait twin that resolveMode swaps to: ALL with
     * NO_RIGHT_DIALOG, NO_LEFT with MIDDLE_DIALOG, MIDDLE with PORTRAIT_MIDDLE, NO_RIGHT with
     * PORTRAIT_NO_RIGHT. In setPanesWeight, NO_RIGHT zeroes the third pane, NO_LEFT the first, and
     * MIDDLE both, while the portrait *_DIALOG modes leave commentary to a dialog. The values are
     * saved in preferences, so changing them changes what a stored mode restores to.
     */
    public static final int MODE_LANDSCAPE_ALL = 1;
    public static final int MODE_LANDSCAPE_NO_RIGHT = 2;
    public static final int MODE_LANDSCAPE_NO_LEFT = 3;
    public static final int MODE_LANDSCAPE_MIDDLE = 4;
    public static final int MODE_PORTRAIT_NO_RIGHT = 5;
    public static final int MODE_PORTRAIT_MIDDLE = 6;
    public static final int MODE_PORTRAIT_MIDDLE_DIALOG = 7;
    public static final int MODE_PORTRAIT_NO_RIGHT_DIALOG = 8;

    /**
     * Overflow menu popup, kept in a field so that onPause and the item click handler can dismiss
     * it; it stays null until the overflow button is first pressed.
     */
    private PopupWindow overflowWindow;

    /**
     * Screen keys that saveLastTabletScreen stores and that onCreate compares to restore the last
     * screen. The show* methods also compare them with currentScreen to skip rebuilding the screen
     * already shown.
     */
    private static final String SCREEN_SURAHS = "screen_surahs";
    private static final String SCREEN_BOOKMARK = "screen_bookmark";
    private static final String SCREEN_INDEX = "screen_index";
    private static final String SCREEN_INTRODUCTION = "screen_introduction";
    private static final String SCREEN_SEARCH = "screen_search";

    private IndexFragment indexFragment;
    private ChapterListFragment chapterListFragment;
    private CommentFragment commentFragment;
    private BookmarkFragment bookmarkFragment;
    private IntroListFragment introListFragment;
    private IntroWebViewFragment introFragment;
    private ChapterFragment chapterFragment;
    private SearchFragment searchFragment;
    /**
     * Second commentary fragment, shown as a dialog in the portrait *_DIALOG modes.
     * onCommentarySelected gives it the same comment as the pane fragment.
     */
    private CommentFragment commentDialogFragment;
    private ControlPanelFragment controlPanelFragment;
    /**
     * Feeds the chapter picker popup from one chapters cursor, queried in onCreate and closed in
     * onDestroy.
     */
    private SimpleCursorAdapter fastChapterChangeAdapter;

    /**
     * Key of the screen shown in content_1. It is null until onCreate or the back-stack listener
     * sets it, because the show* methods never set it themselves.
     */
    private String currentScreen;

    /**
     * Armed by the first back press at the bottom of the back stack. Any back-stack change disarms
     * it, so exiting takes two presses with no navigation between them.
     */
    private boolean exitOnBack = false;

    // Needed by Drive API
    private GoogleDriveHelper driveHelper;
    /**
     * Set in onDestroy so that a late Drive callback leaves the finished activity's views and
     * fragments alone.
     */
    private boolean destroyed = false;
    /**
     * Receives Drive results. A successful call with no database saves an empty deleted-bookmark
     * list. A returned database triggers copyFromBookmarksToMain, then the bookmark list and any
     * open chapter reload.
     */
    OnDriveFileListener onDriveFileListener = new OnDriveFileListener() {

        @Override
        public void onFileActionCompleted(SQLiteDatabase db, boolean success) {
            if (!destroyed) {
                // Both operands are plain booleans, so this branch runs only for a successful call
                // that returned no database.
                if (db == null & success) {
                    SharedPreferencesUtil.saveDeletedList(TabletActivity.this, new HashSet<String>(), true);
                }
                if (db != null) {
                    BookmarkBaseHelper.copyFromBookmarksToMain();
                    onVerseBookmarked();
                    // No chapter is open when the screen started on the introduction.
                    if (chapterFragment != null) {
                        chapterFragment.reload();
                    }
                }
                // The outcome toast appears whether or not a database came back.
                if (success) {
                    Toast.makeText(TabletActivity.this, "Sync successful", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(TabletActivity.this, "Sync unsuccessful", Toast.LENGTH_SHORT).show();
                }
            }
        }

    };

    /**
     * Mode last applied by setPanesWeight, or narrowed by onDialogDismiss. It is 0 until the first
     * setPanesWeight call, and 0 matches none of the hidden-pane checks in the show* methods.
     */
    private int currentMode;

    /**
     * The start screen is built first, and only then does setPanesWeight(resolveMode(...)) apply
     * the saved mode, overriding the weights showIntroduction sets for itself. The adapter, title
     * and arrow listeners follow, and the Drive download starts last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.InitTheme(this);

        setContentView(R.layout.tablet_activity);

        // The control panel is a layout fragment found by id rather than by tag. It must exist
        // before the show* calls, which use it without a null check.
        controlPanelFragment = (ControlPanelFragment) getSupportFragmentManager().findFragmentById(
                R.id.control_panel);

        // Read before any show* call, because showIntroduction saves its own mode, which would
        // otherwise replace this one.
        int selectedMode = SharedPreferencesUtil.getTabletViewMode(this);

        // Created once here and reused for the whole activity. setShowAsDialog(true) sets it apart
        // from the pane fragment that the show* methods create.
        commentDialogFragment = new CommentFragment();
        commentDialogFragment.setShowAsDialog(true);

        // Only transactions with addToBackStack and back pops fire this listener. The show* calls
        // below pass false, so onCreate sets currentScreen itself.
        getSupportFragmentManager().addOnBackStackChangedListener(new OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                // Any navigation disarms the exit prompt, so back at the root needs two presses
                // again.
                exitOnBack = false;
                // Back shows earlier fragments again, which the control panel and the lists'
                // callbacks must then act on.
                findFragments();
                // The chapter arrows show with the chapter and hide with the introduction, as the
                // show* methods set them.
                if (introFragment != null && introFragment.isVisible()) {
                    controlPanelFragment.setViewMode(MODE_LANDSCAPE_NO_RIGHT);
                    findViewById(R.id.prev_chapter).setVisibility(View.GONE);
                    findViewById(R.id.next_chapter).setVisibility(View.GONE);
                }
                else {
                    controlPanelFragment.setViewMode(MODE_LANDSCAPE_ALL);
                    findViewById(R.id.prev_chapter).setVisibility(View.VISIBLE);
                    findViewById(R.id.next_chapter).setVisibility(View.VISIBLE);
                    updateArrows();
                }
                // Only content_1 fragments decide the screen; if none is visible, currentScreen
                // keeps its previous value and is saved again.
                if (chapterListFragment != null && chapterListFragment.isVisible()) {
                    currentScreen = SCREEN_SURAHS;
                    controlPanelFragment.checkButton(R.id.control_surahs);
                }
                else if (indexFragment != null && indexFragment.isVisible()) {
                    currentScreen = SCREEN_INDEX;
                    controlPanelFragment.checkButton(R.id.control_az);
                }
                else if (bookmarkFragment != null && bookmarkFragment.isVisible()) {
                    currentScreen = SCREEN_BOOKMARK;
                    controlPanelFragment.checkButton(R.id.control_bookmarks);
                }
                else if (searchFragment != null && searchFragment.isVisible()) {
                    currentScreen = SCREEN_SEARCH;
                    controlPanelFragment.checkButton(R.id.control_search);
                }
                else if (introListFragment != null && introListFragment.isVisible()) {
                    // The introduction has no control button, so no button is checked for it.
                    currentScreen = SCREEN_INTRODUCTION;
                }
                SharedPreferencesUtil.saveLastTabletScreen(getApplicationContext(), currentScreen);
            }
        });

        // On a fresh start, the last saved screen is rebuilt with no back-stack entry, so the
        // first back press arms exit. currentMode is still 0 and currentScreen still null here, so
        // no show* call returns early.
        if (savedInstanceState == null) {

            String lastScreen = SharedPreferencesUtil.getLastTabletScreen(this);

            if (SCREEN_BOOKMARK.equals(lastScreen)) {
                showBookmark(false);
                currentScreen = SCREEN_BOOKMARK;
                controlPanelFragment.checkButton(R.id.control_bookmarks, MODE_LANDSCAPE_NO_LEFT);
            }
            else if (SCREEN_INDEX.equals(lastScreen)) {
                showIndex(false);
                currentScreen = SCREEN_INDEX;
                controlPanelFragment.checkButton(R.id.control_az, MODE_LANDSCAPE_NO_RIGHT);
            }
            else if (SCREEN_INTRODUCTION.equals(lastScreen)) {
                showIntroduction(false);
                currentScreen = SCREEN_INTRODUCTION;
            }
            else if (SCREEN_SEARCH.equals(lastScreen)) {
                showSearch(false);
                currentScreen = SCREEN_SEARCH;
                controlPanelFragment.checkButton(R.id.control_search, MODE_LANDSCAPE_MIDDLE);
            }
            else {
                // A missing or unknown key falls through to the surah screen.
                showSurah(false, false);
                currentScreen = SCREEN_SURAHS;
                controlPanelFragment.checkButton(R.id.control_surahs, MODE_LANDSCAPE_ALL);
            }
        }
        else {
            // The fragment manager has re-created the fragments.
            findFragments();
            // Re-created on the introduction, the screen is as showIntroduction leaves it.
            if (introFragment != null && introFragment.isAdded()) {
                currentScreen = SCREEN_INTRODUCTION;
                findViewById(R.id.prev_chapter).setVisibility(View.GONE);
                findViewById(R.id.next_chapter).setVisibility(View.GONE);
                controlPanelFragment.uncheckAll();
            }
        }

        // For example, a mode saved as MODE_LANDSCAPE_ALL (1) becomes
        // MODE_PORTRAIT_NO_RIGHT_DIALOG (8) in portrait. That gives weights 0.33/0.67/0 and opens
        // the comment dialog when the pane fragment already holds a comment.
        setPanesWeight(resolveMode(selectedMode));

        // Create adapter
        String[] projection = new String[] {
                "_id", "name", "translation"
        };
        // The projection doubles as the adapter's from-columns. The binder set in
        // changeChapterDialog writes both row views itself.
        Cursor fastChapterChangeCursor = getContentResolver().query(QuranProvider.CHAPTERS_URI,
                projection, null, null, null);
        int[] viewIds = new int[] {
                R.id.item_number, R.id.item_name
        };

        fastChapterChangeAdapter = new SimpleCursorAdapter(this,
                R.layout.fast_chapter_change_listitem,
                fastChapterChangeCursor, projection, viewIds);

        TextView chapterTitle = (TextView)findViewById(R.id.activity_title);
        chapterTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list marks the open chapter, so it needs a chapter fragment.
                if (chapterFragment != null) {
                    changeChapterDialog(v);
                }
            }
        });

        ImageView prevButton = (ImageView)findViewById(R.id.prev_chapter);
        ImageView nextButton = (ImageView)findViewById(R.id.next_chapter);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Sets the starting arrow state from the fragment's chapter id. Only one arrow changes
        // here; updateArrows, which runs on each title update, later sets both.
        if(chapterFragment != null){
            // An id of 0 is treated like 1 and disables the previous arrow.
            if(chapterFragment.getChapterId() == 1 || chapterFragment.getChapterId() == 0){
                prevButton.setImageResource(R.drawable.arrow_prev_chapter_disabled);
                prevButton.setClickable(false);
            } else if (chapterFragment.getChapterId() == 114) {
                nextButton.setImageResource(R.drawable.arrow_next_chapter_disabled);
                nextButton.setClickable(false);
            }
        }

        // The helper reports back through onDriveFileListener. initialDownload runs on every
        // creation, including a re-creation after rotation.
        driveHelper = new GoogleDriveHelper(this, onDriveFileListener);
        driveHelper.initialDownload();
    }

    /**
     * These tags must match the ones used in the replace calls of the show* methods. Added
     * fragments are found first, so after a re-creation or a back press the fields name the
     * fragments shown.
     */
    private void findFragments() {
        FragmentManager fm = getSupportFragmentManager();
        chapterListFragment = (ChapterListFragment) fm.findFragmentByTag("chapterListFragment");
        chapterFragment = (ChapterFragment) fm.findFragmentByTag("chapterFragment");
        commentFragment = (CommentFragment) fm.findFragmentByTag("commentFragment");
        introListFragment = (IntroListFragment) fm.findFragmentByTag("introListFragment");
        introFragment = (IntroWebViewFragment) fm.findFragmentByTag("introFragment");
        indexFragment = (IndexFragment) fm.findFragmentByTag("indexFragment");
        bookmarkFragment = (BookmarkFragment) fm.findFragmentByTag("bookmarkFragment");
        searchFragment = (SearchFragment) fm.findFragmentByTag("searchFragment");
    }

    /**
     * Every activity result is forwarded to the Drive helper, whatever its request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        driveHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * destroyed is set before the cursor closes, so Drive callbacks that are still queued stop
     * acting. The closed cursor is the one queried in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        fastChapterChangeAdapter.getCursor().close();
    }

    /**
     * Handles the two chapter arrows: previous asks for id - 1 and next for id + 1, so chapter 5
     * goes to 4 or 6. Staying within range relies on updateArrows making the end arrow
     * unclickable.
     */
    @Override
    public void onClick(View v) {
        if (chapterFragment != null) {
            switch (v.getId()) {
                case R.id.prev_chapter:
                    onChapterSelected(chapterFragment.getChapterId() - 1);
                    break;
                case R.id.next_chapter:
                    onChapterSelected(chapterFragment.getChapterId() + 1);
                    break;
            }
        }
    }

    /**
     * Builds the chapter picker popup each time the title is tapped. The shared adapter gets a
     * fresh binder that marks the open chapter. Picking a row changes the chapter in place on
     * tablets, or otherwise opens the chapter URI with a view intent, and then closes the popup.
     */
    private void changeChapterDialog(View view) {
        View changeChapterDialogView = LayoutInflater.from(this).inflate(
                R.layout.fast_chapter_change_dialog, null);
        ListView chaptersList = (ListView)changeChapterDialogView.findViewById(
                R.id.chapter_list_in_dialog);
        Button btnClose = (Button)changeChapterDialogView.findViewById(R.id.fast_change_close);

        fastChapterChangeAdapter.setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor,
                    int columnIndex) {
                TextView tv = (TextView) view;
                int viewId = view.getId();
                // Rows are recycled, so every bind sets the row background: tinted for the open
                // chapter and fully transparent for the rest. Without this, a stale highlight
                // would stay on reused rows.
                if (Integer.parseInt(cursor.getString(
                        cursor.getColumnIndex("_id")))
                            == chapterFragment.getChapterId())
                {
                    if (tv.getParent() != null) {
                        ((ViewGroup)tv.getParent()).setBackgroundColor(
                                Color.parseColor("#80adadad"));
                    }
                } else {
                    if (tv.getParent() != null) {
                        ((ViewGroup)tv.getParent()).setBackgroundColor(
                                Color.parseColor("#00adadad"));
                    }
                }

                // The number view shows the id with a dot, so 2 becomes "2.". The name view shows
                // the upper-cased name followed by the translation in parentheses. Returning true
                // tells the adapter the view is already bound.
                if (viewId == R.id.item_number) {
                    tv.setText(cursor.getString(
                            cursor.getColumnIndex("_id")) + ".");
                } else if (viewId == R.id.item_name) {
                    tv.setText(cursor.getString(
                            cursor.getColumnIndex("name")).toUpperCase() + " ("
                            + cursor.getString(
                                    cursor.getColumnIndex("translation")) + ")");
                }
                return true;
            }
        });
        chaptersList.setAdapter(fastChapterChangeAdapter);
        // Focusable popup that spans the width, is as tall as its content, and is centred
        // vertically.
        final PopupWindow pw = new PopupWindow(changeChapterDialogView,
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                true);
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.showAtLocation(changeChapterDialogView, Gravity.CENTER_VERTICAL, 0, 0);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Scrolls the row at position getChapterId() to half the display height from the top. For
        // example, chapter 10 on a 1600-pixel-tall display puts row 10 at 800 pixels.
        chaptersList.setSelectionFromTop(chapterFragment.getChapterId(), size.y/2);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        // SimpleCursorAdapter reports each row's _id column as the item id, so id is a chapter id.
        chaptersList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getResources().getBoolean(R.bool.is_tablet)) {
                    onChapterSelected((int) id);
                }
                else {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, id)));
                }
                pw.dismiss();
            }
        });
    }

    /**
     * Dismisses transient UI when pausing: any dialog found under the tag custom_dialog in the
     * platform fragment manager (the one the recitor, download and font dialogs use), and the
     * overflow popup.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (getFragmentManager().findFragmentByTag("custom_dialog") != null) {
            ((DialogFragment)getFragmentManager().findFragmentByTag("custom_dialog")).dismiss();
        }
        if (overflowWindow != null) {
            overflowWindow.dismiss();
        }
    }

    /**
     * Maps a saved mode to its twin for the current orientation; for example,
     * MODE_PORTRAIT_MIDDLE_DIALOG (7) becomes MODE_LANDSCAPE_NO_LEFT (3) in landscape. A mode that
     * already fits the orientation, or an unknown value, is returned unchanged. Besides returning
     * a mode, it opens the comment dialog when the result is a *_DIALOG mode and the pane fragment
     * holds a non-empty comment.
     */
    private int resolveMode(int selectedMode) {
        int finalMode = selectedMode;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (selectedMode == MODE_PORTRAIT_MIDDLE) {
                finalMode = MODE_LANDSCAPE_MIDDLE;
            }
            else if (selectedMode == MODE_PORTRAIT_NO_RIGHT) {
                finalMode = MODE_LANDSCAPE_NO_RIGHT;
            }
            else if (selectedMode == MODE_PORTRAIT_MIDDLE_DIALOG) {
                finalMode = MODE_LANDSCAPE_NO_LEFT;
            }
            else if (selectedMode == MODE_PORTRAIT_NO_RIGHT_DIALOG) {
                finalMode = MODE_LANDSCAPE_ALL;
            }
        }
        else {
            if (selectedMode == MODE_LANDSCAPE_ALL) {
                finalMode = MODE_PORTRAIT_NO_RIGHT_DIALOG;
            }
            else if (selectedMode == MODE_LANDSCAPE_NO_LEFT) {
                finalMode = MODE_PORTRAIT_MIDDLE_DIALOG;
            }
            else if (selectedMode == MODE_LANDSCAPE_MIDDLE) {
                finalMode = MODE_PORTRAIT_MIDDLE;
            }
            else if (selectedMode == MODE_LANDSCAPE_NO_RIGHT) {
                finalMode = MODE_PORTRAIT_NO_RIGHT;
            }
        }

        if (finalMode == MODE_PORTRAIT_MIDDLE_DIALOG || finalMode == MODE_PORTRAIT_NO_RIGHT_DIALOG) {
            if (commentFragment != null && !TextUtils.isEmpty(commentFragment.getComment())) {
                commentDialogFragment.show(getSupportFragmentManager(), null);
            }
        }

        return finalMode;
    }

    /**
     * Applies a mode: it saves the mode, sets the three containers' weights and syncs the control
     * panel buttons. Each known mode's weights add up to 1: LANDSCAPE_ALL 0.25/0.4/0.35, NO_RIGHT
     * 0.25/0.75/0, NO_LEFT 0/0.67/0.33, MIDDLE and both portrait MIDDLE modes 0/1/0, and both
     * portrait NO_RIGHT modes 0.33/0.67/0. Portrait never gives content_3 weight. An unknown mode
     * leaves the first two weights as they were and zeroes the third.
     */
    private void setPanesWeight(int mode) {
        currentMode = mode;
        SharedPreferencesUtil.saveTabletViewMode(this, mode);
        FrameLayout content1 = (FrameLayout) findViewById(R.id.content_1);
        FrameLayout content2 = (FrameLayout) findViewById(R.id.content_2);
        FrameLayout content3 = (FrameLayout) findViewById(R.id.content_3);
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) content1.getLayoutParams();
        if (mode == MODE_LANDSCAPE_ALL || mode == MODE_LANDSCAPE_NO_RIGHT) {
            params1.weight = 0.25f;
        }
        else if (mode == MODE_LANDSCAPE_NO_LEFT || mode == MODE_LANDSCAPE_MIDDLE
                || mode == MODE_PORTRAIT_MIDDLE || mode == MODE_PORTRAIT_MIDDLE_DIALOG) {
            // Hiding the list pane unchecks every control button. NO_LEFT checks the commentary
            // button again below, so this step must run first.
            params1.weight = 0;
            if (controlPanelFragment != null) {
                controlPanelFragment.uncheckAll();
            }
        }
        else if (mode == MODE_PORTRAIT_NO_RIGHT || mode == MODE_PORTRAIT_NO_RIGHT_DIALOG){
            params1.weight = 0.33333334f;
        }
        content1.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) content2.getLayoutParams();
        if (mode == MODE_LANDSCAPE_ALL) {
            params2.weight = 0.4f;
        }
        else if (mode == MODE_LANDSCAPE_NO_RIGHT) {
            params2.weight = 0.75f;
        }
        else if (mode == MODE_LANDSCAPE_NO_LEFT || mode == MODE_PORTRAIT_NO_RIGHT
                || mode == MODE_PORTRAIT_NO_RIGHT_DIALOG) {
            params2.weight = 0.6666667f;
        }
        else if (mode == MODE_LANDSCAPE_MIDDLE || mode == MODE_PORTRAIT_MIDDLE
                || mode == MODE_PORTRAIT_MIDDLE_DIALOG) {
            params2.weight = 1;
        }
        content2.setLayoutParams(params2);

        LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) content3.getLayoutParams();
        // Only the two modes with a visible commentary pane check its button; every other mode
        // unchecks it.
        if (mode == MODE_LANDSCAPE_ALL) {
            params3.weight = 0.35f;
            if(controlPanelFragment != null) {
                controlPanelFragment.checkButton(R.id.control_commentary);
            }
        }
        else if (mode == MODE_LANDSCAPE_NO_LEFT){
            params3.weight = 0.33333334f;
            if(controlPanelFragment != null) {
                controlPanelFragment.checkButton(R.id.control_commentary);
            }
        }
        else {
            params3.weight = 0;
            if(controlPanelFragment != null) {
                controlPanelFragment.uncheckButton(R.id.control_commentary);
            }
        }
        content3.setLayoutParams(params3);

        // The control panel is told the final mode only after all three weights are set.
        if(controlPanelFragment != null) {
            controlPanelFragment.setPanesWeight(currentMode);
        }
    }

    /**
     * Shows or hides the list pane while keeping the commentary state. In landscape it flips ALL
     * with NO_LEFT and NO_RIGHT with MIDDLE; in portrait it flips MIDDLE with NO_RIGHT and
     * MIDDLE_DIALOG with NO_RIGHT_DIALOG. A mode from the other orientation is re-applied
     * unchanged.
     */
    private void toggleFirstContainer() {
        int finalMode = currentMode;
        // landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (currentMode == MODE_LANDSCAPE_ALL) {
                finalMode = MODE_LANDSCAPE_NO_LEFT;
            }
            else if (currentMode == MODE_LANDSCAPE_NO_LEFT) {
                finalMode = MODE_LANDSCAPE_ALL;
            }
            else if (currentMode == MODE_LANDSCAPE_MIDDLE) {
                finalMode = MODE_LANDSCAPE_NO_RIGHT;
            }
            else if (currentMode == MODE_LANDSCAPE_NO_RIGHT) {
                finalMode = MODE_LANDSCAPE_MIDDLE;
            }
        }
        else {
            if (currentMode == MODE_PORTRAIT_MIDDLE) {
                finalMode = MODE_PORTRAIT_NO_RIGHT;
            }
            else if (currentMode == MODE_PORTRAIT_MIDDLE_DIALOG) {
                finalMode = MODE_PORTRAIT_NO_RIGHT_DIALOG;
            }
            else if (currentMode == MODE_PORTRAIT_NO_RIGHT) {
                finalMode = MODE_PORTRAIT_MIDDLE;
            }
            else if (currentMode == MODE_PORTRAIT_NO_RIGHT_DIALOG) {
                finalMode = MODE_PORTRAIT_MIDDLE_DIALOG;
            }
        }
        setPanesWeight(finalMode);
    }

    /**
     * Shows or hides commentary while keeping the list pane state. In landscape it flips ALL with
     * NO_RIGHT and NO_LEFT with MIDDLE. In portrait it flips a mode with its *_DIALOG twin, which
     * has the same weights, so the visible change there is the dialog.
     */
    private void toggleCommentary() {
        int finalMode = currentMode;
        // landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (currentMode == MODE_LANDSCAPE_ALL) {
                finalMode = MODE_LANDSCAPE_NO_RIGHT;
            }
            else if (currentMode == MODE_LANDSCAPE_NO_LEFT) {
                finalMode = MODE_LANDSCAPE_MIDDLE;
            }
            else if (currentMode == MODE_LANDSCAPE_MIDDLE) {
                finalMode = MODE_LANDSCAPE_NO_LEFT;
            }
            else if (currentMode == MODE_LANDSCAPE_NO_RIGHT) {
                finalMode = MODE_LANDSCAPE_ALL;
            }
        }
        else {
            // portrait
            if (currentMode == MODE_PORTRAIT_MIDDLE) {
                finalMode = MODE_PORTRAIT_MIDDLE_DIALOG;
            }
            else if (currentMode == MODE_PORTRAIT_MIDDLE_DIALOG) {
                finalMode = MODE_PORTRAIT_MIDDLE;
            }
            else if (currentMode == MODE_PORTRAIT_NO_RIGHT) {
                finalMode = MODE_PORTRAIT_NO_RIGHT_DIALOG;
            }
            else if (currentMode == MODE_PORTRAIT_NO_RIGHT_DIALOG) {
                finalMode = MODE_PORTRAIT_NO_RIGHT;
            }

            // In portrait, the dialog is shown whenever it is not already visible, whichever way
            // the mode flipped.
            if (!commentDialogFragment.isVisible()) {
                commentDialogFragment.show(getSupportFragmentManager(), null);
            }
        }
        setPanesWeight(finalMode);
    }

    /**
     * Used as a launcher rather than a menu builder. The overflow handler tags the button with the
     * chosen item's id, and that tag, when present, takes precedence over the view's own id. The
     * recitor, download and font ids open dialogs, the theme id opens ThemePicker, and any other
     * id adds nothing to the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        getMenuInflater();
        int viewId = 0;
        if (v.getTag() != null) {
            viewId = (Integer) v.getTag();
        }
        else {
            viewId = v.getId();
        }
        if (viewId == R.id.choose_recitor) {
            ChooseRecitorDialog.newInstance().show(getFragmentManager(), getString(R.string.custom_dialog));
        }
        else if (viewId == R.id.choose_theme) {
            Intent i = new Intent(this, ThemePicker.class);
            startActivity(i);
        }
        else if (viewId == R.id.downoad_recitation) {
            DownloadRecitorDialog.newInstance().show(getFragmentManager(), getString(R.string.custom_dialog));
        }
        else if (viewId == R.id.font_size) {
            ChooseFontDialog.newInstance().show(getFragmentManager(), getString(R.string.custom_dialog));
        }
    }

    /**
     * A reciter item stores the index of its id in Utils.reciters under "reciter", so the third id
     * in the array stores 2. An id missing from the array saves nothing, yet the item still counts
     * as handled. All other items go to Utils.OptionsItemSelected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.English_64kbps:
        case R.id.Abdul_Basit_Murattal_64kbps:
        case R.id.Abdul_Basit_Mujawwad_64kbps:
        case R.id.Minshawi_48kbps:
        case R.id.Ghamadi_40kbps:
        case R.id.Hani_Rifai_64kbps:
        case R.id.Maher_AlMuaiqly_64kbps:
        case R.id.Muhammad_Ayyoub_128kbps:
            Editor editor = SharedPreferencesUtil.getSharedPreferences(this).edit();
            int itemId = item.getItemId();
            for (int i = 0; i < Utils.reciters.length; i++) {
                if (itemId == Utils.reciters[i]) {
                    editor.putInt("reciter", i);
                    editor.commit();
                    break;
                }
            }
            return true;
        }
        Utils.OptionsItemSelected(this, item);
        return true;
    }

    /**
     * Stops the visible chapter's playback first. Then it pops the back stack, or at the bottom of
     * the stack needs two presses to exit: the first shows a toast and arms exitOnBack.
     */
    @Override
    public void onBackPressed() {
        if (chapterFragment != null && chapterFragment.isVisible()) {
            chapterFragment.stop();
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (exitOnBack) {
                super.onBackPressed();
            }
            else {
                exitOnBack = true;
                Toast.makeText(this, "Press back button once more to exit", Toast.LENGTH_LONG).show();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Puts the surah list in content_1, a chapter in content_2 and the commentary pane in
     * content_3. If the list pane is hidden (the four modes whose first weight is 0), the pane is
     * opened and the screen rebuilt even when it is already the surahs. Otherwise, an already
     * shown surah screen returns at once. showOnlyVerses keeps content_1 and content_3 and adds no
     * back-stack entry.
     */
    private void showSurah(boolean addToBackStack, boolean showOnlyVerses) {
        findViewById(R.id.prev_chapter).setVisibility(View.VISIBLE);
        findViewById(R.id.next_chapter).setVisibility(View.VISIBLE);
        if (currentMode == MODE_LANDSCAPE_MIDDLE
                || currentMode == MODE_LANDSCAPE_NO_LEFT
                || currentMode == MODE_PORTRAIT_MIDDLE
                || currentMode == MODE_PORTRAIT_MIDDLE_DIALOG) {
            toggleFirstContainer();
        }
        else if (SCREEN_SURAHS.equals(currentScreen)) {
            return;
        }
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (!showOnlyVerses) {
            chapterListFragment = new ChapterListFragment();
            t.replace(R.id.content_1, chapterListFragment, "chapterListFragment");
            // The commentary pane is added only while no pane fragment is held, so screens
            // switched later keep the existing one and its comment.
            if (commentFragment == null) {
                commentFragment = new CommentFragment();
                commentFragment.setShowAsDialog(false);
                t.replace(R.id.content_3, commentFragment, "commentFragment");
            }
        }
        // A chapter fragment is created only when none is visible, so a shown chapter keeps its
        // place. A new one starts at chapter 1 through the chapters URI.
        if (chapterFragment == null || !chapterFragment.isVisible()) {
            // Surah fragment
            chapterFragment = new ChapterFragment();
            Bundle args = new Bundle();
            Uri contentUri = ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, 1);
            args.putParcelable("contentUri", contentUri);
            chapterFragment.setArguments(args);
            t.replace(R.id.content_2, chapterFragment, "chapterFragment");
        }
        controlPanelFragment.setViewMode(MODE_LANDSCAPE_ALL);
        // A back-stack entry fires the listener, which then sets currentScreen and the checked
        // control button.
        if (addToBackStack && !showOnlyVerses) {
            t.addToBackStack(null);
        }
        t.commit();
    }

    /**
     * Follows the same steps as showSurah, with the index in content_1. The early return compares
     * currentScreen with SCREEN_INDEX.
     */
    private void showIndex(boolean addToBackStack) {
        findViewById(R.id.prev_chapter).setVisibility(View.VISIBLE);
        findViewById(R.id.next_chapter).setVisibility(View.VISIBLE);
        if (currentMode == MODE_LANDSCAPE_MIDDLE
                || currentMode == MODE_LANDSCAPE_NO_LEFT
                || currentMode == MODE_PORTRAIT_MIDDLE
                || currentMode == MODE_PORTRAIT_MIDDLE_DIALOG) {
            toggleFirstContainer();
        }
        else if (SCREEN_INDEX.equals(currentScreen)) {
            return;
        }
        // Every call that gets this far makes a new index fragment, so the index starts fresh.
        indexFragment = new IndexFragment();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction().replace(
                R.id.content_1, indexFragment, "indexFragment");
        if (chapterFragment == null || !chapterFragment.isVisible()) {
            // Surah fragment
            chapterFragment = new ChapterFragment();
            Bundle args = new Bundle();
            Uri contentUri = ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, 1);
            args.putParcelable("contentUri", contentUri);
            chapterFragment.setArguments(args);
            t.replace(R.id.content_2, chapterFragment, "chapterFragment");
        }
        if (commentFragment == null) {
            commentFragment = new CommentFragment();
            commentFragment.setShowAsDialog(false);
            t.replace(R.id.content_3, commentFragment, "commentFragment");
        }
        controlPanelFragment.setViewMode(MODE_LANDSCAPE_ALL);
        if (addToBackStack) {
            t.addToBackStack(null);
        }
        t.commit();
    }

    /**
     * Like showIndex, with the bookmark list in content_1. Unlike the other show* methods, it
     * leaves the control panel's view mode as it is.
     */
    private void showBookmark(boolean addToBackStack) {
        findViewById(R.id.prev_chapter).setVisibility(View.VISIBLE);
        findViewById(R.id.next_chapter).setVisibility(View.VISIBLE);
        if (currentMode == MODE_LANDSCAPE_MIDDLE
                || currentMode == MODE_LANDSCAPE_NO_LEFT
                || currentMode == MODE_PORTRAIT_MIDDLE
                || currentMode == MODE_PORTRAIT_MIDDLE_DIALOG) {
            toggleFirstContainer();
        }
        else if (SCREEN_BOOKMARK.equals(currentScreen)) {
            return;
        }
        bookmarkFragment = new BookmarkFragment();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction().replace(
                R.id.content_1, bookmarkFragment, "bookmarkFragment");
        if (chapterFragment == null || !chapterFragment.isVisible()) {
            // Surah fragment
            chapterFragment = new ChapterFragment();
            Bundle args = new Bundle();
            Uri contentUri = ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, 1);
            args.putParcelable("contentUri", contentUri);
            chapterFragment.setArguments(args);
            t.replace(R.id.content_2, chapterFragment, "chapterFragment");
        }
        if (commentFragment == null) {
            commentFragment = new CommentFragment();
            commentFragment.setShowAsDialog(false);
            t.replace(R.id.content_3, commentFragment, "commentFragment");
        }
        if (addToBackStack) {
            t.addToBackStack(null);
        }
        t.commit();
    }

    /**
     * Like showIndex, with the search fragment in content_1.
     */
    private void showSearch(boolean addToBackStack) {
        findViewById(R.id.prev_chapter).setVisibility(View.VISIBLE);
        findViewById(R.id.next_chapter).setVisibility(View.VISIBLE);
        if (currentMode == MODE_LANDSCAPE_MIDDLE
                || currentMode == MODE_LANDSCAPE_NO_LEFT
                || currentMode == MODE_PORTRAIT_MIDDLE
                || currentMode == MODE_PORTRAIT_MIDDLE_DIALOG) {
            toggleFirstContainer();
        }
        else if (SCREEN_SEARCH.equals(currentScreen)) {
            return;
        }
        searchFragment = new SearchFragment();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction().replace(
                R.id.content_1, searchFragment, "searchFragment");
        if (chapterFragment == null || !chapterFragment.isVisible()) {
            // Surah fragment
            chapterFragment = new ChapterFragment();
            Bundle args = new Bundle();
            Uri contentUri = ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, 1);
            args.putParcelable("contentUri", contentUri);
            chapterFragment.setArguments(args);
            t.replace(R.id.content_2, chapterFragment, "chapterFragment");
        }
        if (commentFragment == null) {
            commentFragment = new CommentFragment();
            commentFragment.setShowAsDialog(false);
            t.replace(R.id.content_3, commentFragment, "commentFragment");
        }
        controlPanelFragment.setViewMode(MODE_LANDSCAPE_ALL);
        if (addToBackStack) {
            t.addToBackStack(null);
        }
        t.commit();
    }

    /**
     * Hides the arrows, unchecks the control buttons and stops playback before the early return,
     * so pressing introduction again still does all three. It replaces only content_1 and
     * content_2; content_3 keeps its fragment but gets weight 0.
     */
    private void showIntroduction(boolean addToBackStack) {
        findViewById(R.id.prev_chapter).setVisibility(View.GONE);
        findViewById(R.id.next_chapter).setVisibility(View.GONE);
        if(controlPanelFragment != null) {
            controlPanelFragment.uncheckAll();
        }
        if (MusicService.isPlaying() && chapterFragment != null) {
            chapterFragment.stop();
        }
        if (SCREEN_INTRODUCTION.equals(currentScreen)) {
            return;
        }
        // Both introduction fragments are new, and the text pane opens item 1 of the introduction
        // URI.
        introListFragment = new IntroListFragment();
        introFragment = new IntroWebViewFragment();
        Bundle args = new Bundle();
        Uri contentUri = ContentUris.withAppendedId(QuranProvider.INTRO_URI, 1);
        args.putParcelable("contentUri", contentUri);
        introFragment.setArguments(args);

        // In landscape this is NO_RIGHT (0.25/0.75/0); in portrait resolveMode turns it into
        // PORTRAIT_NO_RIGHT (0.33/0.67/0).
        setPanesWeight(resolveMode(MODE_LANDSCAPE_NO_RIGHT));
        controlPanelFragment.setViewMode(MODE_LANDSCAPE_NO_RIGHT);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_1, introListFragment, "introListFragment")
                .replace(R.id.content_2, introFragment, "introFragment");
        if (addToBackStack) {
            t.addToBackStack(null);
        }
        t.commit();
    }

    public void updateTitle(CharSequence title) {
        final TextView activityTitle = (TextView) findViewById(R.id.activity_title);
        activityTitle.setText(title);
        // The chapter fragment sets its title on every chapter change, also on those made by a
        // verse link, a search result, a bookmark, the verse arrows or playback, so the chapter
        // arrows follow it here.
        updateArrows();
    }

    @Override
    public void onShowSurahPressed(View v) {
        showSurah(true, false);
    }

    @Override
    public void onShowIndexPressed(View v) {
        showIndex(true);
    }

    @Override
    public void onShowSearchPressed(View v) {
        showSearch(true);
    }

    @Override
    public void onShowBookmarksPressed(View v) {
        showBookmark(true);
    }

    /**
     * Besides its listener interface, this is called by the arrow clicks and by the tablet branch
     * of the picker popup. With no chapter fragment, the request is dropped.
     */
    @Override
    public void onChapterSelected(int id) {
        if (chapterFragment != null) {
            chapterFragment.setChapter(id);
        }
        updateArrows();
    }

    /**
     * The arrows follow the id the fragment reports, not a requested one. Every branch resets both
     * arrows, since either may still be disabled from an earlier chapter.
     */
    private void updateArrows() {
        if (chapterFragment != null) {
            // For example, moving from chapter 114 to 1 disables previous and re-enables next in
            // one pass. Any other id, including 0, enables both arrows.
            if (chapterFragment.getChapterId() == 1) {
                ((ImageView)findViewById(R.id.prev_chapter))
                        .setImageResource(R.drawable.arrow_prev_chapter_disabled);
                findViewById(R.id.prev_chapter).setClickable(false);
                ((ImageView)findViewById(R.id.next_chapter))
                        .setImageResource(R.drawable.arrow_next_chapter);
                findViewById(R.id.next_chapter).setClickable(true);
            } else
            if (chapterFragment.getChapterId() == 114) {
                ((ImageView)findViewById(R.id.next_chapter))
                        .setImageResource(R.drawable.arrow_next_chapter_disabled);
                findViewById(R.id.next_chapter).setClickable(false);
                ((ImageView)findViewById(R.id.prev_chapter))
                        .setImageResource(R.drawable.arrow_prev_chapter);
                findViewById(R.id.prev_chapter).setClickable(true);
            } else {
                ((ImageView)findViewById(R.id.prev_chapter))
                        .setImageResource(R.drawable.arrow_prev_chapter);
                ((ImageView)findViewById(R.id.next_chapter))
                        .setImageResource(R.drawable.arrow_next_chapter);
                findViewById(R.id.next_chapter).setClickable(true);
                findViewById(R.id.prev_chapter).setClickable(true);
            }
        }
    }

    @Override
    public void onCloseChapterListPressed() {
        toggleFirstContainer();
    }

    /**
     * Both the pane fragment and the dialog fragment get the comment, so switching between pane
     * and dialog modes shows the same text.
     */
    @Override
    public void onCommentarySelected(String name) {
        commentFragment.setComment(name);
        commentDialogFragment.setComment(name);
        controlPanelFragment.setViewMode(MODE_LANDSCAPE_ALL);
    }

    /**
     * Only ALL and NO_LEFT give the commentary pane weight, so any other mode is toggled. In
     * portrait, that toggle also shows the dialog.
     */
    @Override
    public void onShowCommentary(String name) {
        onCommentarySelected(name);
        if (currentMode != MODE_LANDSCAPE_ALL && currentMode != MODE_LANDSCAPE_NO_LEFT) {
            toggleCommentary();
        }
    }

    @Override
    public void onUpdateControl(boolean isPlaying) {
        controlPanelFragment.updateMediaButtons(isPlaying);
    }

    /**
     * Refreshes the bookmark list only while it is attached. The Drive listener also calls this
     * after copying bookmarks.
     */
    @Override
    public void onVerseBookmarked() {
        if (bookmarkFragment != null && bookmarkFragment.isAdded()) {
            bookmarkFragment.notifyDataSetChanged();
        }
    }

    @Override
    public void onCloseCommentary() {
        toggleCommentary();
    }

    /**
     * Drops the *_DIALOG part of a portrait mode and saves the result, so 7 becomes 6 and 8
     * becomes 5. No relayout follows, because each pair has the same weights.
     */
    @Override
    public void onDialogDismiss() {
        if (currentMode == MODE_PORTRAIT_MIDDLE_DIALOG) {
            currentMode = MODE_PORTRAIT_MIDDLE;
        }
        else if (currentMode == MODE_PORTRAIT_NO_RIGHT_DIALOG) {
            currentMode = MODE_PORTRAIT_NO_RIGHT;
        }
        SharedPreferencesUtil.saveTabletViewMode(this, currentMode);
    }

    @Override
    public void onIntroSelected(int position) {
        introFragment.setIntro(position);
    }

    /**
     * When a chapter fragment is already added, showSurah runs with showOnlyVerses and keeps
     * content_1 as it is. setParameters then acts on the field, which showSurah has already
     * pointed at any new fragment before the commit runs.
     */
    @Override
    public void onVerseSelected(int surahId, int verseId) {
        showSurah(true, chapterFragment != null ? chapterFragment.isAdded() : false);
        if (chapterListFragment != null) {
            chapterListFragment.setChapter(surahId);
        }
        chapterFragment.setParameters(surahId, verseId);
    }

    @Override
    public void onShowSearchVerse(int chapter, int verse) {
        chapterFragment.setParameters(chapter, verse);
    }

    @Override
    public void onCloseSearchPressed() {
        toggleFirstContainer();
    }

    @Override
    public void onIndexClosePressed() {
        toggleFirstContainer();
    }

    /**
     * Only the control panel's view mode changes; the pane weights and currentMode stay as they
     * are.
     */
    @Override
    public void onBookmarkVerseSelected(int chapter, int verse) {
        chapterFragment.setParameters(chapter, verse);
        controlPanelFragment.setViewMode(MODE_LANDSCAPE_NO_LEFT);
    }

    @Override
    public void onCloseBookmarkPressed() {
        toggleFirstContainer();
    }

    @Override
    public void onAddToBookmarkPressed(View v) {
        v.setTag(R.id.choose_recitor);
        chapterFragment.addToBookmark(v);
    }

    @Override
    public void onNextPressed(View v) {
        chapterFragment.next();
    }

    @Override
    public void onPlayPausePressed(View v) {
        chapterFragment.playPause(v);
    }

    @Override
    public void onPreviousPressed(View v) {
        chapterFragment.previous(v);
    }

    /**
     * The same button does two things: while MusicService reports playback it picks a repeat
     * count, and otherwise it shares.
     */
    @Override
    public void onSharePressed(View v) {
        if (MusicService.isPlaying()) {
            chapterFragment.selectRepeatCount(v);
        }
        else {
            chapterFragment.share();
        }
    }

    /**
     * Only the control panel's view mode changes here, not the pane weights.
     */
    @Override
    public void onBookmarkOpenPressed(View v) {
        controlPanelFragment.setViewMode(MODE_LANDSCAPE_ALL);
    }

    @Override
    public void onBookmarkDeletePressed(View v) {
        bookmarkFragment.onDeleteClick();
    }

    @Override
    public void onBookmarkEditPressed(View v) {
        bookmarkFragment.onEditClick();
    }

    @Override
    public void onBookmarkSharePressed(View v) {
        bookmarkFragment.onShareClick();
    }

    @Override
    public void onShowCommentaryPressed(View v) {
        toggleCommentary();
    }

    /**
     * The popup height is the content view's measured height minus the control panel's, so 1200 -
     * 150 gives 1050 pixels. Both views must already have been measured.
     */
    @Override
    public void onShowOverflowPressed(final View v) {
        // get height from content
        int height = findViewById(R.id.content).getMeasuredHeight()
                - findViewById(R.id.control_panel).getMeasuredHeight();

        OnClickListener l = new OnClickListener() {

            @Override
            public void onClick(View item) {
                if (item.getId() == R.id.introduction) {
                    showIntroduction(true);
                }
                else if (item.getId() == R.id.close) {
                    MusicService.stop(TabletActivity.this);
                    stopService(new Intent(TabletActivity.this, MusicService.class));
                    finish();
                }
                else if (item.getId() == R.id.hide_show_arabic) {
                    if (chapterFragment != null) {
                        chapterFragment.toggleArabicMode();
                    }
                }
                else if (item.getId() == R.id.import_bookmarks) {
                    if (driveHelper != null) {
                        driveHelper.gplusLogin(true);
                    }
                }
                else {
                    // Any other item becomes a context menu. The overflow button is tagged with
                    // the item id for onCreateContextMenu to read, and registered only long enough
                    // to open the menu. It is then unregistered, so later long presses do not
                    // reach onCreateContextMenu.
                    v.setTag(item.getId());
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                }
                // Whatever the item, the popup closes afterwards.
                if (overflowWindow != null && overflowWindow.isShowing()) {
                    overflowWindow.dismiss();
                }
            }
        };

        // Each press makes a new window and stores it in the field, so onPause dismisses the
        // latest one.
        overflowWindow = Utils.createPopupWindow(this, l, height);

        // relative to the overflow button
        overflowWindow.showAsDropDown(v);
    }

    @Override
    public void onVisibleDialog(BaseDialog dialog) {
        // nothing
    }

    @Override
    public void onHiddenDialog(BaseDialog dialog) {
        dialog.dismiss();
    }

    /**
     * Sync signs in through the Drive helper, which was given onDriveFileListener in onCreate.
     */
    @Override
    public void onSyncPressed(View v) {
        if (driveHelper != null) {
            driveHelper.gplusLogin(false);
        }
    }

}
