/*
 * Shows a bookmark form with a heading, an editable title and note, an optional do-not-show
 * control and an optional share button. newInstance packs the texts and flags into the fragment
 * arguments, and onCreate reads them back into fields. onCreateView then fills the inflated layout
 * from those fields. Each button click is passed to the listener with the button's DialogInterface
 * constant, and only the positive button closes the dialog here.
 */
package com.melvanex.Quran.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvanex.Quran.R;

public class BookmarkDialog extends BaseDialog implements View.OnClickListener {
	private static final String TITLE = "title";
	private static final String TITLE_GEN = "title gen";
	private static final String NOTE = "note";
	private static final String SHOW_CHECK_MARK = "show check mark";
	private static final String SHOW_SHARE = "show share";
	private String title;
	private String titleGeneral;
	private String note;
	private boolean showCheckMark;
	private boolean showShare;
	/**
	 * Kept outside the arguments bundle, so it exists only when set through newInstance or
	 * setListener, and onClick needs it to be set.
	 */
	private DialogInterface.OnClickListener listener;
	private Button button;

	public static BookmarkDialog newInstance(String title, String titleGeneral,
			String note, DialogInterface.OnClickListener listener,
			boolean showCheckMark, boolean showShare) {
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(TITLE_GEN, titleGeneral);
		args.putString(NOTE, note);
		args.putBoolean(SHOW_CHECK_MARK, showCheckMark);
		args.putBoolean(SHOW_SHARE, showShare);

		BookmarkDialog fragment = new BookmarkDialog();
		fragment.setListener(listener);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.title = getArguments().getString(TITLE);
		this.titleGeneral = getArguments().getString(TITLE_GEN);
		this.note = getArguments().getString(NOTE);
		this.showCheckMark = getArguments().getBoolean(SHOW_CHECK_MARK);
		this.showShare = getArguments().getBoolean(SHOW_SHARE);
	}

	public void setListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Looks up views in the fragment's content view, so it works only after onCreateView has
	 * returned.
	 */
	public View findViewById(int id) {
		return getView().findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_bookmark_new, container,
				false);
		((TextView) view.findViewById(R.id.bookmark_title_dialog))
				.setText(title);
		((EditText) view.findViewById(R.id.bookmark_title))
				.setText(titleGeneral);
		((EditText) view.findViewById(R.id.bookmark_note)).setText(note);

		// With showCheckMark false, the do-not-show control is set to GONE, so it also takes no
		// space in the layout.
		if (!showCheckMark) {
			view.findViewById(R.id.bookmark_do_not_show).setVisibility(
					View.GONE);
		}

		Button ok = (Button) view.findViewById(android.R.id.button1);
		Button nope = (Button) view.findViewById(android.R.id.button2);
		Button share = (Button) view.findViewById(android.R.id.button3);
		
		share.setVisibility(showShare ? View.VISIBLE : View.GONE);		
		
		// Giving the buttons the DialogInterface constants as ids lets onClick pass v.getId()
		// straight to the listener as its "which" value; for example, the ok button reports
		// BUTTON_POSITIVE.
		ok.setId(DialogInterface.BUTTON_POSITIVE);
		ok.setOnClickListener(this);
		nope.setId(DialogInterface.BUTTON_NEGATIVE);
		nope.setOnClickListener(this);
		share.setId(DialogInterface.BUTTON_NEUTRAL);
		share.setOnClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onClick(View v) {
		// The listener hears every button first; negative and neutral clicks leave the dialog
		// open, and the listener decides what happens next.
		listener.onClick(getDialog(), v.getId());
		if (v.getId() == DialogInterface.BUTTON_POSITIVE & isAdded()) {
			dismiss();
		}
	}
}
