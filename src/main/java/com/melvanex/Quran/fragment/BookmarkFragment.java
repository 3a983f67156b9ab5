/*
 * Shows the bookmarks held by the content provider in a single-choice list, sorted by verse id
 * with the highest first, and lets the user open, delete, edit, share or sync the checked
 * bookmark. One cursor, queried in onCreate, backs the adapter. Each delete or save goes through
 * the content resolver and then requeries that cursor so the list redraws. On tablets the action
 * panel is hidden, and verse selection and closing are reported to the hosting activity, which
 * must then implement BookmarkListener. Editing from a row's note icon or from the edit button
 * opens a bookmark dialog whose save button calls addBookmark. The dialogs are kept in fields so
 * onPause can dismiss them.
 */
package com.melvanex.Quran.fragment;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;
import com.melvanex.Quran.Utils;
import com.melvanex.Quran.backup.OnSyncClickListener;
import com.melvanex.Quran.dialog.BookmarkDialog;
import com.melvanex.Quran.util.SharedPreferencesUtil;

import java.util.HashSet;
import java.util.Set;

public class BookmarkFragment extends ListFragment implements View.OnClickListener {

    /**
     * Backs the list adapter. On tablets onListItemClick also reads it directly, and
     * notifyDataSetChanged requeries it.
     */
    private Cursor bookmarkCursor;
    private AlertDialog confirmDialog;
    /**
     * Theme id taken at creation; onResume passes it to Utils.DetectThemeChange.
     */
    private int currentTheme;
    private AlertDialog shareDialog;
    /**
     * Position of the row the user last checked, or -1 for none. onListItemClick uses it to turn a
     * second tap on the same row into an uncheck, and addBookmark clears it.
     */
    private int selectedPosition = -1;
    /**
     * Dialog most recently shown. The dialog button listeners read its two EditTexts on save, and
     * onPause dismisses it.
     */
    private BookmarkDialog bookmarkDialog;
    /**
     * May stay null, in which case the sync button does nothing.
     */
    private OnSyncClickListener onSyncClickListener;

    public void setOnSyncClickListener(OnSyncClickListener onSyncClickListener) {
        this.onSyncClickListener = onSyncClickListener;
    }

    /**
     * Callbacks the hosting activity must implement on tablets; onListItemClick and the close
     * button cast getActivity() to this type.
     */
    public interface BookmarkListener {
        public void onBookmarkVerseSelected(int chapter, int verse);

        public void onCloseBookmarkPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentTheme = Utils.InitTheme(getActivity());

        // Sorted by verseid descending.
        bookmarkCursor = getActivity().getContentResolver().query(QuranProvider.BOOKMARKS_URI, null, null, null,
            "bookmarks.verseid DESC");

        // SimpleCursorAdapter pairs views with columns by index, so only the first four columns
        // are paired with views. Because ItemViewBinder reads every value by column name, the
        // pairing only decides which views get bound.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.bookmarks_listitem,
            bookmarkCursor, new String[] { "_id", "chapter",
                "verse", "verseid", "text" }, new int[] {
                R.id.item_title, R.id.item_number, R.id.item_name, R.id.item_note });
        adapter.setViewBinder(new ItemViewBinder());
        setListAdapter(adapter);

