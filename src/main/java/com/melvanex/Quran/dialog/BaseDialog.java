/*
 * Base for the app's dialog fragments: it drops the window title when the dialog is created. When
 * the hosting activity implements DialogVisibilityListener, it also reports each start and stop of
 * the dialog to that activity, so the host can track which dialog is on screen.
 */
package com.melvanex.Quran.dialog;

import android.app.DialogFragment;
import android.os.Bundle;

public class BaseDialog extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() instanceof DialogVisibilityListener) {
			((DialogVisibilityListener) getActivity()).onVisibleDialog(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() instanceof DialogVisibilityListener) {
			((DialogVisibilityListener) getActivity()).onHiddenDialog(this);
		}
	}

	public interface DialogVisibilityListener {
		public void onVisibleDialog(BaseDialog dialog);

		public void onHiddenDialog(BaseDialog dialog);
	}
}
