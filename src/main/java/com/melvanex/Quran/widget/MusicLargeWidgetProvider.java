/*
 * Drives a larger home-screen player widget that adds a scrolling list of the current chapter's
 * rows to the base player controls. The base class's shared builder makes the view. A collection
 * adapter backed by WidgetDataService and a click template that broadcasts back to this provider
 * are then attached. Tapping a row delivers that row's verse number as a fill-in extra, and
 * onReceive passes nonzero numbers to MusicService. The list is scrolled to the row whose verse
 * matches MusicService's current verse.
 */
package com.melvanex.Quran.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;

import com.melvanex.Quran.MusicService;
import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;

public class MusicLargeWidgetProvider extends MusicWidgetProvider{
	public static final String ACTION_CLICK = "action_click";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class handles the update, next and previous actions first, so this override
		// only adds the list click.
		super.onReceive(context, intent);
		if (ACTION_CLICK.equals(intent.getAction())){
			int verse = intent.getIntExtra("verse", 0);
			// Header rows put verse 0 in their fill-in intent and a missing extra also defaults to
			// 0, so both are ignored.
			if (verse != 0){
				MusicService.setVerse(context, verse);
			}
		}
	}

	
	@SuppressLint("NewApi")
	public static void updateLargeWidget(Context context, RemoteViews remoteViews, int id){
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
    	manager.updateAppWidget(id, remoteViews);
		// Makes the list factory run onDataSetChanged, so its rows are queried again rather than
		// left as they were.
		manager.notifyAppWidgetViewDataChanged(id, R.id.widget_list);
	}
	
	@SuppressLint("NewApi")
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i=0; i<appWidgetIds.length; i++){
        	RemoteViews remoteViews = buildLargeLayout(context);
        	updateWidget(context, remoteViews, appWidgetIds[i]);
        	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_list);
        }
    }
	
	@SuppressLint("NewApi")
	public static RemoteViews buildLargeLayout(Context context){
		RemoteViews rv = buildLayout(context, R.layout.widget_large_music);
		if (context.getResources().getBoolean(R.bool.is_arabic)){
			rv.setImageViewResource(R.id.widget_logo, R.drawable.icon_old);
		}else{
			rv.setImageViewResource(R.id.widget_logo, R.drawable.icon);
		}
		
		Intent intent = new Intent(context, WidgetDataService.class);
		intent.putExtra(WidgetDataService.EXTRA_CHAPTER, MusicService.getChapter());
		// Data URI makes the intent distinct per chapter so the adapter is not reused
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		rv.setRemoteAdapter(R.id.widget_list, intent);
		
		Intent clickIntent = new Intent(context, MusicLargeWidgetProvider.class);
		clickIntent.setAction(ACTION_CLICK);
		clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Each row merges its own verse extra into this one template through
		// setOnClickFillInIntent, so a single broadcast serves every row.
		rv.setPendingIntentTemplate(R.id.widget_list, clickPI);
		
		Cursor cursor = context.getContentResolver().query(QuranProvider.VERSES_URI, null, "verses.chapter = " + MusicService.getChapter(), null, null);
		// The list factory runs the same query, so cursor positions here equal list positions. If
		// several rows match, the last one sets the scroll position. Header rows have verse 0, so
		// they match when the service verse is 0.
		while (cursor.moveToNext()){
			if (MusicService.getVerse() == cursor.getInt(cursor.getColumnIndex("verse"))){
				rv.setScrollPosition(R.id.widget_list, cursor.getPosition());
			}
		}
		cursor.close();
		
		return rv;
	}
}
