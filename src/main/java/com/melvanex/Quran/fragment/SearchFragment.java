/*
 * Searches verse texts for a typed phrase, counts every hit and lists the hits in pages of at most
 * 50, each with the hit shown in red. search() queries the provider for candidate rows, walks
 * nextResult() once to count the hits, and then showResults() walks them again to build list
 * items. Both passes share the cursor and the prevVerse, nextVerse and nextOccurence scan
 * position, which nextResult rewinds after its last hit. Tapping an item opens that verse, on
 * tablets through the hosting activity's SearchListener, and the trailing button appends the next
 * page from where the scan stopped.
 */
package com.melvanex.Quran.fragment;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;
import com.melvanex.Quran.util.SharedPreferencesUtil;

public class SearchFragment extends Fragment implements View.OnKeyListener, View.OnClickListener {

    private EditText searchInput;
    private ImageView searchButton;
    private TextView searchResultCount;
    private LinearLayout searchResults;

    /**
     * Column indexes looked up once per query and used by nextResult, showResults and onClick.
     */
    private int idColumn;
    private int chapterColumn;
    private int verseColumn;
    private int textColumn;

    /**
     * The phrase after trimming and removing its opening quote, plus its closing quote when both
     * are present.
     */
    private String request;
    /**
     * Held open across pages so the "more results" button can keep reading it; it is closed before
     * each new query replaces it.
     */
    private Cursor verseCursor;

    /**
     * Scan position: the row of the last hit examined, the row being scanned, and the offset of
     * the last hit in that row, or -1 before the first hit.
     */
    private int prevVerse;
    private int nextVerse;
    private int nextOccurence;
    /**
     * Counts hits, not rows: a verse containing the phrase twice counts as two and is listed
     * twice.
     */
    private int totalCount;
    private int totalShown = 0;

    private boolean exactSearch;

    /**
     * Characters treated as part of a word in exact search; lowercase only, because the text is
     * lowercased before comparing.
     */
    private String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";

