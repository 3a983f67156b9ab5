package com.melvanex.Quran;

import android.support.v4.app.Fragment;

import com.melvanex.Quran.fragment.IntroFragment;

/**
 * Shows the introduction that the intent's data names (IntroFragment) on a phone.
 */
public class IntroActivity extends SingleFragmentActivity {

	@Override
	protected Fragment newFragment() {
		return new IntroFragment();
	}
}
