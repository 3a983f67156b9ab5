/*
 * Shows commentary HTML in a WebView, either as a translucent full-screen dialog or embedded in
 * the layout, depending on showAsDialog. The commentary name comes from the ARG_FILE argument,
 * from setComment, or from saved state. onCreate reads the text with Utils.readComment, and
 * onCreateView puts it into a string-resource HTML template before loading it. The scroll position
 * is saved as a fraction of content height and reapplied shortly after each page load. On tablets,
 * close and dismiss events go to the host activity through CommentListener.
 */
package com.melvanex.Quran.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvanex.Quran.R;
import com.melvanex.Quran.Utils;

public class CommentFragment extends DialogFragment implements
		View.OnClickListener {

	private String text = "";
	public static final String ARG_FILE = "file";
	private boolean showAsDialog = true;
	private WebView webView;

	/**
	 * Name handed to Utils.readComment; it is set by setComment or restored from state, and it is
	 * what onSaveInstanceState persists to reload the text.
	 */
	private String fileUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps text, fileUrl and showAsDialog across configuration changes
		// without going through the Bundle.
		if (getResources().getBoolean(R.bool.is_tablet))
			setRetainInstance(true);

		// Priority: the ARG_FILE argument wins, then a name given to setComment before creation,
		// then saved state; with none of them the text stays empty.
		if (getArguments() != null) {
			text = Utils.readComment(getActivity(), getArguments().getString(
					ARG_FILE));

		} else if (!TextUtils.isEmpty(fileUrl)) {
			text = Utils.readComment(getActivity(), fileUrl);

		} else if (savedInstanceState != null) {
			fileUrl = savedInstanceState.getString("fileUrl");
			text = Utils.readComment(getActivity(), fileUrl);

		} else {
			text = "";

		}
		if (savedInstanceState != null)
			showAsDialog = savedInstanceState.getBoolean("showAsDialog");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a fraction so it can be applied to whatever content height the reloaded page
		// has, e.g. scrollY 600 over height 2000 saves 0.3.
		outState.putFloat("webviewscrollposition", (webView.getScrollY())
				/ (float) webView.getContentHeight());
		outState.putString("fileUrl", fileUrl);
		outState.putBoolean("showAsDialog", showAsDialog);
	}

	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		int resId = R.layout.commentary;
		if (showAsDialog) {
			resId = R.layout.commentary_dialog;
		} else {
			resId = R.layout.commentary;
		}

		View retval = inflater.inflate(resId, container, false);

		webView = (WebView) retval.findViewById(R.id.commentary_text);

		webView.setBackgroundColor(Color.TRANSPARENT);

		// Reads textSize in pixels from the style returned by Utils.GetFontSize and divides it by
		// density for the WebView font settings, e.g. 36 px at density 2.0 gives 18.
		final int[] textSizeAttr = new int[] { android.R.attr.textSize };
		final TypedArray a = getActivity().obtainStyledAttributes(
				Utils.GetFontSize(getActivity()), textSizeAttr);
		final int textSize = a.getDimensionPixelSize(0, -1);

		a.recycle();
		webView.getSettings().setDefaultFontSize(
				(int) (textSize / getResources().getDisplayMetrics().density));

		webView.getSettings().setUseWideViewPort(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webView.getSettings()
					.setDefaultFixedFontSize(
							(int) (textSize / getResources()
									.getDisplayMetrics().density));
			webView.getSettings().setMinimumFontSize(
					(int) (textSize / getResources().getDisplayMetrics().density));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}

		// Returning true consumes the long press, so the WebView's default long-press handling
		// does not start.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// The dialog and embedded layouts use different templates, with the commentary text passed
		// as the format argument; the asset base URL makes relative references in the HTML load
		// from the app's assets.
		int pattern = showAsDialog ? R.string.commentary_dialog_pattern
				: R.string.commentary_pattern;

		webView.loadDataWithBaseURL("file:///android_asset/", getString(
				pattern, text), "text/html", "utf-8", null);

		retval.findViewById(R.id.commentary_close).setOnClickListener(this);

		return retval;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Waits 300 ms after a page finishes and scrolls to the saved fraction of the new content
		// height. The Bundle captured at view creation is reused for every later load in this
		// view, including loads from setComment; with no saved state nothing scrolls.
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);

				Runnable runnable = new Runnable() {
					public void run() {
						if (savedInstanceState != null)

						{
							webView.scrollTo(
									0,
									(int) (webView.getContentHeight() * savedInstanceState
											.getFloat("webviewscrollposition")));
						}
					}
				};

				if (webView != null)
					webView.postDelayed(runnable, 300);
				else if (view != null)
					view.postDelayed(runnable, 300);

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});

		// Custom user agent string for the commentary page
		webView.getSettings().setUserAgentString("lol");

	}

	/**
	 * On tablets the activity is told the commentary closed, and the fragment is dismissed only
	 * when shown as a dialog; on phones it is always dismissed.
	 */
	@Override
	public void onClick(View v) {

		if (getResources().getBoolean(R.bool.is_tablet)) {
			((CommentListener) getActivity()).onCloseCommentary();
			if (showAsDialog)
				dismiss();
		} else
			dismiss();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public int getTheme() {
		return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
	}

	/**
	 * Only a tablet dialog reports its dismissal, and only while still attached to an activity.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (showAsDialog && getActivity() != null
				&& getResources().getBoolean(R.bool.is_tablet))
			((CommentListener) getActivity()).onDialogDismiss();
	}

	/**
	 * With an attached activity and a created WebView, the new commentary is read and shown at
	 * once. Otherwise only the name is stored for onCreate, where an ARG_FILE argument still takes
	 * precedence.
	 */
	public void setComment(String file) {
		if (getActivity() != null && webView != null) {
			fileUrl = file; // saved with the state
			text = Utils.readComment(getActivity(), file);
			int pattern = showAsDialog ? R.string.commentary_dialog_pattern
					: R.string.commentary_pattern;
			webView.loadDataWithBaseURL("file:///android_asset/", getString(
					pattern, text), "text/html", "utf-8", null);
		} else {
			// Read later in onCreate
			fileUrl = file;
		}
	}

	public String getComment() {
		return text;
	}

	/**
	 * Must be set before onCreateView to choose the layout and template; a value in saved state
	 * replaces it in onCreate.
	 */
	public void setShowAsDialog(boolean showAsDialog) {
		this.showAsDialog = showAsDialog;
	}

	public boolean isShowAsDialog() {

		return showAsDialog;
	}

	/**
	 * Implemented by the host activity on tablets; onClick and onDismiss cast the activity to it.
	 */
	public interface CommentListener {
		public void onCloseCommentary();

		public void onDialogDismiss();
	}
}
