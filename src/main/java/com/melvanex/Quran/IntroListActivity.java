package com.melvanex.Quran;

import android.support.v4.app.Fragment;

import com.melvanex.Quran.fragment.IntroListFragment;

/**
 * Shows the introduction list (IntroListFragment) on a phone.
 */
public class IntroListActivity extends SingleFragmentActivity {

	@Override
	protected Fragment newFragment() {
		return new IntroListFragment();
	}
}
