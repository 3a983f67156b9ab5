/*
 * Lets the user pick a reciter from a list and set the both-languages and language-order options.
 * onCreateView reads the saved reciter from the "settings" preferences to build the adapter and
 * restores the toggle and radio state. It also wires listeners that write each change back through
 * SharedPreferencesUtil. A list tap is passed to the activity as a synthetic context menu item
 * carrying the row id, and then the dialog closes.
 */
package com.melvanex.Quran.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.internal.view.menu.ActionMenuItem;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.melvanex.Quran.R;
import com.melvanex.Quran.adapter.ChooseMenuItemsAdapter;
import com.melvanex.Quran.util.SharedPreferencesUtil;

public class ChooseRecitorDialog extends BaseDialog implements
		AdapterView.OnItemClickListener {
	private ListView reciterList;
	private ChooseMenuItemsAdapter adapter;
	private Button button;
	private RadioGroup langWrapper;
	private ToggleButton bothLang;

	public static ChooseRecitorDialog newInstance() {
		Bundle args = new Bundle();

		ChooseRecitorDialog fragment = new ChooseRecitorDialog();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_choose_recitor, container,
				false);
		langWrapper = (RadioGroup) view.findViewById(R.id.lang_wrapper);

		SharedPreferences pref = getActivity().getSharedPreferences(
				"settings", Context.MODE_PRIVATE);
		// Falls back to -1 when no reciter has been saved, and that value goes to the adapter as
		// is.
		int reciter = pref.getInt("reciter", -1);
		adapter = new ChooseMenuItemsAdapter(getActivity(), reciter);
		boolean englishFirst = SharedPreferencesUtil
				.isEnglishFirst(getActivity());
		// The radio button is checked before langWrapper's listener is attached, so restoring it
		// does not write the preference again.
		if (englishFirst) {
			((RadioButton) view.findViewById(R.id.english_first)).setChecked(true);
		} else {
			((RadioButton) view.findViewById(R.id.arabic_first)).setChecked(true);
		}

		bothLang = (ToggleButton) view.findViewById(R.id.both_on_off);
		// A toggle saves the flag, redraws the list, and shows the language-order choice only
		// while both languages are on.
		bothLang.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferencesUtil.saveBothLang(getActivity(), isChecked);
				adapter.notifyDataSetChanged();				
				langWrapper.setVisibility( isChecked ? View.VISIBLE : View.GONE);
			}
		});
		// Runs after the listener is attached, so a saved value that differs from the layout
		// default fires the listener and re-saves the same value. The next line sets visibility
		// itself because the listener does not fire when the state is unchanged.
		bothLang.setChecked(SharedPreferencesUtil.isBothLang(getActivity()));
		langWrapper.setVisibility( bothLang.isChecked() ? View.VISIBLE : View.GONE );
		
		langWrapper.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.arabic_first) {
					SharedPreferencesUtil.saveEnglishFirst(getActivity(), false);
				} else if (checkedId == R.id.english_first) {
					SharedPreferencesUtil.saveEnglishFirst(getActivity(), true);
				}
			}
		});
		
		reciterList = (ListView) view.findViewById(R.id.recitor_list);
		reciterList.setOnItemClickListener(this);

		adapter.addAll(getResources().getStringArray(R.array.recitor_list));
		reciterList.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item id is the clicked row id and the title is empty, so the activity's
		// onContextItemSelected decides what that id means; for example, a tap on the row with id
		// 3 delivers item id 3.
		MenuItem menuItem = new ActionMenuItem(getActivity(), 0, (int) id, 0,
				0, "");
		getActivity().onContextItemSelected(menuItem);
		dismiss();
	}
}
