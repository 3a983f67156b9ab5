package com.melvanex.Quran;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvanex.Quran.fragment.ChapterListFragment;
import com.melvanex.Quran.util.SharedPreferencesUtil;

/**
 * The phone start: the chapter list. A launcher start reopens the screen the fragments recorded
 * last; Home and Close from the menus reach it with FLAG_ACTIVITY_CLEAR_TOP instead.
 */
public class HomeActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// "close" ends the app, after removing the verses fetched only for playback.
		if (getIntent().getBooleanExtra("close", false)) {
			Utils.CleanVerses(this);
			finish();
			return;
		}

		unpackFiles();

		if (getResources().getBoolean(R.bool.is_tablet)) {
			startActivity(new Intent(this, TabletActivity.class));
			finish();
			return;
		}

		Utils.InitTheme(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new ChapterListFragment()).commit();
			if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
				reopenLastScreen();
			}
		}
	}

	/**
	 * The introduction and commentary files are unpacked once per install. Utils blanks the stamp
	 * when unpacking fails, so the next start tries again.
	 */
	private void unpackFiles() {
		try {
			String stamp = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime);
			if (!stamp.equals(SharedPreferencesUtil.getLastModifTime(this))) {
				SharedPreferencesUtil.saveLastModifTime(this, stamp);
				Utils.unzipIntroduction(this, getAssets().open("introduction.zip"));
				Utils.unzipComments(this, getAssets().open("commentaries.zip"));
			}
		} catch (Exception e) {
			Utils.OutputException(e);
		}
	}

	private void reopenLastScreen() {
		String screen = SharedPreferencesUtil.getLastVisitedScreen(this);
		if ("chapter".equals(screen) && SharedPreferencesUtil.getLastChapter(this) > 0) {
			Intent intent = new Intent(this, ChapterActivity.class);
			int verseId = SharedPreferencesUtil.getLastChapterSentence(this);
			// A selected verse is reopened through its id; otherwise the list goes back to where it
			// was scrolled.
			if (verseId > 0) {
				intent.setData(ContentUris.withAppendedId(QuranProvider.VERSES_URI, verseId));
			} else {
				intent.setData(ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, SharedPreferencesUtil.getLastChapter(this)));
				intent.putExtra("scrollPosition", SharedPreferencesUtil.getChapterFirstVisibleSentence(this));
				intent.putExtra("top_offset", SharedPreferencesUtil.getChapterTopOffset(this));
			}
			startActivity(intent);
		} else if ("introduction".equals(screen) && SharedPreferencesUtil.getLastIntroduction(this) > 0) {
			startActivity(new Intent(this, IntroActivity.class).setData(
					ContentUris.withAppendedId(QuranProvider.INTRO_URI, SharedPreferencesUtil.getLastIntroduction(this))));
		}
	}
}
