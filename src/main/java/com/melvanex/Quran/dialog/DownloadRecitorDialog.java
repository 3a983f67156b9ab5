package com.melvanex.Quran.dialog;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.melvanex.Quran.R;
import com.melvanex.Quran.adapter.DownloadRecAdapter;

/**
 * Lists the reciters to download; the chosen one reaches the host activity as a context menu item
 * with its Utils.download_reciters id, which opens DownloadActivity.
 */
public class DownloadRecitorDialog extends ChooseFontDialog {

	public static DownloadRecitorDialog newInstance() {
		DownloadRecitorDialog fragment = new DownloadRecitorDialog();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	protected ListAdapter createAdapter() {
		DownloadRecAdapter adapter = new DownloadRecAdapter(getActivity());
		adapter.addAll(getResources().getStringArray(R.array.recitor_list));
		return adapter;
	}
}