        // Built once and reused. onDeleteClick shows it when no row is checked, and a yes removes
        // every bookmark before requerying.
        confirmDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.delete_bookmark_msg)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User confirmed: delete all bookmarks
                    getActivity().getContentResolver().delete(QuranProvider.BOOKMARKS_URI, null, null);

                    ((SimpleCursorAdapter) getListAdapter()).getCursor().requery();
                }
            }).setNegativeButton(R.string.no, null).create();
    }

    /**
     * Fills each row's views from the cursor's current row. It returns true for every view, so the
     * adapter's default binding never runs.
     */
    public class ItemViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, final Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.item_number) {
                TextView tv = (TextView) view;
                // For example, chapter 2 and verse 255 show as "2:255".
                tv.setText(cursor.getString(cursor.getColumnIndex("chapter")) + ":"
                    + cursor.getString(cursor.getColumnIndex("verse")));
            } else if (view.getId() == R.id.item_name) {
                TextView tv = (TextView) view;

                // The text column is run through Html.fromHtml, so markup in it is rendered rather
                // than shown literally.
                tv.setText(Html.fromHtml(
                    cursor.getString(cursor.getColumnIndex("text"))));
            } else if (view.getId() == R.id.item_title) {
                TextView tv = (TextView) view;

                String title = cursor.getString(cursor.getColumnIndex("title"));
                tv.setText(title);
                // An empty or null title hides the view so that untitled rows take no space.
                view.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            } else if (view.getId() == R.id.item_note) {
                ImageView imageView = (ImageView) view;

                // Copied into finals at bind time, because the click listener below runs later,
                // when the cursor points at some other row.
                final int chapter = cursor.getInt(cursor.getColumnIndex("chapter"));
                final int verse = cursor.getInt(cursor.getColumnIndex("verse"));
                final int verseid = cursor.getInt(cursor.getColumnIndex("verseid"));
                final String title = cursor.getString(cursor.getColumnIndex("title"));
                final String note = cursor.getString(cursor.getColumnIndex("note"));
                // The shared cursor moves while other rows are bound; remember this row
                final int rowPosition = cursor.getPosition();

                // Shows the edit icon when the bookmark has neither a title nor a note, otherwise
                // the note icon.
                imageView.setImageResource(TextUtils.isEmpty(title) && TextUtils.isEmpty(note) ?
                    R.drawable.ic_note_edit : R.drawable.ic_note);

                // List rows are recycled, so the listener is set again on every bind and always
                // refers to the row this view was last bound to.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String title = ((EditText) bookmarkDialog.findViewById(R.id.bookmark_title))
                                                .getText().toString();
                                        String note = ((EditText) bookmarkDialog.findViewById(R.id.bookmark_note))
                                                .getText().toString();
                                        // Passes this verse with the edited title and note to
                                        // addBookmark, which inserts the row through the provider
                                        // and requeries.
                                        addBookmark(verseid, chapter, verse, title, note);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        // Moves the shared cursor back to this row before sharing.
                                        // If that position no longer exists, moveToPosition
                                        // returns false and nothing is shared.
                                        if (cursor.moveToPosition(rowPosition)) {
                                            onDialogShareClick(cursor);
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        if (bookmarkDialog != null) {
                                            bookmarkDialog.dismiss();
                                        }
                                        break;
                                }
                            }
                        };

                        // The title comes from bookmark_title_pattern with chapter and verse. The
                        // dialog is stored in the field so the listener above can read its
                        // EditTexts.
                        bookmarkDialog = Utils.getBookmarkDialog(getActivity(), getString(
                                R.string.bookmark_title_pattern, chapter, verse), title, note, listener, false, true);
                        // Shown through the activity's framework fragment manager, not the support
                        // one.
                        bookmarkDialog.show(getActivity().getFragmentManager(), getString(
                                R.string.custom_dialog));
                    }
                });
            }
            return true;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks, container, false);
        // Tablets hide the media panel and wire only the close button. Phones wire the five action
        // buttons, all handled by onClick.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            view.findViewById(R.id.media_panel).setVisibility(View.GONE);

            view.findViewById(R.id.bookmarks_close).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bookmarks_close).setOnClickListener(this);
        } else {
            view.findViewById(R.id.bookmark_open).setOnClickListener(this);
            view.findViewById(R.id.bookmark_delete).setOnClickListener(this);
            view.findViewById(R.id.bookmark_edit).setOnClickListener(this);
            view.findViewById(R.id.bookmark_share).setOnClickListener(this);
            view.findViewById(R.id.bookmark_sync).setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Single choice lets getCheckedItemPosition name the one bookmark that the open, delete,
        // edit and share actions work on.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // confirmDialog is always set by onCreate. The other two fields stay null until their
        // dialog is first created, hence the checks.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        if (bookmarkDialog != null) {
            bookmarkDialog.dismiss();
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.DetectThemeChange(getActivity(), currentTheme);
        SharedPreferencesUtil.saveLastVisitedScreen(getActivity(), null);
    }

    /**
     * The ListView has already checked the tapped row when this runs. Example: with nothing
     * selected, tapping row 3 gives checked 3 and selected -1, so 3 is recorded. Tapping row 3
     * again gives checked 3 equal to selected 3, so the row is unchecked and selected is reset to
     * -1.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (l.getCheckedItemPosition() != selectedPosition) {
            selectedPosition = position;

            if (getResources().getBoolean(R.bool.is_tablet)) {
                // bookmarkCursor is the adapter's cursor, so the list position maps straight to a
                // cursor row.
                bookmarkCursor.moveToPosition(position);

                int chapter = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("chapter"));
                int verse = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("verse"));

                ((BookmarkListener) getActivity()).onBookmarkVerseSelected(chapter, verse);
            }
        } else {
            l.setItemChecked(position, false);
            selectedPosition = -1;
        }

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.bookmark_open) {
            onOpenClick();
        } else if (viewId == R.id.bookmark_delete) {
            onDeleteClick();
        } else if (viewId == R.id.bookmark_edit) {
            onEditClick();
        } else if (viewId == R.id.bookmark_share) {
            onShareClick();
        } else if (viewId == R.id.bookmark_sync) {
            if (onSyncClickListener != null) {
                onSyncClickListener.onSyncClick(v);
            }
        } else if (viewId == R.id.bookmarks_close) {
            ((BookmarkListener) getActivity()).onCloseBookmarkPressed();
        }

    }

    /**
     * Refreshes the list after outside changes; it does nothing until onCreate has set the cursor.
     */
    public void notifyDataSetChanged() {
        if (bookmarkCursor != null) {
            bookmarkCursor.requery();
        }
    }

    public void onOpenClick() {
        if (getListView().getCheckedItemPosition() != -1) {
            // The adapter's getItem returns its cursor moved to the given position.
            Cursor cursor = (Cursor) getListAdapter().getItem(getListView().getCheckedItemPosition());
            // Views the verse by appending verseid to VERSES_URI.
            startActivity(
                new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(QuranProvider.VERSES_URI,
                    cursor.getInt(cursor.getColumnIndex("verseid")))));
        }
    }

    /**
     * With a row checked, only that bookmark is deleted; with none checked, the delete-all
     * confirmation appears instead.
     */
    public void onDeleteClick() {
        if (getListView().getCheckedItemPosition() != -1) {
            Cursor cursor = (Cursor) getListAdapter().getItem(getListView().getCheckedItemPosition());
            // Every value is read before the delete and requery, which change the cursor's rows.
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int chapter = cursor.getInt(cursor.getColumnIndex("chapter"));
            int verse = cursor.getInt(cursor.getColumnIndex("verse"));
            Set<String> verseIds = new HashSet<String>();
            verseIds.add(String.valueOf(cursor.getInt(cursor.getColumnIndex("verseid"))));

            // The verse id goes into the deleted list in shared preferences before the row is
            // removed.
            SharedPreferencesUtil.saveDeletedList(getActivity(), verseIds, false);

            getActivity().getContentResolver().delete(
                ContentUris.withAppendedId(QuranProvider.BOOKMARKS_URI, id), null, null);
            ((SimpleCursorAdapter) getListAdapter()).getCursor().requery();

            // For example, the toast names the bookmark as "2:255".
            Toast.makeText(
                getActivity(),
                getResources().getString(R.string.deleted_bookmark,
                chapter + ":" + verse),
                Toast.LENGTH_SHORT).show();
        } else {
            confirmDialog.show();
        }

    }

    /**
     * Same dialog flow as the row's note icon, but for the checked row; nothing happens when no
     * row is checked.
     */
    public void onEditClick() {
        if (getListView().getCheckedItemPosition() != -1) {
            Cursor cursor = (Cursor) getListAdapter().getItem(getListView().getCheckedItemPosition());
            final int chapter = cursor.getInt(cursor.getColumnIndex("chapter"));
            final int verse = cursor.getInt(cursor.getColumnIndex("verse"));
            final int verseid = cursor.getInt(cursor.getColumnIndex("verseid"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String note = cursor.getString(cursor.getColumnIndex("note"));

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String title = ((EditText) bookmarkDialog.findViewById(R.id.bookmark_title))
                                    .getText().toString();
                            String note = ((EditText) bookmarkDialog.findViewById(R.id.bookmark_note))
                                    .getText().toString();
                            addBookmark(verseid, chapter, verse, title, note);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            // Unlike the row-icon dialog, this shares whatever row is checked in
                            // the list when the button is pressed.
                            onShareClick();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            if (bookmarkDialog != null) {
                                bookmarkDialog.dismiss();
                            }
                            break;
                    }
                }
            };

            bookmarkDialog = Utils.getBookmarkDialog(getActivity(), getString(
                    R.string.bookmark_title_pattern, chapter, verse), title, note, listener, false, true);
            bookmarkDialog.show(getActivity().getFragmentManager(), getString(
                    R.string.custom_dialog));
        }

    }

    /**
     * Builds a full bookmark row and inserts it through the provider. The checked row is cleared
     * first, because the requery can reorder rows and leave a stale position checked.
     */
    private void addBookmark(final int verseid, final int chapter, final int verse,
            final String title, final String note) {
        ContentValues row = new ContentValues();
        row.put("verseid", verseid);
        row.put("chapter", chapter);
        row.put("verse", verse);
        row.put("title", title);
        row.put("note", note);

        getListView().setItemChecked(selectedPosition, false);
        selectedPosition = -1;

        getActivity().getContentResolver().insert(QuranProvider.BOOKMARKS_URI, row);
        ((SimpleCursorAdapter) getListAdapter()).getCursor().requery();
    }

    private void share(String text) {
        // Opens a chooser to send the text as plain text.
        startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                        Intent.EXTRA_TEXT, text), "Share using"));
    }

    /**
     * Does nothing when no row is checked.
     */
    public void onShareClick() {
        if (getListView().getCheckedItemPosition() != -1) {
            Cursor cursor = (Cursor) getListAdapter().getItem(getListView().getCheckedItemPosition());

            shareBodyPrepare(cursor);
        }

    }

    public void onDialogShareClick(Cursor cursor) {
        if (cursor != null) {
            shareBodyPrepare(cursor);
        }
    }

    /**
     * Values are read into finals because the dialog callbacks run later, when the cursor may have
     * moved. Without a note the text is shared directly as "chapter:verse. text". With a note the
     * user chooses: for example, note "Read daily" on verse 1:1 gives "Read daily", a blank line,
     * then "1:1. " followed by the verse text.
     */
    private void shareBodyPrepare(Cursor cursor) {
        final String note = cursor.getString(cursor.getColumnIndex("note"));
        final int chapter = cursor.getInt(cursor.getColumnIndex("chapter"));
        final int verse = cursor.getInt(cursor.getColumnIndex("verse"));
        final String text = cursor.getString(cursor.getColumnIndex("text"));

        if (TextUtils.isEmpty(note)) {
            share(chapter + ":" + verse + ". " + text);
        } else {
            // Yes shares with the note, No (the neutral button) shares without it, and Cancel
            // shares nothing.
            shareDialog = new AlertDialog.Builder(getActivity()).setMessage(
                "Do you want to share this verse with your note?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        share(note + "\n\n" + chapter + ":" + verse + ". " + text);
                    }
                }).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        share(chapter + ":" + verse + ". " + text);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }
}
