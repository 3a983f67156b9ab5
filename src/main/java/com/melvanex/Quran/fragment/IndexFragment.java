/*
 * Shows an alphabetical index read from QuranProvider.INDEX_URI. Rows with a positive letter
 * column are centred headers, and the other rows are HTML entries with a hanging indent and links.
 * The one cursor queried in onCreate backs both the list adapter and a jump bar of letter buttons.
 * That bar is built from the header rows after the first layout and wrapped into centred lines by
 * measured width. Tapping a letter looks up the cursor position stored for it in letters and
 * selects that list row.
 */
package com.melvanex.Quran.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;
import com.melvanex.Quran.Utils;
import com.melvanex.Quran.util.SharedPreferencesUtil;

public class IndexFragment extends Fragment implements View.OnClickListener {

	private Cursor indexCursor;
	private int currentTheme;
	private int fontSize;
	/**
	 * Maps a letter offset (0 for 'A' to 25 for 'Z') to the cursor position of its header row;
	 * offsets with no header keep 0 but get no button.
	 */
	private int[] letters = new int[26];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentTheme = Utils.InitTheme(getActivity());
		fontSize = Utils.GetFontSize(getActivity());
		indexCursor = getActivity().getContentResolver().query(
				QuranProvider.INDEX_URI, null, null, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View retval = inflater.inflate(R.layout.index, container, false);

		if (getResources().getBoolean(R.bool.is_tablet)) {
			retval.findViewById(R.id.index_close).setVisibility(View.VISIBLE);
			retval.findViewById(R.id.index_close).setOnClickListener(this);
		}

		ListView lv = (ListView) retval.findViewById(R.id.index_list);
		lv.setAdapter(new IndexAdapter(getActivity(), indexCursor));

		return retval;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Removed first so the bar is built only once; otherwise each layout pass
						// would append another set of rows.
						view.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						LinearLayout indexLayout = (LinearLayout) view
								.findViewById(R.id.index_index);

						int maxWidth = view.getMeasuredWidth()
								- indexLayout.getPaddingLeft()
								- indexLayout.getPaddingRight();
						int totalWidth = 0;

						int columnIndex = indexCursor.getColumnIndex("letter");
						TextView[] letterViews = new TextView[26];

						if (indexCursor.moveToFirst()) {

							do {
								int letter = indexCursor.getInt(columnIndex);
								if (letter <= 0)
									continue;
								TextView tv = new TextView(getActivity());
								tv.setText(" " + Character.toString((char) letter)
										+ " ");
								tv.setOnClickListener(IndexFragment.this);
								tv.setTextAppearance(getActivity(),
										R.style.IndexLetter);
								// Header letter codes must lie in 65..90: 65 ('A') maps to 0 and
								// 67 ('C') to 2. That offset indexes letterViews and letters and
								// becomes the click tag.
								letter -= 65;
								tv.setTag(letter);
								// Measuring UNSPECIFIED gives each letter its
								// natural width.
								tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
								totalWidth += tv.getMeasuredWidth();
								letterViews[letter] = tv;
								letters[letter] = indexCursor.getPosition();
							} while (indexCursor.moveToNext());
						}
						// Example: letters 900 px wide in a 400 px row give ceil(2.25) = 3 lines
						// and 26 / 3 = 8 per line. Rows take offsets 0-7, 8-15 and 16-23, and the
						// extra pass j = 3 takes 24-25, the remainder that integer division drops.
						// Missing letters leave a line shorter instead of shifting later letters.
						int lineCnt = (int) Math.ceil((float) totalWidth
								/ (float) maxWidth);
						int lettersPerLine = 26 / lineCnt;
						for (int j = 0; j < lineCnt + 1; j++) {
							LinearLayout ll = new LinearLayout(getActivity());
							ll.setGravity(Gravity.CENTER);
							for (int i = lettersPerLine * j; i < (j + 1) * lettersPerLine
									&& i < 26; i++) {
								if (letterViews[i] != null) {
									ll.addView(letterViews[i]);
								}
							}
							indexLayout.addView(ll);
						}

					}
				});
	}

	public void onResume() {
		super.onResume();
		Utils.DetectThemeChange(getActivity(), currentTheme);
		SharedPreferencesUtil.saveLastVisitedScreen(getActivity(), null);
	}

	@Override
	public void onClick(View v) {
		// The close button is wired only on tablets; letter buttons carry their Integer offset as
		// the tag.
		if (v.getId() == R.id.index_close) {
			((IndexListener) getActivity()).onIndexClosePressed();
		} else if (v.getTag() instanceof Integer) {
			// into ListView item position
			int index = (Integer) v.getTag();
			ListView lv = (ListView) getView().findViewById(R.id.index_list);
			lv.setSelection(letters[index]);
		}
	}

	/**
	 * Reads straight from the fragment's cursor, moving it to each requested position; getItem
	 * returns the position itself rather than row data.
	 */
	private class IndexAdapter extends BaseAdapter {

		private Cursor cursor;
		private Context context;

		public IndexAdapter(Context context, Cursor c) {
			cursor = c;
			this.context = context;
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			TextView tv;

			// Recycled views are fully restyled on every call because header and entry rows need
			// different appearance, gravity and text.
			if (rowView == null) {
				tv = new TextView(context);
			} else {
				tv = (TextView) rowView;
			}

			cursor.moveToPosition(position);
			int letter = cursor.getInt(cursor.getColumnIndex("letter"));
			String text = cursor.getString(cursor.getColumnIndex("text"));

			if (letter > 0) {

				tv.setTextAppearance(context, R.style.IndexLetter);
				tv.setTextColor(Color.BLACK);
				tv.setGravity(Gravity.CENTER);

				tv.setText("(" + text + ")");
			} else {
				// fontSize holds the style resource from Utils.GetFontSize, used here as the text
				// appearance of entry rows.
				tv.setTextAppearance(context, fontSize);
				tv.setGravity(Gravity.LEFT);

				final SpannableString formatedText = new SpannableString(
						Html.fromHtml(text));
				// The first line starts at the margin and wrapped lines are indented 20 px,
				// applied across the whole entry.
				LeadingMarginSpan ms = new LeadingMarginSpan.Standard(0, 20);
				formatedText.setSpan(ms, 0, formatedText.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				tv.setText(formatedText);

				// On tablets, links are wired to the activity as IntroFragment.IntroListener, so
				// the tablet host must implement it.
				if (getResources().getBoolean(R.bool.is_tablet))
					Utils.Linkify(tv, (IntroFragment.IntroListener) getActivity());
				else
					Utils.Linkify(tv);
			}

			return tv;
		}
	}

	/**
	 * Implemented by the tablet host to handle the close button.
	 */
	public interface IndexListener {
		public void onIndexClosePressed();
	}
}
