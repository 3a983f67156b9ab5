package com.melvanex.Quran;

import android.support.v4.app.Fragment;

import com.melvanex.Quran.fragment.SearchFragment;

/**
 * Shows the search (SearchFragment) on a phone.
 */
public class SearchActivity extends SingleFragmentActivity {

	@Override
	protected Fragment newFragment() {
		return new SearchFragment();
	}
}
