/*
 * Lists every introduction from INTRO_URI by its upper-cased name and opens the one tapped. On
 * phones a tap starts a VIEW activity for the introduction's URI. On tablets the list is
 * single-choice with row 0 checked, and the tap passes the row id to the host as
 * IntroListListener. onResume checks for a theme change and overwrites the last-visited screen.
 */
package com.melvanex.Quran.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;
import com.melvanex.Quran.Utils;
import com.melvanex.Quran.util.SharedPreferencesUtil;

public class IntroListFragment extends ListFragment {
	private int currentTheme;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentTheme = Utils.InitTheme(getActivity());	
		
		// "_id" must be in the projection because the cursor adapter needs it for row ids; "name"
		// is the column shown in item_name.
		String[] projection = { "name", "_id" };
		
		Cursor introCursor = getActivity().getContentResolver().query(QuranProvider.INTRO_URI,
	            projection, null, null, null);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.introlist_listitem, introCursor,
				projection, new int[] { R.id.item_name });
		// The binder replaces the adapter's default text binding.
		adapter.setViewBinder(new ItemViewBinder());
		setListAdapter(adapter);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.introlist, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(getResources().getBoolean(R.bool.is_tablet)) { 
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Marks the first row as selected when the list first appears; later taps move the
			// check.
			getListView().setItemChecked(0, true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Utils.DetectThemeChange(getActivity(), currentTheme);
		
		// Runs on every resume, overwriting the "introduction" value that both intro fragments
		// save in onPause.
		SharedPreferencesUtil.saveLastVisitedScreen(getActivity(), null);
	}
	
	/**
	 * Upper-cases the name and returns true for every view, so the adapter's default binding never
	 * runs.
	 */
	public class ItemViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (view.getId() == R.id.item_name) {
				TextView tv = (TextView) view;
				tv.setText(cursor.getString(cursor.getColumnIndex("name")).toUpperCase());
			}
			return true;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The id here is the row's _id. Tablets cast it to int and hand it to the host, which must
		// implement IntroListListener. Phones open INTRO_URI with the id appended, for example /7.
		if(getResources().getBoolean(R.bool.is_tablet)) {
			((IntroListListener) getActivity()).onIntroSelected((int) id);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(QuranProvider.INTRO_URI, id)));
		}
	}

	public interface IntroListListener {
		void onIntroSelected(int id);
    }
}
