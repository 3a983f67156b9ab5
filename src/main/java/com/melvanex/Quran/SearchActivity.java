package com.melvanex.Quran;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvanex.Quran.fragment.SearchFragment;

/**
 * Shows the search (SearchFragment) on a phone.
 */
public class SearchActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.InitTheme(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SearchFragment()).commit();
		}
	}
}
