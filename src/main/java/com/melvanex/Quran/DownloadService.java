package com.melvanex.Quran;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches one verse recitation per start (url into filename), one after another on a worker
 * thread. Started by Utils.GetVerseUrl (prefetch, extra "tmp") and Utils.DownloadVerse (the
 * download chain). Each fetch ends with a change on QuranProvider.CHAPTERS_URI, which moves the
 * chain on (App) and refreshes DownloadActivity.
 */
public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int reciter = intent.getIntExtra("reciter", 0);
		int chapter = intent.getIntExtra("chapter", 0);
		int verse = intent.getIntExtra("verse", 0);
		File file = new File(intent.getStringExtra("filename"));
		if (!file.exists() && fetch(intent.getStringExtra("url"), file)) {
			if (!Utils.verses[reciter][chapter][verse]) {
				Utils.verses[reciter][chapter][verse] = true;
				++Utils.verse_counts[reciter][chapter];
			}
			if (intent.getBooleanExtra("tmp", false))
				Utils.tmp_verses[reciter][chapter][verse] = true;
		}
		getContentResolver().notifyChange(QuranProvider.CHAPTERS_URI, null);
	}

	/**
	 * Downloads beside the reciter folders (whose files must all be complete verses, see
	 * Utils.CountVerses) and moves the file in only when it is whole.
	 */
	private boolean fetch(String url, File file) {
		file.getParentFile().mkdirs();
		File part = new File(file.getParentFile().getParentFile(), file.getName() + ".part");
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			if (part.renameTo(file))
				return true;
		} catch (IOException e) {
			Utils.OutputException(e);
		}
		part.delete();
		return false;
	}
}
