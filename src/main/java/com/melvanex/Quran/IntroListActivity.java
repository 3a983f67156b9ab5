package com.melvanex.Quran;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvanex.Quran.fragment.IntroListFragment;

/**
 * Shows the introduction list (IntroListFragment) on a phone.
 */
public class IntroListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.InitTheme(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new IntroListFragment()).commit();
		}
	}
}