    private AlertDialog tipDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tipDialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_question)
                .setTitle(R.string.search_tip_title)
                .setMessage(R.string.search_tip_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.search, container, false);

        searchInput = (EditText) view.findViewById(R.id.search_input);
        searchButton = (ImageView) view.findViewById(R.id.search_button);
        searchResultCount = (TextView) view.findViewById(R.id.search_result_count);
        searchResults = (LinearLayout) view.findViewById(R.id.search_results);

        searchInput.setOnKeyListener(this);
        searchButton.setOnClickListener(this);

        // Tablets hide the tip and show a close button that reports to the activity; phones keep
        // the tip, which opens tipDialog, and pick a logo by language.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            view.findViewById(R.id.search_tip).setVisibility(View.GONE);
            view.findViewById(R.id.search_close).setVisibility(View.VISIBLE);
            view.findViewById(R.id.search_close).setOnClickListener(this);
        } else {
            view.findViewById(R.id.search_tip).setOnClickListener(this);
            ImageView logo = (ImageView) view.findViewById(R.id.search_logo);
            if (getActivity().getResources().getBoolean(R.bool.is_arabic)) {
                logo.setImageResource(R.drawable.small_logo_old);
            } else {
                logo.setImageResource(R.drawable.small_logo);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the typed text and reruns the search, so the list comes back starting from its
        // first page.
        if (savedInstanceState != null) {
            String request = savedInstanceState.getString("searchRequest");
            searchInput.setText(request);
            if(!TextUtils.isEmpty(searchInput.getText())) {
                search();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (tipDialog != null) {
            tipDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Storing null removes the last-visited-screen key.
        SharedPreferencesUtil.saveLastVisitedScreen(getActivity(), null);
    }

    /**
     * Advances to the next hit, leaving the cursor on its row and nextOccurence at its offset, and
     * returns false after the last hit. Within a row it searches the lowercased text from one past
     * the previous hit. For example, request "a" in "a ab" yields offsets 0 and then 2 before the
     * scan moves to the next row.
     */
    private boolean nextResult() {
        String text;

        while (verseCursor.moveToPosition(nextVerse)) {
            text = verseCursor.getString(textColumn).toLowerCase();
            // A new row starts its search at offset 0, while the same row resumes just after the
            // previous hit.
            nextOccurence = prevVerse != nextVerse ? -1 : nextOccurence;
            prevVerse = nextVerse;
            nextOccurence = text.indexOf(request.toLowerCase(), nextOccurence + 1);

            if (nextOccurence >= 0) {
                if (!exactSearch)
                    return true;

                // In exact search the hit must not touch a letter or digit on either side.
                // Example: request "man" in "human man" first hits at 2 and is rejected because
                // 'u' precedes it. The next hit, at 6, is accepted because a space precedes it and
                // the text ends after it.
                if ((nextOccurence <= 0 ||
                        !alphabet.contains(text.subSequence(nextOccurence - 1, nextOccurence))) &&
                        (nextOccurence + request.length() >= text.length() ||
                                !alphabet.contains(text.subSequence(nextOccurence + request.length(), nextOccurence + request.length() + 1)))) {
                    return true;
                }
                // A rejected hit goes on to the next one in the same row.
                continue;
            }

            // No further hits in this row; the scan moves on to the next row.
            nextVerse++;
        }

        // Rewinding here lets the display pass start from the first row after the counting pass in
        // search() ends.
        nextVerse = 0;
        nextOccurence = -1;

        return false;
    }

    private void search() {

        request = searchInput.getText().toString().trim();

        // Checked before quotes are stripped, so a quoted single letter passes with a one-letter
        // phrase; two bare quotes are caught below.
        if (request.length() < 2) {
            Toast.makeText(getActivity(), "Please enter at least 2 characters", Toast.LENGTH_LONG).show();
            return;
        }

        exactSearch = false;
        // A leading quote makes the search exact whether or not a closing one follows; a trailing
        // quote alone stays part of the phrase.
        if (request.charAt(0) == '"' && request.charAt(request.length() - 1) == '"') {
            exactSearch = true;
            request = request.substring(1, request.length() - 1);
        } else if (request.charAt(0) == '"') {
            exactSearch = true;
            request = request.substring(1);
        }

        // An empty phrase would match at every position without end
        if (request.length() == 0) {
            Toast.makeText(getActivity(), "Please enter at least 2 characters", Toast.LENGTH_LONG).show();
            return;
        }

        if (verseCursor != null) verseCursor.close();
        // LIKE narrows the rows to those containing the phrase anywhere, and sqlEscapeString
        // quotes the pattern into the SQL. Rows whose verse is 0 are left out. nextResult then
        // finds the exact offsets within these rows.
        verseCursor = getActivity().getContentResolver().query(
                QuranProvider.VERSES_URI, null, "verses.verse != 0 AND text LIKE "
                        + DatabaseUtils.sqlEscapeString("%" + request + "%"), null, null);

        idColumn = verseCursor.getColumnIndex("_id");
        chapterColumn = verseCursor.getColumnIndex("chapter");
        verseColumn = verseCursor.getColumnIndex("verse");
        textColumn = verseCursor.getColumnIndex("text");

        // The scan starts at the first row with no hit yet.
        prevVerse = 0;
        nextVerse = 0;
        nextOccurence = -1;

        // Counting uses one full pass, and nextResult rewinds at its end so showResults can walk
        // the same hits.
        totalCount = 0;
        while (nextResult()) {
            totalCount++;
        }

        searchResultCount.setText(getResources().getQuantityString(R.plurals.search_result_count, totalCount, totalCount));

        // Old results and any "more results" button are removed before the first page of the new
        // search.
        searchResults.removeAllViews();

        totalShown = 0;

        showResults();
    }

    /**
     * Appends up to 50 hits after the last one shown, continuing from the scan state nextResult
     * left. It adds a "more results" button while hits remain.
     */
    private void showResults() {

        int shown = 0;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        SpannableStringBuilder newText;

        while (totalShown < totalCount && shown < 50 && nextResult()) {

            // The column holds HTML, which is rendered here for display.
            newText = new SpannableStringBuilder(Html.fromHtml(verseCursor.getString(textColumn)));

            // The hit's offset in the raw column text becomes its offset in the displayed text: the
            // length of the raw text before it once fromHtml has rendered it.
            int shownOccurence = Html.fromHtml(verseCursor.getString(textColumn).substring(0, nextOccurence)).length();
            newText.setSpan(new ForegroundColorSpan(Color.RED), shownOccurence, shownOccurence + request.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Long texts whose hit starts past display offset 20 lose their beginning, up to the
            // first space at or after 20 characters before the hit, and get "... " in its place.
            // Example: a hit at 50 with a space at 33 replaces offsets 0 through 33. With no such
            // space, indexOf gives -1, so "... " is just inserted at the front.
            // SpannableStringBuilder shifts the red span along with the edit.
            if (newText.length() > 40 && shownOccurence > 20) {
                newText.replace(0, newText.toString().indexOf(" ", shownOccurence - 20) + 1, "... ");
            }

            RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.search_listitem, null);
            // The row _id is kept as the tag so onClick can open this verse.
            item.setTag(verseCursor.getInt(idColumn));
            item.setFocusable(true);
            item.setOnClickListener(this);

            ((TextView) item.findViewById(R.id.item_number)).setText(verseCursor.getInt(chapterColumn) + ":" + verseCursor.getInt(verseColumn) + " - ");
            ((TextView) item.findViewById(R.id.item_text)).setText(newText);

            searchResults.addView(item);

            shown++;
            totalShown++;
        }

        // The button's id matches none that onClick checks, and it is not a RelativeLayout, so a
        // tap on it reaches the final branch, which loads the next page.
        if (totalShown < totalCount) {
            Button button = new Button(getActivity());
            button.setText(R.string.search_more_results);
            button.setOnClickListener(this);
            button.setId(R.id.search_logo);
            searchResults.addView(button);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only key-down runs the search, so one Enter press searches once; returning true consumes
        // the event.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_ENTER)) {

            search();

            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.search_button) {

            search();

        } else if (v instanceof RelativeLayout) {

            if (getResources().getBoolean(R.bool.is_tablet)) {
                // Scans every row for the tagged _id to get its chapter and verse. nextResult
                // repositions with moveToPosition, so this scan does not disturb paging.
                int verseId = (Integer)v.getTag();
                int chapterId = 0;
                int verseNumber = 0;
                verseCursor.moveToPosition(-1);
                while (verseCursor.moveToNext()) {
                    if (verseCursor.getInt(idColumn) == verseId) {
                        chapterId = verseCursor.getInt(chapterColumn);
                        verseNumber = verseCursor.getInt(verseColumn);
                    }
                }
                // Zero means no row matched. The activity must implement SearchListener or the
                // cast fails.
                if (chapterId != 0 && verseNumber != 0) {
                    ((SearchListener)getActivity()).onShowSearchVerse(chapterId, verseNumber);
                }
            } else {
                // Phones open the verse through its id appended to the verses URI.
                startActivity(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(QuranProvider.VERSES_URI, (Integer) v.getTag())));
            }

        } else if (v.getId() == R.id.search_tip) {

            if (tipDialog != null)
                tipDialog.show();

        } else if (v.getId() == R.id.search_close) {

            if (getResources().getBoolean(R.bool.is_tablet)) {
                ((SearchListener)getActivity()).onCloseSearchPressed();
            }

        } else {

            // Only the "more results" button reaches this branch. It is removed, and showResults
            // adds a new one after the page if hits still remain.
            searchResults.removeView(v);
            showResults();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // searchInput is still null if state is saved before onCreateView has run.
        if (searchInput != null) {
            outState.putString("searchRequest", searchInput.getText().toString());
            outState.putInt("totalShown", totalShown);
        }
    }

    public interface SearchListener {
        void onShowSearchVerse(int chapterId, int verseNumber);

        void onCloseSearchPressed();
    }

}
