/*
 * Shows one introduction as a title and a list of its paragraphs. Each paragraph is styled either
 * as a centered italic quote or as an indented paragraph. onCreate takes the content URI from
 * saved state, then the fragment arguments, then the activity's intent, in that order. loadData
 * queries the introduction row and, through its _id, the text rows, and onViewCreated binds both
 * cursors to the views. setIntro repeats the load and bind for another id, and onPause records the
 * screen and introId in shared preferences.
 */
package com.melvanex.Quran.fragment;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;
import com.melvanex.Quran.TabletActivity;
import com.melvanex.Quran.Utils;
import com.melvanex.Quran.util.SharedPreferencesUtil;

public class IntroFragment extends Fragment {
	/**
	 * Result for the current introduction; its "name" and "_id" columns feed the title and the
	 * text query.
	 */
	private Cursor introCursor;
	/**
	 * Text rows with "text" and "quote" columns, one list item per row; it is not assigned when
	 * the introduction row is missing.
	 */
	private Cursor textCursor;
	/**
	 * Parsed from the URI's last path segment; used to rebuild the URI on save and to persist the
	 * last introduction.
	 */
	private int introId;
	private int currentTheme;
	/**
	 * A style resource id passed to setTextAppearance for each item, not a size in pixels.
	 */
	private int fontSize;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentTheme = Utils.InitTheme(getActivity());		
		
		fontSize = Utils.GetFontSize(getActivity());

		Uri contentUri;
		// Saved state wins, so a recreated fragment keeps the introduction it last showed even
		// after setIntro switched ids.
		if (savedInstanceState != null){
			contentUri = savedInstanceState.getParcelable("contentUri");
		} else if (getArguments() != null) {
			contentUri = getArguments().getParcelable("contentUri");
		} else {
			contentUri = getActivity().getIntent().getData();
		}
		loadData(contentUri);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a full URI so onCreate can hand it straight to loadData.
		outState.putParcelable("contentUri", ContentUris.withAppendedId(QuranProvider.INTRO_URI, introId));
	}

	/**
	 * The URI's last segment must be an integer, or Integer.valueOf throws; for example, a URI
	 * ending in /5 gives introId 5. When the query finds no row, the activity is finished and no
	 * text query runs.
	 */
	public void loadData(Uri contentUri) {
		introId = Integer.valueOf(contentUri.getLastPathSegment());
		introCursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
		if (!introCursor.moveToFirst()) {
			getActivity().finish();
		} else {
			// Text rows are found by the intro row's own _id column appended to INTRO_TEXT_URI,
			// not by introId.
			textCursor = getActivity().getContentResolver().query(
					ContentUris.withAppendedId(QuranProvider.INTRO_TEXT_URI, introCursor.getLong(introCursor.getColumnIndex("_id"))), 
						null, null, null, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.intro, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		updateContent();
	}

	private void updateContent() {
		// No such introduction: loadData has finished the activity.
		if (introCursor.getCount() == 0)
			return;
		// Reads the row loadData moved to with moveToFirst.
		TextView introTitle = (TextView) getView().findViewById(R.id.activity_title);
		introTitle.setText(introCursor.getString(introCursor.getColumnIndex("name")));

		ListView textList = (ListView) getView().findViewById(R.id.intro_text);
		// A new adapter on every call, so setIntro fully replaces the list.
		textList.setAdapter(new TextAdapter(textCursor));
		
		// On tablets the host must be a TabletActivity, or this cast throws ClassCastException.
		if(getResources().getBoolean(R.bool.is_tablet)) { 
			((TabletActivity) getActivity()).updateTitle(getString(R.string.introduction));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Compares against the theme captured in onCreate; the response lives in Utils.
		Utils.DetectThemeChange(getActivity(), currentTheme);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferencesUtil.saveLastVisitedScreen(getActivity(), "introduction");
		SharedPreferencesUtil.saveLastIntroduction(getActivity(), introId);
	}

	/**
	 * Switches introductions in place; the view must already exist, because updateContent calls
	 * getView().
	 */
	public void setIntro(int id) {
		Uri contentUri = ContentUris.withAppendedId(QuranProvider.INTRO_URI, id);
		loadData(contentUri);
		updateContent();
	}
	
	/**
	 * Positions map one-to-one onto cursor rows; getItem and getItemId both just return the
	 * position.
	 */
	private class TextAdapter extends BaseAdapter {
		
		private Cursor cursor;
		
		public TextAdapter(Cursor c) {
			cursor = c;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// Recycled views are restyled completely below, so a row never keeps the previous
			// row's gravity or spans.
			if (convertView == null) {
				tv = new TextView(parent.getContext());
			} else {
				tv = (TextView) convertView;
			}
			// If positioning fails, the error is logged and the view is returned without new text.
			try {
				cursor.moveToPosition(position);
			} catch (Exception e) {
				Utils.OutputException(e);
				return tv;
			}
			
			// Any value above zero marks a quotation; zero or below is a normal paragraph.
			int quote = cursor.getInt(cursor.getColumnIndex("quote"));
			
			String text = cursor.getString(cursor.getColumnIndex("text"));
						
			// Row text is HTML; it is parsed first, then wrapped so spans can cover its whole
			// length.
			Spannable styledText = new SpannableString(Html.fromHtml(text));
			
			// Quotes are centered and italic, regular paragraphs get a leading indent
			if (quote > 0){
				tv.setGravity(Gravity.CENTER);
				styledText.setSpan(new StyleSpan(Typeface.ITALIC), 0, styledText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			} else {
				tv.setGravity(Gravity.LEFT);
				// Indents only the first line by 20 pixels; the remaining lines get 0.
				styledText.setSpan(new LeadingMarginSpan.Standard(20, 0), 0, styledText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
						
			tv.setText(styledText);
			tv.setTextAppearance(parent.getContext(), fontSize);
			// On tablets, links go to the host as IntroListener, which it must implement.
			if (getResources().getBoolean(R.bool.is_tablet)) { 
				Utils.Linkify(tv, (IntroListener) getActivity());
			} else {
				Utils.Linkify(tv);
			}

			return tv;
		}
		
	}

	/**
	 * Implemented by the tablet host so tapped verse links open in the same screen.
	 */
	public interface IntroListener {
		void onVerseSelected(int chapter, int verse);
    }

}
