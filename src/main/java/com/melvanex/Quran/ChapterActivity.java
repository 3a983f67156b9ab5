/*
 * Hosts the chapter reading screen and routes its menus, dialogs and Drive sync. The fragment is
 * created once and found again by tag after a restore, and this activity registers as its sync
 * listener. Context menus depend on the view: the bookmark panel offers reciters backed by the
 * "reciter" preference index, while other views open settings dialogs or the theme picker. Open
 * dialogs are dismissed on pause, and the fragment is stopped on back or search.
 */
package com.melvanex.Quran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.melvanex.Quran.backup.BookmarkBaseHelper;
import com.melvanex.Quran.backup.GoogleDriveHelper;
import com.melvanex.Quran.backup.OnDriveFileListener;
import com.melvanex.Quran.backup.OnSyncClickListener;
import com.melvanex.Quran.dialog.BaseDialog;
import com.melvanex.Quran.dialog.ChooseFontDialog;
import com.melvanex.Quran.dialog.ChooseRecitorDialog;
import com.melvanex.Quran.dialog.DownloadRecitorDialog;
import com.melvanex.Quran.fragment.ChapterFragment;
import com.melvanex.Quran.util.SharedPreferencesUtil;

public class ChapterActivity extends FragmentActivity implements
		BaseDialog.DialogVisibilityListener, OnSyncClickListener {

	/**
	 * Dialog id handled by onCreateDialog; it is public so other code can pass it to showDialog.
	 */
	public static final int NO_WIFI_CONNECTION = 1;
	private static final String FRAGMENT_TAG = "chapter_fragment";

	private ChapterFragment fragment;
	private GoogleDriveHelper driveHelper;
	private boolean destroyed = false;

	/**
	 * Drive results land on this listener rather than on the activity: a downloaded database is
	 * merged into the main bookmarks and the fragment reloaded, unless the activity has been
	 * destroyed.
	 */
	OnDriveFileListener onDriveFileListener = new OnDriveFileListener() {

		@Override
		public void onFileActionCompleted(SQLiteDatabase sqLiteDatabase,
				boolean success) {

			if (sqLiteDatabase != null & destroyed == false) {
				BookmarkBaseHelper.copyFromBookmarksToMain();

				fragment.reload();
			}

			if (success)
				Toast.makeText(ChapterActivity.this, "Sync successful",
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(ChapterActivity.this, "Sync unsuccessful",
						Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a restore, the fragment manager already holds the old fragment, so it is looked up by
		// FRAGMENT_TAG instead of being added a second time.
		if (savedInstanceState == null) {
			fragment = new ChapterFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment, FRAGMENT_TAG)
					.commit();
		} else {
			fragment = (ChapterFragment) getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_TAG);
		}

		if (fragment != null)
			fragment.setOnSyncClickListener(this);

		// Unlike the bookmark screen, no initial download runs here, so Drive work starts only
		// from a sync click.
		driveHelper = new GoogleDriveHelper(this, onDriveFileListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		driveHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onSyncClick(View v) {
		driveHelper.gplusLogin(true);
	}

	protected void onPause() {
		super.onPause();

		// Before the screen goes to the background, any dialog added under the "custom_dialog" tag
		// is dismissed.
		if (getFragmentManager().findFragmentByTag("custom_dialog") != null) {
			((DialogFragment) getFragmentManager().findFragmentByTag(
					"custom_dialog")).dismiss();
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();

		int id;
		// A view's integer tag overrides its id, so a view can act as any of the ids below.
		if (v.getTag() != null) {
			id = (Integer) v.getTag();
		} else {
			id = v.getId();
		}

		if (id == R.id.media_panel_bookmark) {

			inflater.inflate(R.menu.menu_recitation, menu);

			SharedPreferences config = SharedPreferencesUtil.getSharedPreferences(this);
			int reciter = config.getInt("reciter", -1);
			// The stored reciter is an index into Utils.reciters, whose entries are menu item ids.
			// The default of -1 leaves nothing checked, and a stored 2 checks Utils.reciters[2].
			if (reciter >= 0) {
				menu.findItem(Utils.reciters[reciter]).setChecked(true);
			}

			menu.setHeaderTitle("Choose recitation");
		} else if (id == R.id.choose_recitor) {
			ChooseRecitorDialog dialog = ChooseRecitorDialog.newInstance();
			dialog.show(getFragmentManager(), getString(R.string.custom_dialog));
		} else if (id == R.id.choose_theme) {
			startActivity(new Intent(this, ThemePicker.class));
		} else if (id == R.id.downoad_recitation) {
			DownloadRecitorDialog dialog = DownloadRecitorDialog.newInstance();
			dialog.show(getFragmentManager(), getString(R.string.custom_dialog));
		} else if (id == R.id.font_size) {
			ChooseFontDialog dialog = ChooseFontDialog.newInstance();
			dialog.show(getFragmentManager(), getString(R.string.custom_dialog));
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.English_64kbps
				|| itemId == R.id.Abdul_Basit_Murattal_64kbps
				|| itemId == R.id.Abdul_Basit_Mujawwad_64kbps
				|| itemId == R.id.Minshawi_48kbps
				|| itemId == R.id.Ghamadi_40kbps
				|| itemId == R.id.Hani_Rifai_64kbps
				|| itemId == R.id.Maher_AlMuaiqly_64kbps
				|| itemId == R.id.Muhammad_Ayyoub_128kbps) {

			SharedPreferences config = SharedPreferencesUtil.getSharedPreferences(this);
			SharedPreferences.Editor editor = config.edit();

			boolean playing = false;

			// Maps the chosen item back to its index, so the preference holds a position in
			// Utils.reciters, not a resource id.
			for (int i = 0; i < Utils.reciters.length; i++) {
				if (itemId == Utils.reciters[i]) {
					editor.putInt("reciter", i);
					editor.commit();

					if (playing == true && MusicService.isPlaying() == false) {
						fragment.getView()
								.findViewById(R.id.media_panel_play_pause)
								.performClick();
					}
					break;
				}
			}

			return true;
		} else {
			// Any other item goes to the shared options handler.
			Utils.OptionsItemSelected(this, item);
			return true;
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case NO_WIFI_CONNECTION:
			dialog = new AlertDialog.Builder(this).setCancelable(false)
					.setMessage(R.string.no_wifi_connection)
					.setNegativeButton(R.string.close_btn, null).create();
		}
		// Null for any id other than NO_WIFI_CONNECTION.
		return dialog;
	}

	/**
	 * Required by DialogVisibilityListener; nothing here reacts to dialogs showing or hiding.
	 */
	@Override
	public void onVisibleDialog(BaseDialog dialog) {

	}

	@Override
	public void onHiddenDialog(BaseDialog dialog) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The fragment is stopped after the default back handling, just as it is before search
		// opens.
		fragment.stop();
	}

	public boolean onSearchRequested() {
        fragment.stop();
        this.startActivity(new Intent(this, SearchActivity.class));
        return false;
    }

}
