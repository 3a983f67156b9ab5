/*
 * Lists every chapter for one reciter, passed in as the "reciter" extra, and lets the user queue,
 * stop or delete its audio downloads. Download state lives in static per-reciter arrays in Utils
 * (verse_counts, verse_totals, chapters_downloading, verses), plus one global chain described by
 * downloading and the downloading_next_* pointer. This screen only flags chapters, moves that
 * pointer and starts a chain with its first verse; later verses are requested from App's provider
 * observer. Before downloading, a dialog may ask which storage to use, after which the same click
 * is replayed.
 */
package com.melvanex.Quran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melvanex.Quran.util.SharedPreferencesUtil;

import java.io.File;

public class DownloadActivity extends ListActivity {

    /**
     * Dialog ids: MEMORY_DIALOG asks to use internal storage when no card is mounted, CARD_DIALOG
     * asks whether to use a mounted card, and DELETE_ALL_DIALOG confirms wiping this reciter's
     * files.
     */
    private static final int MEMORY_DIALOG = 1;
    private static final int CARD_DIALOG = 2;
    private static final int DELETE_ALL_DIALOG = 3;
	private SimpleCursorAdapter adapter;
    private Cursor chapterCursor;
    private int reciter;
    /**
     * The click waiting on a storage dialog: download_all, or a chapter above zero, says which
     * handler to replay, and download_view is the view passed back to it.
     */
    private boolean download_all = false;
    private int download_chapter = 0;
    private View download_view = null;
    private ContentObserver chaptersObserver;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	Bundle extras = getIntent().getExtras();
    	// Index into every per-reciter array in Utils and into recitersTitles and reciters_urls;
    	// nothing on this screen changes it.
    	reciter = extras.getInt("reciter");
    	
		setContentView(R.layout.download);

        TextView title = (TextView) findViewById(R.id.activity_title);
        title.setText( getString(R.string.download_title_patten, getString(Utils.recitersTitles[reciter])) );

		String[] fromColumns = { "_id",
				"name",
				"translation",
                "verses",
                "verses",
                "verses"};
		int[] toIds = { R.id.item_number, R.id.item_name, R.id.item_count, R.id.download_button, R.id.delete_button};

		// Download handlers read rows by position, taking chapter n to be row n-1; managedQuery
		// ties the cursor's lifecycle to the activity.
		chapterCursor = managedQuery(QuranProvider.CHAPTERS_URI, fromColumns,
                null, null, null);

        adapter = new SimpleCursorAdapter(this, R.layout.download_listitem,
        		chapterCursor, fromColumns, toIds);
        // The binder fills every mapped view itself and returns true, so the adapter's default
        // text binding is never used.
        adapter.setViewBinder(new ItemViewBinder());
		setListAdapter(adapter);

