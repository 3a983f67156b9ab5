/*
 * Lists the verses of one chapter, given by the "chapter" intent extra, and lets the user pick
 * one. Without that extra the activity finishes immediately and sets no adapter. Each row is
 * labelled from its position plus one, and tapping a row passes that same number to MusicService
 * as the verse before closing.
 */
package com.melvanex.Quran.widget.picker;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvanex.Quran.MusicService;
import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;

public class VersePicker extends ListActivity {
	private int chapter;
	private CursorAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle extras = getIntent().getExtras();
		// The default of 1 in getIntExtra below is never used, because this check guarantees the
		// key is present.
		if (extras == null || !extras.containsKey("chapter")) {
			finish();
		} else {
			chapter = getIntent().getIntExtra("chapter", 1);
			// Rows with verse 0 are excluded, so list position 0 corresponds to verse 1 in both
			// the labels and the click handler.
			Cursor c = getContentResolver().query(QuranProvider.VERSES_URI, null, "verses.chapter = "+chapter+" and verses.verse != 0", null, null);
			startManagingCursor(c);
			adapter = new VerseAdapter(this, c);
			setListAdapter(adapter);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The verse number comes from the list position, not the row id: tapping the fifth row
		// (position 4) sets verse 5.
		MusicService.setVerse(this, position + 1);
		finish();
	}

	private class VerseAdapter extends CursorAdapter {

		public VerseAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_item_wiget_select, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Each label is built from the row's position alone, so the cursor's columns are not
			// read here.
			String text = context.getString(R.string.notification_info_pattern, cursor.getPosition()+1);
			TextView titleView = (TextView) view.findViewById(R.id.widget_select);
			titleView.setText(text);
		}
	}
}
