package com.melvanex.Quran;

import android.support.v4.app.Fragment;

import com.melvanex.Quran.fragment.IndexFragment;

/**
 * Shows the index (IndexFragment) on a phone.
 */
public class IndexActivity extends SingleFragmentActivity {

	@Override
	protected Fragment newFragment() {
		return new IndexFragment();
	}
}
