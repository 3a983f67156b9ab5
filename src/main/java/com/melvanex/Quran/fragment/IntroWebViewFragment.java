/*
 * Shows one introduction as HTML in a WebView, with the title taken from the provider row.
 * onCreate reads the body through Utils.readIntroduction and takes the content URI from the
 * arguments, the fileUrl field, saved state or the intent, in that order. loadData then resolves
 * the row. onCreateView wraps the text in a theme-dependent string pattern and sizes the WebView
 * fonts from the user's font style. onViewCreated installs a client that restores scrolling and
 * routes verse links, then setIntro reloads the body by id with links added. On tablets the
 * instance is retained, and the host must be a TabletActivity that implements
 * IntroFragment.IntroListener.
 */
package com.melvanex.Quran.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;
import com.melvanex.Quran.TabletActivity;
import com.melvanex.Quran.Utils;
import com.melvanex.Quran.util.SharedPreferencesUtil;

public class IntroWebViewFragment extends Fragment {
	/**
	 * Current introduction row; each loadData closes it and replaces it.
	 */
	private Cursor introCursor;
	private int introId;
	private int currentTheme;
	private int fontSize;
	
	/**
	 * HTML body inserted into the commentary pattern; left empty when no source supplies one.
	 */
	private String text = "";
	
	/**
	 * Argument key for the file name read through Utils.readIntroduction.
	 */
	public static final String ARG_FILE = "file";

	private TextView introTitle;
	private WebView webView;
	/**
	 * In this class it is assigned only from saved state, but it is also written to saved state
	 * and preferences.
	 */
	private String fileUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentTheme = Utils.InitTheme(getActivity());		
		
		fontSize = Utils.GetFontSize(getActivity());
		
		if(getResources().getBoolean(R.bool.is_tablet)) { 
			setRetainInstance(true);  
		}

