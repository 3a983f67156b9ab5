/*
 * Supplies the rows of the large widget's verse list. Its factory takes the chapter from the
 * launching intent, queries that chapter's rows from QuranProvider and turns each row into a list
 * item. The cursor is opened in onDataSetChanged, which the host calls before asking for counts or
 * views, and closed in onDestroy. Numbered verses are left-aligned with a number prefix, header
 * rows are centred, and the row matching MusicService's current verse is highlighted.
 */
package com.melvanex.Quran.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melvanex.Quran.MusicService;
import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;

@SuppressLint("NewApi")
public class WidgetDataService extends RemoteViewsService{
	public static final String EXTRA_CHAPTER = "extra_chapter";
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// The chapter is fixed when the factory is made, so a different chapter needs a different
		// intent.
		return (new ViewFactory(getApplicationContext(), intent));
	}
	
	private class ViewFactory implements RemoteViewsService.RemoteViewsFactory{
		private Cursor mCursor;
		private Context mContext;
		private int chapter;

		public ViewFactory(Context context, Intent intent){
			mContext = context;
			// Without extras the chapter stays 0 and the query selects chapter 0.
			if (intent.getExtras() != null)
				chapter = intent.getExtras().getInt(EXTRA_CHAPTER);
		}
		
		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			// The old cursor is closed before it is replaced, so repeated refreshes don't leave
			// cursors open.
			if (mCursor != null)
				mCursor.close();
			mCursor = mContext.getContentResolver().query(QuranProvider.VERSES_URI, null, "verses.chapter = " + chapter, null, null);
		}

		@Override
		public void onDestroy() {
			if (mCursor != null)
				mCursor.close();
		}

		@Override
		public int getCount() {
			// Depends on onDataSetChanged having run, since mCursor is null until then.
			return mCursor.getCount();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			int verse = 0;
			String result = "";
			RemoteViews rv;
			int layout = R.layout.widget_list_item_left;
			if (mCursor.moveToPosition(position)){
				verse = mCursor.getInt(mCursor.getColumnIndex("verse"));
				String text = mCursor.getString(mCursor.getColumnIndex("text"));
				
				// Rows without a verse number are centered headers
				if (verse > 0){
					layout = R.layout.widget_list_item_left;
					// Example: verse 5 with text "x" gives "5. x", while a header row with verse 0
					// gives just its text, centred.
					result = result + verse + ". ";
				}else{
					layout = R.layout.widget_list_item_center;
				}
				result = result + text;
			}
			rv = new RemoteViews(mContext.getPackageName(), layout);
			// The text is parsed as HTML, so markup in the stored text is rendered, not shown
			// literally.
			rv.setTextViewText(R.id.widget_list_item_text, Html.fromHtml(result));
			
			// If moveToPosition fails, verse stays 0 and the text is empty. Header rows also have
			// verse 0, so they are highlighted when the service verse is 0.
			if (verse == MusicService.getVerse())
				rv.setInt(R.id.widget_list_item_text, "setBackgroundResource", R.color.widget_item_selected_bg);
			else
				rv.setInt(R.id.widget_list_item_text, "setBackgroundResource", android.R.color.transparent);
			
			Intent fillInIntent = new Intent();
			Bundle extras = new Bundle();
			// Headers send 0, which the provider's click handler ignores.
			extras.putInt("verse", verse);
			fillInIntent.putExtras(extras);
			rv.setOnClickFillInIntent(R.id.widget_list_item_text, fillInIntent);
			
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the host show its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the two item layouts, left and centred.
			return 2;
		}

		@Override
		public long getItemId(int position) {
			// The cursor's first column serves as the stable id promised by hasStableIds, with 0
			// when the position cannot be reached.
			return (mCursor != null && mCursor.moveToPosition(position)) ? mCursor.getLong(0) : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
