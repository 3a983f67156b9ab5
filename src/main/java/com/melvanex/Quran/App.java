/*
 * Runs once per process start: it has Utils count verses, keeps a static application context for
 * code without one, and creates the partial wake lock held while downloading.
 */
package com.melvanex.Quran;

import android.app.Application;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.PowerManager;

public class App extends Application {

	private static Context context;

	public static PowerManager.WakeLock wakeLock;
	
    public void onCreate(){
        super.onCreate();
        App.context = this;
        
		Utils.CountVerses( this );

		getContentResolver().registerContentObserver(QuranProvider.CHAPTERS_URI, true, new ContentObserver(
			new Handler()
		) {
			@Override
			public void onChange(boolean selfChange) {
				// Each change on the chapters provider requests the verse named by the
				// downloading_next_* fields in Utils, but only while a download chain is flagged
				// as running.
				if( Utils.downloading ){
					Utils.DownloadVerse( App.this, Utils.downloading_next_reciter, Utils.downloading_next_chapter, Utils.downloading_next_verse );
				}
			}
		} );

		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Download");
    }

    public static Context getContext(){
        return App.context;
    }
    
}