		Uri contentUri;
		// When none of the first three sources applies, the URI comes from the intent and the body
		// stays empty until setIntro fills it.
		if (getArguments() != null) {
			text = Utils.readIntroduction(getActivity(), getArguments().getString(ARG_FILE));
			contentUri = getArguments().getParcelable("contentUri");
		} else if (!TextUtils.isEmpty(fileUrl)) {
			contentUri = getActivity().getIntent().getData();
			text = Utils.readIntroduction(getActivity(), fileUrl);
		} else if (savedInstanceState != null) {
			contentUri = savedInstanceState.getParcelable("contentUri");
			fileUrl = savedInstanceState.getString("fileUrl");
			text = Utils.readIntroduction(getActivity(), fileUrl);
		} else {
			contentUri = getActivity().getIntent().getData();
			text = "";
		}
		loadData(contentUri);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll position is saved as a fraction of content height, so it survives a change in
		// height; for example, scrollY 600 of 2400 saves 0.25.
		outState.putFloat("webviewscrollposition", (float) webView.getScrollY() / webView.getContentHeight());
		outState.putString("fileUrl", fileUrl);
		outState.putParcelable("contentUri", ContentUris.withAppendedId(QuranProvider.INTRO_URI, introId));
	}

	/**
	 * The previous cursor is closed before the new query. The URI must end in a numeric id, and an
	 * empty result finishes the activity.
	 */
	public void loadData(Uri contentUri) {
		introId = Integer.valueOf(contentUri.getLastPathSegment());
		if (introCursor != null) introCursor.close();
		introCursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
		if (!introCursor.moveToFirst()) {
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.intro_webview, container, false);

		webView = (WebView) view.findViewById(R.id.intro_text);
		webView.setBackgroundColor(Color.TRANSPARENT);
		introTitle = (TextView) view.findViewById(R.id.activity_title);
		
		// Reads textSize from the style returned by GetFontSize, or -1 if the style has none. It
		// is divided by density before it reaches the WebView settings; for example, 24 px at
		// density 1.5 gives 16.
		final int[] textSizeAttr = new int[] {android.R.attr.textSize};
		final int indexOfAttrTextSize = 0;
		TypedArray a = getActivity().obtainStyledAttributes(
				Utils.GetFontSize(getActivity()), textSizeAttr);
		int textSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
		a.recycle();
		webView.getSettings().setDefaultFontSize((int) (textSize/getResources().getDisplayMetrics().density));
		webView.getSettings().setUseWideViewPort(false);
		// From KITKAT on, the default, fixed and minimum sizes all get the same value, so page CSS
		// cannot shrink the text below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webView.getSettings().setDefaultFixedFontSize((int) (textSize/getResources().getDisplayMetrics().density));
			webView.getSettings().setMinimumFontSize((int) (textSize/getResources().getDisplayMetrics().density));
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING );
		}

		// Returning true consumes long presses, so the WebView's own long-press handling never
		// runs.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
				
		// The Green theme uses the dialog pattern; the body text goes in as its format argument.
		int commentaryPattern = (currentTheme == R.style.Quran_Green) ? R.string.commentary_dialog_pattern : R.string.commentary_pattern;
		
		final String mimeType = "text/html";
        final String encoding = "utf-8";
        // With this base URL, relative references in the HTML resolve against the app's assets.
        final String rootUrl = "file:///android_asset/";
        webView.loadDataWithBaseURL(rootUrl, getString(commentaryPattern, text) , mimeType, encoding, null);

		return view;
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		webView.setWebViewClient(new WebViewClient ()	{
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Restore the saved relative scroll position once the content has been laid out
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						 // This is the bundle given to onViewCreated; when it is null, as on first
						 // display, the page stays at the top.
						 if (savedInstanceState != null) {
							 webView.scrollTo(0, (int) (webView.getContentHeight() * savedInstanceState.getFloat("webviewscrollposition")));
						 }
					}
				};
				// Falls back to the callback's view when the field has been cleared.
				if (webView!= null){
					webView.postDelayed(runnable, 300);
				} else if (view != null) {
					view.postDelayed(runnable, 300);
				}
			}
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Link URLs must end in chapter/verse; for example, ".../2/255" gives chapter 2
				// and verse 255. Non-numeric segments make parseInt throw on tablets.
				String[] chapterVerses = url.split("/");
				String chapter = chapterVerses[chapterVerses.length - 2];
				String verse = chapterVerses[chapterVerses.length - 1];

				if(getResources().getBoolean(R.bool.is_tablet)) {
					((IntroFragment.IntroListener) getActivity()).onVerseSelected(Integer.parseInt(chapter), Integer.parseInt(verse));
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
	 	        // Returning true stops the WebView from navigating to the link itself.
	 	        return true;
	 	        }
			@Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        }
		});

		// Replaces the body loaded in onCreateView with the id-based text, now passed through
		// Utils.linkify.
		setIntro(introId);
	}

	private void updateContent() {		
		// introTitle is set only in onCreateView, so this guards calls made before the view
		// exists.
		if (introTitle != null) {
			introTitle.setText(introCursor.getString(introCursor.getColumnIndex("name")));
		}
		
		if(getResources().getBoolean(R.bool.is_tablet)) { 
			((TabletActivity) getActivity()).updateTitle(getString(R.string.introduction));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Utils.DetectThemeChange(getActivity(), currentTheme);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferencesUtil.saveLastVisitedScreen(getActivity(), "introduction");
		SharedPreferencesUtil.saveLastIntroduction(getActivity(), introId);
		// fileUrl may still be null here if no saved state supplied it.
		SharedPreferencesUtil.saveFileUrl(getActivity(), fileUrl);
	}

	/**
	 * The body is reloaded only when both the activity and the WebView exist; the cursor and the
	 * title are updated either way.
	 */
	public void setIntro(int id) {
		Uri contentUri = ContentUris.withAppendedId(QuranProvider.INTRO_URI, id);
		loadData(contentUri);
		
		if(getActivity()!= null && webView != null) {
			text = Utils.readIntroduction(introId);
			final String mimeType = "text/html";
			final String encoding = "utf-8";
			final String rootUrl = "file:///android_asset/";
			String needetText = Utils.linkify(getString((currentTheme == R.style.Quran_Green) ? R.string.commentary_dialog_pattern : R.string.commentary_pattern, text));
			webView.loadDataWithBaseURL(rootUrl, needetText, mimeType, encoding, null);
		}
		updateContent();
	}

}