		// Refreshes the list whenever the chapters provider notifies, so counts and button states
		// follow download progress, until the screen is destroyed.
		getContentResolver().registerContentObserver(QuranProvider.CHAPTERS_URI, true, chaptersObserver = new ContentObserver(
			new Handler()
		) {
			@Override
			public void onChange(boolean selfChange) {
				adapter.notifyDataSetChanged();
			}
		} );
	}
    
	protected void onResume() {
		super.onResume();
		// Records null as the last visited screen each time this screen returns to the foreground.
		SharedPreferencesUtil.saveLastVisitedScreen(this, null);
	}

	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(chaptersObserver);
	}

    public boolean onSearchRequested() {
        this.startActivity(new Intent(this, SearchActivity.class));
        return false;
    }


    
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	switch(id){
	    	case MEMORY_DIALOG:
	    		
	    		dialog = new AlertDialog.Builder(this)
	    		.setCancelable(false)
	    		.setMessage(R.string.memory_dialog)
	    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	    				SharedPreferences config = SharedPreferencesUtil.getSharedPreferences(DownloadActivity.this);
						SharedPreferences.Editor editor = config.edit();
						// Storing use_memory lets the no-card branch pass on replay. Answering No
						// stores nothing, so the download is dropped and the same dialog appears
						// next time.
						editor.putBoolean("use_memory", true);
						editor.commit();
						if( download_all ){
				            onDownloadAllClick(download_view);
						}else if( download_chapter > 0 ){
				            onDownloadItemClick(download_view);
						}
	    			}
	    		}).setNegativeButton(R.string.no, null).create();
	    		break;
	    	case CARD_DIALOG:
	    		
	    		dialog = new AlertDialog.Builder(this)
	    		.setCancelable(false)
	    		.setMessage(R.string.card_dialog)
	    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	    				SharedPreferences config = SharedPreferencesUtil.getSharedPreferences(DownloadActivity.this);
						SharedPreferences.Editor editor = config.edit();
						editor.putBoolean("use_memory", false);
						// Yes and No both store use_card, which is the key the card check tests,
						// so the replayed click goes straight to downloading.
						editor.putBoolean("use_card", true);
						editor.commit();
						if( download_all ){
							onDownloadAllClick(download_view);
						}else if( download_chapter > 0 ){
				            onDownloadItemClick(download_view);
						}
	    			}
	    		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	    				SharedPreferences config = SharedPreferencesUtil.getSharedPreferences(DownloadActivity.this);
						SharedPreferences.Editor editor = config.edit();
						editor.putBoolean("use_card", false);
						editor.commit();
						if( download_all ){
				            onDownloadAllClick(download_view);
						}else if( download_chapter > 0 ){
				            onDownloadItemClick(download_view);
						}
	    			}
	    		}).create();
	    		break;
	    	case DELETE_ALL_DIALOG:
	    		
	    		dialog = new AlertDialog.Builder(this)
	    		.setCancelable(true)
	    		.setMessage(R.string.delete_all_msg)
	    				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	    				deleteAll();
	    			}
	    		}).setNegativeButton(R.string.no, null).create();
	    		break;
    	}
	    
    	return dialog;
    }
    
    public void onDownloadAllClick( View v ) {
   	
    	// With a card mounted but use_memory set, this asks until use_card has been stored, as the
    	// single-chapter path does.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			SharedPreferences config = SharedPreferencesUtil.getSharedPreferences(this);
			boolean use_memory = config.getBoolean("use_memory", false);
			if( use_memory == true && !config.contains("use_card") ){
				download_all = true;
				download_chapter = 0;
				download_view = v;
				showDialog(CARD_DIALOG);
				return;
			}
		}else{
			SharedPreferences config = SharedPreferencesUtil.getSharedPreferences(this);
			boolean use_memory = config.getBoolean("use_memory", false);
			if( use_memory == false ){
				download_all = true;
				download_chapter = 0;
				download_view = v;
				showDialog(MEMORY_DIALOG);
				return;
			}
		}
    	
        // Swaps the header's download button for the stop button; onStopItemClick swaps them back.
        View stop_button = findViewById(R.id.stop_service_button);
        stop_button.setVisibility(View.VISIBLE);
		View download_button = findViewById(R.id.download_button);
		download_button.setVisibility(View.GONE);


        // Chapters run from 1 to 114, matching the 1-based chapter index of the arrays. Totals are
        // recorded for all of them, and each incomplete chapter not already flagged gets flagged.
        for( int i = 1; i <= 114; i++ ){
        	chapterCursor.moveToPosition(i-1);
    		Utils.verse_totals[reciter][i] = chapterCursor.getInt( chapterCursor.getColumnIndex(
                    "verses") );
        	if( Utils.verse_counts[reciter][i] < 
        		chapterCursor.getInt( chapterCursor.getColumnIndex(
                        "verses") )
        	&& Utils.chapters_downloading[reciter][i] == false ){

            	Utils.chapters_downloading[reciter][i] = true;
                // The pointer moves only if no chain runs or the running chain targets a higher
                // reciter index, so lower indexes are served first. Within this loop the first
                // queued chapter wins. Example: chapters 1 and 2 complete, 3 incomplete, nothing
                // running: the pointer becomes (reciter, 3, 1) and chapter 3's first verse is
                // requested, while later chapters are only flagged.
                if( !Utils.downloading
            		|| Utils.downloading_next_reciter > reciter ) {
                	Utils.downloading_next_reciter = reciter;
                	Utils.downloading_next_chapter = i;
                	Utils.downloading_next_verse = 1;
                }

                // Only the call that starts a chain takes the wake lock and requests a verse. When
                // a chain is already running, the flags and pointer are left for App's observer to
                // pick up.
                if( !Utils.downloading ) {
                	Utils.downloading = true;
				App.wakeLock.acquire();
                	Utils.DownloadVerse( DownloadActivity.this, reciter, i, 1 );
                }
        	}
        }

        adapter.notifyDataSetChanged();
    }
    
    public void onDeleteAllClick(View v) {
    	showDialog(DELETE_ALL_DIALOG);
    }

	/**
	 * Deletes this reciter's files from the internal cache and, when a card is mounted, the
	 * external cache, then resets its counts and flags for all 114 chapters. It also ends the
	 * global chain whichever reciter it serves, and releases the wake lock only if a chain was
	 * running, since releasing an unheld wake lock throws.
	 */
	private void deleteAll() {
		boolean exists = false;

        File dir = new File(getCacheDir() + "/mp3/" + Utils.reciters_urls[reciter]);
        exists = dir.exists();
        if( exists ) {
	        File[] children = dir.listFiles();

	        for (int i = 0; i < children.length; i++) {
	        	children[i].delete();
	        }
        }
        // File.delete removes a directory only once it is empty and returns false otherwise.
        dir.delete();

	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        dir = new File(getExternalCacheDir() + "/mp3/" + Utils.reciters_urls[reciter]);
	        exists = dir.exists();
	        if( exists ) {
		        File[] children = dir.listFiles();
		
		        for (int i = 0; i < children.length; i++) {
		        	children[i].delete();
		        }
	        }
	        dir.delete();
	    }

	    for( int i = 1; i <= 114; i++ ){
        	Utils.chapters_downloading[reciter][i] = false;
	        Utils.verse_counts[reciter][i] = 0;
	        // Clears every verse flag: verse_totals is only known for chapters queued since the start.
	        for (int j = 0; j < Utils.verses[reciter][i].length; j++) {
	        	Utils.verses[reciter][i][j] = false;
	        }
	    }
	    if (Utils.downloading) App.wakeLock.release();
	    Utils.downloading = false;
	    
	    adapter.notifyDataSetChanged();
	}
    
    public void onDownloadItemClick(View v) {
    	int chapter = (Integer)v.getTag();

    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			SharedPreferences config = SharedPreferencesUtil.getSharedPreferences(this);
			boolean use_memory = config.getBoolean("use_memory", false);
			if( use_memory == true && !config.contains("use_card") ){
				download_all = false;
				download_chapter = chapter;
				download_view = v;
				showDialog(CARD_DIALOG);
				return;
			}
		}else{
			SharedPreferences config = SharedPreferencesUtil.getSharedPreferences(this);
			boolean use_memory = config.getBoolean("use_memory", false);
			if( use_memory == false ){
				download_all = false;
				download_chapter = chapter;
				download_view = v;
				showDialog(MEMORY_DIALOG);
				return;
			}
		}
    	
    	chapterCursor.moveToPosition(chapter-1);
		Utils.verse_totals[reciter][chapter] = chapterCursor.getInt( chapterCursor.getColumnIndex(
                "verses") );
    	if( Utils.verse_counts[reciter][chapter] < 
    		chapterCursor.getInt( chapterCursor.getColumnIndex(
                    "verses") )
    	){
        	// Clicking a chapter that is already flagged unflags it and leaves the pointer
        	// unchanged. A complete chapter falls through with no change and no refresh.
        	if( Utils.chapters_downloading[reciter][chapter] == true ) {
            	Utils.chapters_downloading[reciter][chapter] = false;
            }else{
            	Utils.chapters_downloading[reciter][chapter] = true;
                // The pointer moves if nothing runs, if it points at a later chapter of this
                // reciter, or if it points at a higher reciter index. Example: running at reciter
                // 2, chapter 10, a click on chapter 4 for reciter 2 sets (2, 4, 1), while a click
                // on chapter 12 leaves the pointer as it is.
                if( !Utils.downloading
            		|| Utils.downloading_next_reciter == reciter && Utils.downloading_next_chapter > chapter
            		|| Utils.downloading_next_reciter > reciter ) {
                	Utils.downloading_next_reciter = reciter;
                	Utils.downloading_next_chapter = chapter;
                	Utils.downloading_next_verse = 1;
                }

                if( !Utils.downloading ) {
                	Utils.downloading = true;
					App.wakeLock.acquire();
                	Utils.DownloadVerse( DownloadActivity.this, reciter, chapter, 1 );
                }
            }
        	adapter.notifyDataSetChanged();
    	}
	}
    
    public void onDeleteItemClick(View v) {
    	// Removes only files whose first three name characters parse to this chapter, so a name
    	// starting "007" belongs to chapter 7; a name without three leading digits makes parseInt
    	// throw. Only that chapter's state is reset, and the directory, the chain and the wake
    	// lock are left alone.
    	int chapter = (Integer)v.getTag();

        boolean exists = false;

        File dir = new File(getCacheDir() + "/mp3/" + Utils.reciters_urls[reciter]);
        exists = dir.exists();
        if( exists ) {
	        File[] children = dir.listFiles();
	
	        for (int i = 0; i < children.length; i++) {
	        	if( Integer.parseInt( children[i].getName().substring(0, 3) ) == chapter ) {
	        		children[i].delete();
	        	}
	        }
        }

	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        dir = new File(getExternalCacheDir() + "/mp3/" + Utils.reciters_urls[reciter]);
	        exists = dir.exists();
	        if( exists ) {
		        File[] children = dir.listFiles();
		        for (int i = 0; i < children.length; i++) {
		        	if( Integer.parseInt( children[i].getName().substring(0, 3) ) == chapter ) {
		        		children[i].delete();
		        	}
		        }
	        }
	    }

    	Utils.chapters_downloading[reciter][chapter] = false;
        Utils.verse_counts[reciter][chapter] = 0;
        for (int i = 0; i < Utils.verses[reciter][chapter].length; i++) {
        	Utils.verses[reciter][chapter][i] = false;
        }

        adapter.notifyDataSetChanged();
	}

    public void onStopItemClick(View v) {
	        View stop_button = findViewById(R.id.download_button);
	        stop_button.setVisibility(View.VISIBLE);
			findViewById(R.id.stop_service_button).setVisibility(View.GONE);
	        
	        // Only this reciter's chapters are unflagged; flags set for other reciters stay as
	        // they are.
	        for( int i = 1; i <= 114; i++ ){
	        	Utils.chapters_downloading[reciter][i] = false;
	        }
	
	        // The chain ends here, so the wake lock it took is given back here.
	        if (Utils.downloading) App.wakeLock.release();
	        Utils.downloading = false;
	
	        adapter.notifyDataSetChanged();
    }
    
    /**
     * Binds each row by view id, reading progress from Utils rather than the cursor, so
     * notifyDataSetChanged is enough to redraw the counts and button states.
     */
    public class ItemViewBinder implements SimpleCursorAdapter.ViewBinder{
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			int item_id = cursor.getInt(cursor.getColumnIndex("_id"));
			switch(view.getId()){
				case R.id.item_number:
					((TextView)view).setText(item_id + ".");
					break;
				case R.id.item_name:
					((TextView)view).setText(cursor.getString(cursor.getColumnIndex(
                            "name")).toUpperCase()
                            + " ("+cursor.getString(cursor.getColumnIndex(
                            "translation")) + ")");
					break;
				case R.id.item_count:
					((TextView)view).setText(Utils.verse_counts[reciter][item_id] + "/" + cursor.getString(cursor.getColumnIndex(
                            "verses")));
					break;
				case R.id.download_button:
					((Button)view).setEnabled(Utils.verse_counts[reciter][item_id] < cursor.getInt(cursor.getColumnIndex(
                            "verses")));
					if( Utils.verse_counts[reciter][item_id] == cursor.getInt(cursor.getColumnIndex(
                            "verses")) ){
			    		((Button)view).setBackgroundResource(R.drawable.downloaded);
			    	}else{
		        		if( Utils.chapters_downloading[reciter][item_id] ) {
		        			((Button)view).setBackgroundResource(R.drawable.downloading);
		        		}else{
		        			((Button)view).setBackgroundResource(R.drawable.download);
		        		}
		        	}

					// onDownloadItemClick and onDeleteItemClick read the chapter number back from
					// this tag.
					view.setTag(item_id);
					break;
				case R.id.delete_button:
					((Button)view).setEnabled(Utils.verse_counts[reciter][item_id] > 0);
					view.setTag(item_id);
					break;
			}
			return true;
		}
    	
    }

}
