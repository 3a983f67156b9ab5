package com.melvanex.Quran.dialog;

import android.os.Bundle;
import android.support.v7.internal.view.menu.ActionMenuItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvanex.Quran.R;
import com.melvanex.Quran.adapter.ChooseMenuItemsAdapter;
import com.melvanex.Quran.util.SharedPreferencesUtil;

/**
 * Lists the four font sizes with the stored one checked. Like ChooseRecitorDialog, the choice goes
 * to the host activity as a context menu item whose id the adapter reports (a font style id).
 */
public class ChooseFontDialog extends BaseDialog implements AdapterView.OnItemClickListener {

	public static ChooseFontDialog newInstance() {
		ChooseFontDialog fragment = new ChooseFontDialog();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	protected ListAdapter createAdapter() {
		// The stored "fontsize" is an index into Utils.font_sizes; 1 (medium) when none is stored.
		ChooseMenuItemsAdapter adapter = new ChooseMenuItemsAdapter(getActivity(),
				SharedPreferencesUtil.getSharedPreferences(getActivity()).getInt("fontsize", 1));
		adapter.setFont(true);
		adapter.addAll(getResources().getStringArray(R.array.font_list));
		return adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setBackgroundResource(R.color.dialog_bg);
		list.setOnItemClickListener(this);
		list.setAdapter(createAdapter());
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getActivity().onContextItemSelected(new ActionMenuItem(getActivity(), 0, (int) id, 0, 0, ""));
		dismiss();
	}
}
