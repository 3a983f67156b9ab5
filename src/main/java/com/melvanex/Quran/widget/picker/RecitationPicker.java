/*
 * Shows the reciter titles from Utils.recitersTitles, which are string resource ids, as a
 * title-less list. Tapping an entry stores its list position as the "reciter" preference, asks
 * MusicService to refresh the widgets, and closes the picker.
 */
package com.melvanex.Quran.widget.picker;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvanex.Quran.MusicService;
import com.melvanex.Quran.R;
import com.melvanex.Quran.Utils;
import com.melvanex.Quran.util.SharedPreferencesUtil;

public class RecitationPicker extends ListActivity {
	private ArrayAdapter<Integer> adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		adapter = new RecitationAdapter(this, Utils.recitersTitles);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SharedPreferences sp = SharedPreferencesUtil.getSharedPreferences(this);
		// commit writes synchronously, so the new reciter index is saved before the widgets are
		// refreshed on the next line.
		sp.edit().putInt("reciter", position).commit();
		
		MusicService.updateWidgets(this);
		finish();
	}
	
	private class RecitationAdapter extends ArrayAdapter<Integer> {

		public RecitationAdapter(Context context, Integer[] titleIds) {
			// The resource id of 0 is never used, because getView inflates its own row layout.
			super(context, 0, titleIds);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret;
			// Reuses a recycled row when the list supplies one, inflating only when none is
			// available.
			if (convertView == null) {
				ret = LayoutInflater.from(getContext()).inflate(R.layout.list_item_wiget_select, parent, false);
			} else {
				ret = convertView;
			}
			
			TextView tv = (TextView) ret.findViewById(R.id.widget_select);
			// getItem returns an Integer, which unboxes to setText(int), so the value is resolved
			// as a string resource rather than printed as a number.
			tv.setText(getItem(position));
			
			return ret;
		}
	}
}
