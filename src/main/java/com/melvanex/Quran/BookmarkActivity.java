/*
 * Hosts the bookmark list and keeps it in step with a Drive copy. On start, the fragment is placed
 * (or the restored one is found) and given this activity as its sync listener, and then
 * GoogleDriveHelper begins a download. A sync click starts a login through the same helper.
 * Results come back through onFileActionCompleted, which merges a downloaded database into the
 * main bookmarks and refreshes the list.
 */
package com.melvanex.Quran;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.melvanex.Quran.backup.BookmarkBaseHelper;
import com.melvanex.Quran.backup.GoogleDriveHelper;
import com.melvanex.Quran.backup.OnDriveFileListener;
import com.melvanex.Quran.backup.OnSyncClickListener;
import com.melvanex.Quran.fragment.BookmarkFragment;
import com.melvanex.Quran.util.SharedPreferencesUtil;

import java.util.HashSet;

public class BookmarkActivity extends FragmentActivity implements
		OnDriveFileListener, OnSyncClickListener {

	private GoogleDriveHelper driveHelper;

	private BookmarkFragment fragment;

	private boolean destroyed = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(savedInstanceState, false);

		driveHelper = new GoogleDriveHelper(this, this);
		driveHelper.initialDownload();
	}

	private void showFragment(Bundle savedInstanceState, boolean recreate) {
		// After a restore the manager re-attaches the old fragment; the listener goes on that one.
		fragment = savedInstanceState == null ? new BookmarkFragment()
				: (BookmarkFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment).commit();
		}
		fragment.setOnSyncClickListener(this);
	}
	
	public boolean onSearchRequested() {
        this.startActivity(new Intent(this, SearchActivity.class));
        return false;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is forwarded so the helper can finish any flow it launched.
		driveHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFileActionCompleted(SQLiteDatabase sqLiteDatabase,
			boolean success) {

		// A non-null database means a copy was downloaded, so it is merged into the main bookmarks
		// and the list is redrawn, but not once onDestroy has set destroyed.
		if (sqLiteDatabase != null & destroyed == false) {
			BookmarkBaseHelper.copyFromBookmarksToMain();
			if (fragment != null)
				fragment.notifyDataSetChanged();
		}

		// A successful upload (no database) empties the deleted list, as on tablets.
		if (sqLiteDatabase == null & success)
			SharedPreferencesUtil.saveDeletedList(this, new HashSet<String>(), true);

		if (success)
			Toast.makeText(BookmarkActivity.this, "Sync successful",
					Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(BookmarkActivity.this, "Sync unsuccessful",
					Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets Drive callbacks that arrive after the screen is gone skip touching the fragment.
		destroyed = true;
	}

	@Override
	public void onSyncClick(View v) {
		driveHelper.gplusLogin(false);
	}

}
