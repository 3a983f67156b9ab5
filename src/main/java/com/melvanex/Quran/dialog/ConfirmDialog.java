/*
 * Shows a yes/no confirmation with a title and a message. newInstance stores the texts in the
 * fragment arguments and sets the listener directly. onCreate reads the texts back and closes the
 * dialog when no listener is present. Each button click is passed to the listener with its
 * DialogInterface constant, and only the positive button dismisses the dialog here.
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
import android.widget.TextView;

import com.melvanex.Quran.R;

public class ConfirmDialog extends BaseDialog implements View.OnClickListener {
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String OK_BUTTON = "ok button";
	private static final String CANCEL_BUTTON = "cancel button";
	private String title;
	private String message;
	private String buttonOk;
	private String buttonCancel;
	private boolean showCheckMark;
	/**
	 * Set only through newInstance or setListener and not kept in the arguments, which is why
	 * onCreate checks it.
	 */
	private DialogInterface.OnClickListener listener;

	/**
	 * The parameters are stored under different keys: buttonOk under OK_BUTTON, and note under
	 * CANCEL_BUTTON and under MESSAGE, the text the dialog shows.
	 */
	public static ConfirmDialog newInstance(String title, String buttonOk,
			String note, DialogInterface.OnClickListener listener,
			boolean showCheckMark) {
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(OK_BUTTON, buttonOk);
		args.putString(CANCEL_BUTTON, note);
		args.putString(MESSAGE, note);

		ConfirmDialog fragment = new ConfirmDialog();
		fragment.setListener(listener);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.title = getArguments().getString(TITLE);
		this.message = getArguments().getString(MESSAGE);
		this.buttonOk = getArguments().getString(OK_BUTTON);
		this.buttonCancel = getArguments().getString(CANCEL_BUTTON);
		// Re-created by the framework, the dialog has lost its host's listener and closes, as the
		// hosts close their dialogs when they pause.
		if (listener == null)
			dismiss();
	}

	public void setListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Valid only once onCreateView has returned a view.
	 */
	public View findViewById(int id) {
		return getView().findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_confirm, container, false);
		((TextView) view.findViewById(R.id.dialog_title)).setText(title);
		((TextView) view.findViewById(R.id.text)).setText(message);

		Button ok = (Button) view.findViewById(android.R.id.button1);
		Button nope = (Button) view.findViewById(android.R.id.button2);

		// The buttons take the DialogInterface constants as ids so onClick can pass v.getId() as
		// the "which" value; for example, the cancel button reports BUTTON_NEGATIVE.
		ok.setId(DialogInterface.BUTTON_POSITIVE);
		ok.setOnClickListener(this);
		nope.setId(DialogInterface.BUTTON_NEGATIVE);
		nope.setOnClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A transparent window background leaves only the inflated layout's own drawing visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onClick(View v) {
		// Negative clicks leave the dialog open, so the listener decides whether to close it.
		listener.onClick(getDialog(), v.getId());
		if (v.getId() == DialogInterface.BUTTON_POSITIVE & isAdded()) {
			dismiss();
		}
	}
}
