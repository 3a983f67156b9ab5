package com.melvanex.Quran;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * A phone screen that shows one fragment, in the theme the user chose.
 */
public abstract class SingleFragmentActivity extends FragmentActivity {

	protected abstract Fragment newFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.InitTheme(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, newFragment()).commit();
		}
	}
}
