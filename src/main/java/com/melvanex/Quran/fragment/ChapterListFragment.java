/*
 * Lists chapters, parts or portions from the content provider, chosen with a spinner. Each choice
 * queries a new cursor and rebuilds the adapter. Chapters show their translation; parts and
 * portions carry the chapter and verse that a tap opens. Taps start a viewing activity on phones
 * or call the hosting activity on tablets, where the list also keeps a chapter row checked. A fast
 * scroller reads the same adapter and spinner position to label its overlay.
 */
package com.melvanex.Quran.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvanex.Quran.MusicService;
import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;
import com.melvanex.Quran.Utils;
import com.melvanex.Quran.util.SharedPreferencesUtil;
import com.melvanex.Quran.view.FastScrollerView;

public class ChapterListFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Current adapter. generateList replaces it on every spinner change.
     */
    private SimpleCursorAdapter adapter;

    public interface ChapterListListener {
        public void onChapterSelected(int chapter);

        public void onCloseChapterListPressed();
    }

    /**
     * Chapter whose row (chapter - 1) onViewCreated checks on tablets. setChapter sets it before
     * the fragment is attached.
     */
    private int chapter = 1;
    private int currentTheme;
    /**
     * Spinner index: 0 for chapters, 1 for parts, 2 for portions. It selects the overlay pattern
     * and how a tap is handled.
     */
    private int currentSpinnerPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentTheme = Utils.InitTheme(getActivity());

        generateList(0);
    }

    /**
     * Position 1 gives parts, 2 gives portions, and anything else gives chapters. The projection
     * is also the adapter's from array, but only the first two columns are paired with the two
     * views. The chapter and verse columns stay in the cursor for onListItemClick.
     */
    private void generateList(int position) {
        String[] projection = new String[] { "_id", "name", "translation" };
        Uri neededUri = QuranProvider.CHAPTERS_URI;
        switch (position) {
            case 1: neededUri = QuranProvider.PARTS_URI;
                    projection = new String[] { "_id", "name", "chapter", "verse" };
                break;
            case 2: neededUri = QuranProvider.PORTIONS_URI;
                    projection = new String[] { "_id", "name", "chapter", "verse" };
                break;
        }

        // Each switch queries a new cursor and replaces the adapter, closing the old one's cursor.
        Cursor titleCursor = getActivity().getContentResolver().query(neededUri, projection, null, null, null);
        // The adapter is null on the first call, so there is nothing to close yet.
        if (adapter != null) adapter.getCursor().close();

        adapter = new SimpleCursorAdapter(getActivity(),
            R.layout.chapterlist_listitem, titleCursor,projection, new int[] { R.id.item_number, R.id.item_name });
        // The binder is given the list type so it only reads translation for chapters, the one
        // projection that has it.
        adapter.setViewBinder(new ItemViewBinder(position));
        setListAdapter(adapter);
    }

    public class ItemViewBinder implements SimpleCursorAdapter.ViewBinder {
        int position;

        public ItemViewBinder(int position) {
            this.position = position;
        }

        /**
         * For example, a chapter row with _id 5 shows "5." beside the upper-cased name followed by
         * " (translation)"; part and portion rows show only the name. Returning true skips the
         * default binding.
         */
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            TextView tv = (TextView) view;
            if (view.getId() == R.id.item_number) {
                tv.setText(cursor.getString(cursor.getColumnIndex("_id")) + ".");
            } else if (view.getId() == R.id.item_name) {

                tv.setText(cursor.getString(
                        cursor.getColumnIndex("name")).toUpperCase() +

                        (position != 0 ? "" :
                            " (" + cursor.getString(cursor.getColumnIndex("translation")) + ")"
                        ));
            }

            return true;
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chapterlist, container, false);

        // The close button only appears on tablets.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            view.findViewById(R.id.chapterlist_close).setVisibility(View.VISIBLE);
            view.findViewById(R.id.chapterlist_close).setOnClickListener(this);
        }

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner_chooser);
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(getActivity(), R.layout.list_item_spinner);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // Entries come from R.array.spinner_list, and their order must match positions 0, 1 and 2
        // in generateList.
        adapterSpinner.addAll(getResources().getStringArray(R.array.spinner_list));
        spinner.setAdapter(adapterSpinner);
        adapterSpinner.notifyDataSetChanged();

        spinner.setOnItemSelectedListener(this);

        FastScrollerView scrollerView = (FastScrollerView) view.findViewById(R.id.fast_scroller);
        scrollerView.setProvider(new FastScrollerView.FastScrollOverlayProvider() {

            @Override
            public int getCount() {
                return getListAdapter().getCount();
            }

            @Override
            public CharSequence getMessage(int position) {
                // Labels are 1-based: scroll position 0 gives "1", expanded into the pattern for
                // the current list type.
                String number =  String.valueOf((position + 1));
                int patternId = R.string.chapter_list_overlay_pattern;

                if (currentSpinnerPosition == 1) {
                    patternId = R.string.chapter_list_overlay_pattern_part;
                } else if (currentSpinnerPosition == 2) {
                    patternId = R.string.chapter_list_overlay_pattern_portion;
                }

                return TextUtils.expandTemplate(getText(patternId), number);
            }

            @Override
            public void moveToPosition(int position) {
                getListView().setSelection(position);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Row index is chapter - 1, so chapter 1 checks and scrolls to row 0.
        if (getResources().getBoolean(R.bool.is_tablet)) {
              getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
              getListView().setItemChecked(chapter - 1, true);
              getListView().setSelection(chapter - 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.DetectThemeChange(getActivity(), currentTheme);
        SharedPreferencesUtil.saveLastVisitedScreen(getActivity(), null);

        // While audio plays, the playing chapter's row (chapter - 1) is checked and scrolled to.
        if (MusicService.isPlaying()) {
            int chapter = MusicService.getChapter();

            getListView().setItemChecked(chapter - 1, true);
            getListView().setSelection(chapter - 1);
        }
    }

    @Override
    public void onClick(View v) {
        ((ChapterListListener) getActivity()).onCloseChapterListPressed();
    }

    /**
     * For chapters, the row id is used as the chapter number. For parts and portions, the row's
     * starting chapter and verse are read from the cursor.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (currentSpinnerPosition == 0) {
            if (getResources().getBoolean(R.bool.is_tablet)) {
                 ((ChapterListListener) getActivity()).onChapterSelected((int) id);
            } else {
                startActivity(
                    new Intent(Intent.ACTION_VIEW,
                    ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, id)));
            }
        } else {
            Cursor row = (Cursor) adapter.getItem(position);
            String chapter = String.valueOf(row.getInt(row.getColumnIndex("chapter")));
            String verse = String.valueOf(row.getInt(row.getColumnIndex("verse")));

            // On tablets the host must implement IntroFragment.IntroListener here, not
            // ChapterListListener.
            if (getResources().getBoolean(R.bool.is_tablet)) {
                ((IntroFragment.IntroListener) getActivity()).onVerseSelected(Integer.parseInt(chapter),
                        Integer.parseInt(verse));
            } else {
               // Builds a verses URI ending in chapter and verse, for example "/2/142" for chapter
               // 2, verse 142.
               startActivity(new Intent(Intent.ACTION_VIEW,
                       Uri.parse(new URLSpan("content://com.melvanex.arabic.quranprovider/verses/" + chapter + "/"
                       + verse).getURL())));
            }
        }

    }

    /**
     * Before the fragment is added, the value is kept for onViewCreated. Either way row chapter - 1
     * is checked.
     */
    public void setChapter(int chapter) {
        if (getActivity() == null || !isAdded()) {
            this.chapter = chapter;
        } else {
            // When attached, the row is checked but not scrolled to, and the chapter field keeps
            // its old value.
            getListView().setItemChecked(chapter - 1, true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stored before the rebuild so the overlay and tap handling agree with the new list.
        currentSpinnerPosition = position;
        generateList(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
