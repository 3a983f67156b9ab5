/*
 * Builds the compact player widget from MusicService's static chapter, verse and playing state,
 * and handles the previous and next buttons by stepping through the chapter's rows from
 * QuranProvider. An update broadcast rebuilds every placed instance of the running class through
 * onUpdate, which for a subclass is its own override. Next and previous find the row of the
 * current verse, then move to the neighbouring numbered row, crossing into the adjacent chapter at
 * either end. buildLayout keeps the widget chapter and verse stored in shared preferences in step
 * with MusicService. Play and stop go to MusicService, next and previous broadcast back here, and
 * the three text fields open picker activities.
 */
package com.melvanex.Quran.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.melvanex.Quran.HomeActivity;
import com.melvanex.Quran.MusicService;
import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;
import com.melvanex.Quran.Utils;
import com.melvanex.Quran.util.SharedPreferencesUtil;
import com.melvanex.Quran.widget.picker.ChapterPicker;
import com.melvanex.Quran.widget.picker.RecitationPicker;
import com.melvanex.Quran.widget.picker.VersePicker;

public class MusicWidgetProvider extends AppWidgetProvider{
	private static final String ACTION_NEXT = "action_next";
	private static final String ACTION_PREVIOUS = "action_previous";
	/**
	 * Broadcast action that rebuilds all placed instances of whichever provider class receives it.
	 */
	public static String ACTION_WIDGET_UPDATE = "widget_update";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (ACTION_WIDGET_UPDATE.equals(intent.getAction())){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// getClass() rather than a fixed class, so the large subclass finds its own instances
			// and its own onUpdate runs.
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
	        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

	        onUpdate(context, appWidgetManager, appWidgetIds);
		}else if (ACTION_NEXT.equals(intent.getAction())){
			// After this loop the cursor sits on the current verse's row, or past the last row if
			// no row matches.
			Cursor cursor = context.getContentResolver().query(QuranProvider.VERSES_URI, null, "verses.chapter = " + MusicService.getChapter(), null, null);
			while (cursor.moveToNext()){
				int verse = cursor.getInt(cursor.getColumnIndex("verse"));
				if (verse == MusicService.getVerse())
					break;
			}
			// Skip rows without a verse number (chapter headers)
			while (cursor.moveToNext()){
				int verse = cursor.getInt(cursor.getColumnIndex("verse"));
				if (verse != 0){
					cursor.close();
					// Returning here means the chapter change below runs only when no numbered row
					// follows the current one.
					MusicService.setVerse(context, verse);
					return;
				}
			}
			cursor.close();
			
			// The bound 114 stops next from advancing past that chapter. Example: the last
			// numbered row of chapter 2 moves to chapter 3, verse 1.
			if (MusicService.getChapter() < 114){
				MusicService.setChapter(context, MusicService.getChapter() + 1);
				// Verse 1 is set directly, without querying the new chapter.
				MusicService.setVerse(context, 1);
			}
				
		}else if (ACTION_PREVIOUS.equals(intent.getAction())){
			Cursor cursor = context.getContentResolver().query(QuranProvider.VERSES_URI, null, "verses.chapter = " + MusicService.getChapter(), null, null);
			while (cursor.moveToNext()){
				int verse = cursor.getInt(cursor.getColumnIndex("verse"));
				if (verse == MusicService.getVerse())
					break;
			}
			// Walks backward past header rows. If the current verse was not found, the cursor is
			// past the end, so the first step lands on the last row and previous picks the
			// chapter's last numbered row.
			while (cursor.moveToPrevious()){
				int verse = cursor.getInt(cursor.getColumnIndex("verse"));
				if (verse != 0){
					cursor.close();
					MusicService.setVerse(context, verse);
					return;
				}
			}
			cursor.close();
			
			// Reached from the chapter's first numbered row. Example: chapter 3 verse 1 moves to
			// the last numbered row of chapter 2.
			if (MusicService.getChapter() > 1){
				MusicService.setChapter(context, MusicService.getChapter() - 1);
				
				cursor = context.getContentResolver().query(QuranProvider.VERSES_URI, null, "verses.chapter = " + MusicService.getChapter(), null, null);
				// Starts at the final row and steps back until a nonzero verse appears, so
				// trailing header rows are skipped.
				cursor.moveToLast();
				do{
					int verse = cursor.getInt(cursor.getColumnIndex("verse"));
					if (verse != 0){
						cursor.close();
						MusicService.setVerse(context, verse);
						return;
					}
				}while (cursor.moveToPrevious());
				cursor.close();
			}
		}
	}

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i=0; i<appWidgetIds.length; i++){
        	// Compact layout with no list adapter; the large subclass overrides this method.
        	RemoteViews remoteViews = buildLayout(context, R.layout.widget_music);
        	updateWidget(context, remoteViews, appWidgetIds[i]);
        }
    }
    
    /**
     * Replaces the whole view of one instance; the large subclass also notifies its list.
     */
    public static void updateWidget(Context context, RemoteViews remoteViews, int id){
    	AppWidgetManager manager = AppWidgetManager.getInstance(context);
    	manager.updateAppWidget(id, remoteViews);
    }
	
    public static RemoteViews buildLayout(Context context, int layoutId){
    	RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
    	
		Intent home = new Intent(context, HomeActivity.class);
		PendingIntent homePI = PendingIntent.getActivity(context, 0, home, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_logo, homePI);
		
    	if (context.getResources().getBoolean(R.bool.is_arabic)){
    		rv.setImageViewResource(R.id.widget_logo, R.drawable.icon_old);
		}else{
			rv.setImageViewResource(R.id.widget_logo, R.drawable.icon);
		}
    	
    	// Nonzero service values are saved first, so the value read back is the one just saved and
    	// setting it changes nothing. Example: service chapter 0 with a saved chapter of 7 sets
    	// the service to 7; service chapter 3 saves 3 and then reads 3 back.
    	if (MusicService.getChapter() != 0)
    		SharedPreferencesUtil.saveWidgetChapter(context, MusicService.getChapter());
    	if (MusicService.getVerse() != 0)
    		SharedPreferencesUtil.saveWidgetVerse(context, MusicService.getVerse());
    	int chapter = SharedPreferencesUtil.getWidgetChapter(context);
    	int verse = SharedPreferencesUtil.getWidgetVerse(context);
    	// A saved chapter or verse of 1 is pushed only when the service still holds 0.
    	if (chapter != 1 || MusicService.getChapter() == 0)
    		MusicService.setChapter(chapter);
    	if (verse != 1 || MusicService.getVerse() == 0)
    		MusicService.setVerse(verse);
    	
    	Intent playpause = new Intent(context, MusicService.class);
    	// While playing, the button shows pause and sends ACTION_STOP. Otherwise it shows play and
    	// carries the chapter, verse and foreground flag, so the service starts at the position
    	// the widget shows.
    	if (MusicService.isPlaying()){
    		rv.setImageViewResource(R.id.widget_playpause, R.drawable.ic_action_av_pause);
    		playpause.setAction(MusicService.ACTION_STOP);
    	}else{
    		rv.setImageViewResource(R.id.widget_playpause, R.drawable.ic_action_av_play);
    		playpause.setAction(MusicService.ACTION_PLAY);
    		
    		playpause.putExtra(MusicService.EXTRA_CHAPTER, MusicService.getChapter());
			playpause.putExtra(MusicService.EXTRA_VERSE, MusicService.getVerse());
			playpause.putExtra(MusicService.EXTRA_FOREGROUND, true);
    	}
		
		rv.setTextViewText(R.id.widget_chapter, MusicService.getChapterName(context));
		rv.setTextViewText(R.id.widget_verse, context.getString(R.string.notification_info_pattern, MusicService.getVerse()));
		
		// The stored reciter index defaults to 0 and picks the title directly from
		// Utils.recitersTitles.
		int reciter = SharedPreferencesUtil.getSharedPreferences(context).getInt("reciter", 0);
		rv.setTextViewText(R.id.widget_recitation, context.getString(Utils.recitersTitles[reciter]));
		
		// Every pending intent here uses request code 0. They stay distinct because their target
		// or action differs. FLAG_UPDATE_CURRENT swaps in the newest extras, so the play button
		// always sends the chapter and verse from the latest rebuild.
		PendingIntent playPending = PendingIntent.getService(context, 0, playpause, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_playpause, playPending);
		
		// Next and previous target MusicWidgetProvider explicitly, so taps from the large widget
		// are handled by this class's onReceive.
		Intent next = new Intent(context, MusicWidgetProvider.class);
		next.setAction(ACTION_NEXT);
		PendingIntent nextPending = PendingIntent.getBroadcast(context, 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_next, nextPending);
		
		Intent previous = new Intent(context, MusicWidgetProvider.class);
		previous.setAction(ACTION_PREVIOUS);
		PendingIntent previousPending = PendingIntent.getBroadcast(context, 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_previous, previousPending);
		
		Intent pickChapter = new Intent(context, ChapterPicker.class);
		PendingIntent pickChapterPending = PendingIntent.getActivity(context, 0, pickChapter, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_chapter, pickChapterPending);
		
		Intent pickVerse = new Intent(context, VersePicker.class);
		// The verse picker gets the current chapter as an extra, refreshed on each rebuild through
		// FLAG_UPDATE_CURRENT.
		pickVerse.putExtra("chapter", MusicService.getChapter());
		PendingIntent pickVersePending = PendingIntent.getActivity(context, 0, pickVerse, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_verse, pickVersePending);
		
		Intent pickRecitation = new Intent(context, RecitationPicker.class);
		PendingIntent pickRecitationPending = PendingIntent.getActivity(context, 0, pickRecitation, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_recitation, pickRecitationPending);
    	
    	return rv;
    }
}
