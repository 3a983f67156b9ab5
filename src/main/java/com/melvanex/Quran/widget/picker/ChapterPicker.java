/*
 * Lists the chapters returned by the content provider in a title-less list, one row per cursor
 * row. Each row is labelled from the row's position plus its name and translation columns. Tapping
 * a row passes that row's id to MusicService as the chosen chapter, moves the verse back to 1, and
 * closes the picker.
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

public class ChapterPicker extends ListActivity {
	private CursorAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Cursor c = getContentResolver().query(QuranProvider.CHAPTERS_URI, null, null, null, null);
		// Ties the cursor to the activity lifecycle, so the activity deactivates and closes it
		// rather than the adapter.
		startManagingCursor(c);

		adapter = new ChapterAdapter(this, c);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {		
		MusicService.setChapter(this, (int)id);
		// Resets the verse so the newly chosen chapter starts from its first verse rather than
		// keeping a position from the previous chapter.
		MusicService.setVerse(this, 1);
		finish();
	}

	private class ChapterAdapter extends CursorAdapter {

		public ChapterAdapter(Context context, Cursor c) {
			// Passing false turns off automatic requery; the managed cursor's lifecycle is left to
			// the activity.
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_item_wiget_select, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The displayed number comes from the cursor position, not a column: the third row has
			// position 2 and is shown as chapter 3.
			int number = cursor.getPosition()+1;
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String translation = cursor.getString(cursor.getColumnIndex("translation"));
			String titleText = context.getString(R.string.notification_title_pattern,number,name,translation);
			TextView titleView = (TextView) view.findViewById(R.id.widget_select);
			titleView.setText(titleText);
		}
	}
}
