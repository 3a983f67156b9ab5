package com.melvanex.Quran;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvanex.Quran.fragment.IntroFragment;

/**
 * Shows the introduction that the intent's data names (IntroFragment) on a phone.
 */
public class IntroActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.InitTheme(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new IntroFragment()).commit();
		}
	}
}
