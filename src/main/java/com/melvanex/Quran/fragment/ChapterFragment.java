/*
 * Shows one chapter's verses as a selectable list and drives recitation playback, bookmarking and
 * sharing for the selected verse. onCreate turns the incoming chapter or verse URI into a chapter
 * id and opens the chapter and verse cursors. onViewCreated then calls initLayout, which builds
 * the title, a VersesAdapter and the fast-scroll overlay from those cursors. The selected row is
 * held in selectedVersePosition, shared by list taps, the media buttons and the MusicService
 * broadcast receiver, and setSelected moves it onto a real verse row. A chapter change in place
 * goes through handleVerseChange, which swaps both cursors and reruns initLayout; on tablets the
 * media panel is hidden and the host activity receives title, commentary and control state
 * instead.
 */
package com.melvanex.Quran.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melvanex.Quran.ChapterActivity;
import com.melvanex.Quran.MusicService;
import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;
import com.melvanex.Quran.TabletActivity;
import com.melvanex.Quran.Utils;
import com.melvanex.Quran.backup.OnSyncClickListener;
import com.melvanex.Quran.dialog.BookmarkDialog;
import com.melvanex.Quran.dialog.ChooseRecitorDialog;
import com.melvanex.Quran.util.SharedPreferencesUtil;
import com.melvanex.Quran.view.ChapterTextView;
import com.melvanex.Quran.view.CheckableImageButton;
import com.melvanex.Quran.view.FastScrollerView;

/**
 * Implements View.OnClickListener so one onClick serves the media panel, the chapter arrows and
 * the items of the overflow popup built by Utils.createPopupWindow.
 */
public class ChapterFragment extends Fragment implements View.OnClickListener {
	private int chapterId;
	private ListView verseList;
	private VersesAdapter adapter;
	/**
	 * Row position in verseCursor, and so in the list, whose only extra view is a trailing footer;
	 * -1 means no selection. Rows include heading rows whose verse column is 0 or less, which
	 * setSelected skips.
	 */
	private int selectedVersePosition = -1;
	/**
	 * Arabic verse text keyed by verse number, loaded only when is_arabic_in_english is set.
	 */
	private SparseArray<String> arabicVerse;
	/**
	 * Arabic chapter titles keyed by chapter id, loaded once in onCreate under the same resource
	 * check.
	 */
	private SparseArray<String> arabicTitles;
	private SimpleCursorAdapter fastChapterChangeAdapter;
	private BookmarkDialog bookmarkDialog;
	private AlertDialog shareDialog;
	/**
	 * Set by setParameters when it is called before the fragment is attached; onViewCreated
	 * applies pendingChapterId and pendingVerseId once and clears it.
	 */
	private boolean pendingVerseChange = false;
	private int pendingChapterId;
	private int pendingVerseId;
	/**
	 * _id of the verse row named by an incoming verse URI; it stays 0 for chapter URIs, and
	 * onViewCreated selects it only on a fresh start.
	 */
	private int scrollId;
    /**
     * Repeat-count menu built once in onCreate and shown from the overflow button while a
     * recitation runs.
     */
    private PopupWindow popupWindow;
    /**
     * Overflow menu created anew on each overflow click when nothing is playing; kept so onPause
     * and onClick can dismiss it.
     */
    private PopupWindow overflowWindow;
    /**
     * Theme in effect at creation, compared in onResume by Utils.DetectThemeChange.
     */
    private int currentTheme;
    /**
     * Passed to setTextAppearance for every verse row, so it holds a text style resource rather
     * than a size.
     */
    private int fontSize;
    /**
     * Bundle given to onCreate; non-null means the fragment is being restored, so onViewCreated
     * skips the initial scroll.
     */
    private Bundle savedState;

    /**
     * Commentary file references keyed by verse number; key 0 is used when no verse is selected,
     * and the values go to Utils.readComment, CommentFragment or the tablet listener.
     */
    private SparseArray<String> commentaries;
	/**
	 * Both cursors are replaced by handleVerseChange. verseCursor is shared by the adapter, the
	 * overlay and the selection code, and each of them moves it to the row it needs before
	 * reading.
	 */
	private Cursor verseCursor;
	private Cursor chapterCursor;
	private OnSyncClickListener onSyncClickListener;

	/**
	 * Receives the import_bookmarks click from the overflow popup; if never set, that click does
	 * nothing.
	 */
	public void setOnSyncClickListener(OnSyncClickListener onSyncClickListener) {
		this.onSyncClickListener = onSyncClickListener;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so onViewCreated can tell a fresh start from a restore.
		savedState = savedInstanceState;
    	if(savedInstanceState!=null){
    		selectedVersePosition = savedInstanceState.getInt("selectedPosition");
    	}
    	// The repeat menu is measured with unspecified specs so the PopupWindow can be sized to
    	// its content before it has a parent.
    	View view = LayoutInflater.from(getActivity()).inflate(R.layout.repeatmenu, null);
    	view.findViewById(R.id.repeat_1).setOnClickListener(repeatCountListener);
    	view.findViewById(R.id.repeat_2).setOnClickListener(repeatCountListener);
    	view.findViewById(R.id.repeat_3).setOnClickListener(repeatCountListener);
    	view.findViewById(R.id.repeat_4).setOnClickListener(repeatCountListener);
    	
    	view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    	popupWindow = new PopupWindow(view, view.getMeasuredWidth(), view.getMeasuredHeight(), true);
    	popupWindow.setOutsideTouchable(true);
    	popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.popup_menu_bg));
    	currentTheme = Utils.InitTheme(getActivity());
    	fontSize = Utils.GetFontSize(getActivity());

		// The URI comes from saved state first, then fragment arguments, then the activity intent;
		// saved state holds the chapter URI written by onSaveInstanceState.
		Uri contentUri = null;
		if(savedInstanceState != null){
			contentUri = savedInstanceState.getParcelable("contentUri");
		} else if(getArguments() != null) {
			contentUri = getArguments().getParcelable("contentUri");
		} else {
			contentUri = getActivity().getIntent().getData();
		}
		
		// Bookmark links are resolved to their chapter
		if (QuranProvider.uriMatcher.match(contentUri) == QuranProvider.URI_VERSE || QuranProvider.uriMatcher.match(contentUri) == QuranProvider.URI_VERSEID) {
			Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
			// A found verse row gives both the chapter and the _id to scroll to.
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				chapterId = cursor.getInt(cursor.getColumnIndex("chapter"));
				scrollId = cursor.getInt(cursor.getColumnIndex("_id"));
			} else if(QuranProvider.uriMatcher.match(contentUri) != QuranProvider.URI_VERSE) {
				cursor.close();
				getActivity().finish();
				return;
			} else {
				chapterId = Integer.parseInt(contentUri.getPathSegments().get(1));
			}
			cursor.close();
			
			// Rewriting to the chapter URI makes the check below and the chapter query treat a
			// verse link like a chapter link.
			contentUri=ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, chapterId);
		}

		// For chapter uris the last path segment is taken as the chapter id.
		if (QuranProvider.uriMatcher.match(contentUri) == QuranProvider.URI_CHAPTER || QuranProvider.uriMatcher.match(contentUri) == QuranProvider.URI_CHAPTERS) {
			chapterId = Integer.valueOf(contentUri.getLastPathSegment());
		}

		// Arabic titles do not depend on the chapter, so handleVerseChange later reloads only the
		// Arabic verses.
		if(getResources().getBoolean(R.bool.is_arabic_in_english)){
			arabicVerse = Utils.loadArabicVerses(getActivity(), chapterId);
			arabicTitles = Utils.loadArabicTitles(getActivity());
		}
		
		commentaries = Utils.loadCommentaries(getActivity(), chapterId);


		chapterCursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
		
		// An empty chapter cursor closes the activity before any view exists.
		if(!chapterCursor.moveToFirst()){
			getActivity().finish();
			return;
		}

		// The verse query filters on the _id read from the chapter row, which matches chapterId
		// for chapter URIs.
		verseCursor = getActivity().getContentResolver().query(QuranProvider.VERSES_URI, null,
				  "verses.chapter = " + chapterCursor.getString(chapterCursor.getColumnIndex("_id")),
				  null,
				  null);


		String[] projection = new String[] { "_id",
			"name",	"translation" };

		Cursor fastChapterChangeCursor = getActivity().
		getContentResolver().
		query(QuranProvider.CHAPTERS_URI,
			 projection,
			 null, null, null);
   	           
		// The view binder set in changeChapterDialog formats both bound views, so the row texts
		// come from it rather than from the raw columns.
		fastChapterChangeAdapter = new SimpleCursorAdapter(getActivity(), R.layout.fast_chapter_change_listitem,
			 						fastChapterChangeCursor,
			 						 projection,
			 						 new int[] {R.id.item_number, R.id.item_name});
	}

	/**
	 * Reflects chapter changes made in place, since handleVerseChange updates the field.
	 */
	public int getChapterId() {
		return chapterId;
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.chapter, container, false);

		// On tablets the phone media panel is hidden but stays in the layout, so
		// updateControlDrawable still finds its buttons with findViewById.
		if (getResources().getBoolean(R.bool.is_tablet)) {
			view.findViewById(R.id.media_panel).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.media_panel_bookmark).setOnClickListener(this);
			view.findViewById(R.id.media_panel_next).setOnClickListener(this);
			view.findViewById(R.id.media_panel_overflow).setOnClickListener(this);
			view.findViewById(R.id.media_panel_play_pause).setOnClickListener(this);
			view.findViewById(R.id.media_panel_previous).setOnClickListener(this);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		// initLayout needs getView(), so it runs here rather than in onCreateView.
		initLayout();

		// A linked verse is scrolled to only on a fresh start; a restore keeps
		// selectedVersePosition. The loop counts rows until the _id matches, then selects that row
		// with a forced scroll.
		if(savedState == null && scrollId > 0){
			verseCursor.moveToFirst();
			int i = 0;
			int columnIndex = verseCursor.getColumnIndex("_id");
			do{
				if(verseCursor.getInt(columnIndex) == scrollId){
					setSelected(i, true, false);
					break;
				}
				i++;
			} while(verseCursor.moveToNext());
		} else if(savedState == null && getActivity().getIntent().getExtras() != null) {
			int index = getActivity().getIntent().getExtras().getInt("scrollPosition", -1);
			int top = getActivity().getIntent().getExtras().getInt("top_offset", -1);
			verseList.setSelectionFromTop(index, top);
		}

		// Applies a change requested through setParameters before attachment, without forcing a
		// scroll.
		if(pendingVerseChange){
			pendingVerseChange = false;
			handleVerseChange(pendingChapterId, pendingVerseId, false);
		}
	}

	/**
	 * verseId 0 leaves no verse selected after a chapter switch; calls made while detached are
	 * dropped, unlike in setParameters.
	 */
	public void setChapter(int chapterId) {
		if (getActivity() != null) {
			handleVerseChange(chapterId, 0, false);
		}
	}

	/**
	 * While detached the request is stored for onViewCreated; once attached the change is applied
	 * at once with a forced scroll.
	 */
	public void setParameters(int chapterId, int verseId) {
		if(getActivity() == null){
			pendingVerseChange = true;
			this.pendingChapterId = chapterId;
			this.pendingVerseId = verseId;
		} else {
			handleVerseChange(chapterId, verseId, true);
		}
	}
	
	private void initLayout(){
		// The screen stays on while a chapter is shown.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The chapter cursor is read again from its first row on every call, including after
		// handleVerseChange replaces it.
		if(!chapterCursor.moveToFirst()){
			getActivity().finish();
			return;
		}

		// The title is the chapter number, a dot and the name, with the translation in brackets on
		// a second line.
		CharSequence chapterTitle = chapterCursor.getString(chapterCursor.getColumnIndex("_id")) + ". " +
				chapterCursor.getString(chapterCursor.getColumnIndex("name")) + "\n(" + 
				chapterCursor.getString(chapterCursor.getColumnIndex("translation")) + ")"; 

		// Tablets show the title through TabletActivity, so on tablets the host must be that
		// class.
		if(getResources().getBoolean(R.bool.is_tablet)){
			getView().findViewById(R.id.activity_title_wrapper).setVisibility(View.GONE);
			((TabletActivity)getActivity()).updateTitle(chapterTitle);
		} else {
			TextView titleBar = (TextView) getView().findViewById(R.id.activity_title);
			ImageView prevChapter = (ImageView) getView().findViewById(R.id.prev_chapter);
			ImageView nextChapter = (ImageView) getView().findViewById(R.id.next_chapter);
			
			prevChapter.setOnClickListener(this);
			nextChapter.setOnClickListener(this);
			
			// The first and last chapters (1 and 114) disable the arrow that would go past the
			// end; a chapter changed in place starts with both arrows enabled.
			prevChapter.setImageResource(R.drawable.arrow_prev_chapter);
			nextChapter.setImageResource(R.drawable.arrow_next_chapter);
			if(chapterId==1){
				prevChapter.setImageResource(R.drawable.arrow_prev_chapter_disabled);
				prevChapter.setClickable(false);
			} else if (chapterId==114){
				nextChapter.setImageResource(R.drawable.arrow_next_chapter_disabled);
				nextChapter.setClickable(false);
			}
			titleBar.setText(chapterTitle);
			titleBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeChapterDialog(v);
				}
			});
		} 
		
		verseList = (ListView) getView().findViewById(R.id.verses_list);
		verseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
		
		View footer = new View(getActivity());
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
											AbsListView.LayoutParams.MATCH_PARENT,
											getResources().getDimensionPixelSize(R.dimen.chapter_footer_height));
		footer.setLayoutParams(lp);
		// initLayout runs again on each chapter change in place, and the list keeps its footer.
		if (verseList.getFooterViewsCount() == 0)
			verseList.addFooterView(footer);
		
		// A new adapter is built on each call because handleVerseChange replaces verseCursor
		// before calling here.
		adapter = new VersesAdapter(verseCursor);
		// setShowArabic writes the value back to the same preference, so this call stores the
		// resource default the first time it is read.
		boolean showArabicVerses = SharedPreferencesUtil.getSharedPreferences(getActivity())
									.getBoolean("show_arabic_verses", getResources().getBoolean(R.bool.is_arabic));
		adapter.setShowArabic(showArabicVerses);
		verseList.setAdapter(adapter);
		verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the selected row clears it only when nothing is playing, and during a
				// recitation the tap is ignored. Tapping another row selects it and, during a
				// recitation, restarts playback from it.
				if (position == selectedVersePosition) {
					if (!MusicService.isPlaying()) {
						setSelected(null);
					}
				} else {
					setSelected(view);
					if (MusicService.isPlaying()) {
						start();
					}
				}
			}
		});
		// Brings the play icon in line with a recitation already running in the service.
		if (MusicService.isPlaying()) {
			updateControlDrawable(true);
		}
		// setItemChecked is posted so it runs after the list has laid out with the new adapter.
		if(selectedVersePosition!=-1){
			verseList.setSelection(selectedVersePosition);
			verseList.post(new Runnable() {
                @Override
                public void run() {
                    verseList.setItemChecked(selectedVersePosition, true);
                }
            });
		}

		// Tablets are sent the commentary of the selected verse; with no selection getItemId(-1)
		// returns 0, so the key-0 entry is sent.
		if(getResources().getBoolean(R.bool.is_tablet))				
			((ChapterListener)getActivity()).onCommentarySelected(commentaries.get((int) adapter.getItemId(selectedVersePosition)));

		
		// The overlay is built from the current verseCursor, so it is rebuilt together with the
		// adapter.
		FastScrollerView fastScrollerView = (FastScrollerView)getView().findViewById(R.id.fast_scroller);
		fastScrollerView.setProvider(new OverlayProvider(verseCursor));
	}

	private void changeChapterDialog(View view) {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fast_chapter_change_dialog, null);

		final ListView chaptersList = (ListView) dialogView.findViewById(R.id.chapter_list_in_dialog);

		Button btnClose = (Button) dialogView.findViewById(R.id.fast_change_close);


		// The binder is set again each time the dialog opens; it returns true so the adapter does
		// no binding of its own.
		fastChapterChangeAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					
            @Override
            public boolean setViewValue(final View view, Cursor cursor, int columnIndex) {
                TextView tv = (TextView) view;
                final int viewId = view.getId();

                // Highlight the row of the current chapter
                int cId = Integer.parseInt(
                            	cursor.getString(
                           	    		cursor.getColumnIndex("_id")));

                // Both colours are set because list rows are recycled and a reused row would
                // otherwise keep the highlight; only the alpha differs.
                if(cId == chapterId){
                	if (tv.getParent() != null)
                		((ViewGroup) tv.getParent()).setBackgroundColor(Color.parseColor("#80adadad"));
                } else {
                	if (tv.getParent() != null)
                		((ViewGroup) tv.getParent()).setBackgroundColor(Color.parseColor("#00adadad"));
                }

                // item_number shows the chapter number with a dot, and item_name shows the
                // upper-cased name with the translation in brackets.
                if(viewId == R.id.item_number) {
                	tv.setText(
                 		cursor.getString(
                	    	cursor.getColumnIndex("_id")) + 
                	    		              ".");
                
                } else if (viewId == R.id.item_name){
                	tv.setText(
                		cursor.getString(
                			cursor.getColumnIndex("name")).toUpperCase() + " (" +
                				   cursor.getString(
                					cursor.getColumnIndex("translation")) + ")");
								
                }


                return true;
            }
        });
			        

        chaptersList.setAdapter(fastChapterChangeAdapter);
        
        // A focusable full-width popup, dismissed by the close button or by choosing a chapter.
        final PopupWindow pw = new PopupWindow(dialogView,
                                       ViewGroup.LayoutParams.MATCH_PARENT,
                                       ViewGroup.LayoutParams.WRAP_CONTENT,
                                       true);

        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.showAtLocation(dialogView, Gravity.CENTER_VERTICAL, 0, 0);
		
		btnClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				pw.dismiss();
			}
		});

		// The list is scrolled to the row at position chapterId, placed half a display height from
		// the top.
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		Point size = new Point();

		display.getSize(size);

		chaptersList.setSelectionFromTop(chapterId, size.y/2);

		chaptersList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
  
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Tablets hand the chosen row id to the host; phones open the chapter URI in a new
				// activity without finishing this one.
				if(getResources().getBoolean(R.bool.is_tablet)){
                	((ChapterListFragment.ChapterListListener)getActivity()).onChapterSelected((int) id);
                } else {
                	startActivity(new Intent(Intent.ACTION_VIEW, 
                		ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, id)));
                }
				pw.dismiss();
            }
        });
	}

	@Override
	public void onResume(){
		super.onResume();
		// A theme changed elsewhere is detected here by comparing it with the theme captured at
		// creation.
		Utils.DetectThemeChange(getActivity(), currentTheme);
		
    	// During a recitation the selection jumps to the verse the service is on, which may lie in
    	// another chapter.
    	if (MusicService.isPlaying()) {
			int chapterId = MusicService.getChapter();
			int verseId = MusicService.getVerse();
			handleVerseChange(chapterId, verseId, false);
			updateControlDrawable(true);
		} else {
			updateControlDrawable(false);
		}

		if(getResources().getBoolean(R.bool.is_tablet))				
			((ChapterListener)getActivity()).onCommentarySelected(commentaries.get((int) adapter.getItemId(selectedVersePosition)));
		
		// The receiver listens for these five actions only while resumed; onPause unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicService.EXTRA_ACTION_PLAYING);
		filter.addAction(MusicService.EXTRA_ACTION_COMPLETE);
		filter.addAction(MusicService.EXTRA_ACTION_ERROR);
		filter.addAction(MusicService.EXTRA_ACTION_PREPARING);
		filter.addAction(MusicService.EXTRA_ACTION_LOADING_LONG);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(musicReceiver, filter);
		// The notification is hidden while this screen is visible and shown again from onPause.
		MusicService.hideNotification(getActivity());
	}

	private BroadcastReceiver musicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the fragment is detached, the intent is broadcast again through the local
			// manager and no view is touched.
			if(getActivity() == null){
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				return;
			}
			
			// PLAYING clears the spinner marker, hides the spinner, then follows the service to
			// its chapter and verse.
			if (MusicService.EXTRA_ACTION_PLAYING.equals(intent.getAction())) {
				final View view = getView().findViewById(android.R.id.progress);
				view.setTag(null);
				view.setVisibility(View.GONE);
				int chapterId = intent.getExtras().getInt(MusicService.EXTRA_CHAPTER);
				int verseId = intent.getExtras().getInt(MusicService.EXTRA_VERSE);
				handleVerseChange(chapterId, verseId, false);
			} else if (MusicService.EXTRA_ACTION_COMPLETE.equals(intent.getAction())) {
				final View view = getView().findViewById(android.R.id.progress);
				view.setTag(null);
				view.setVisibility(View.GONE);
				setSelected(-1, false, false);
				stop();
			} else if (MusicService.EXTRA_ACTION_ERROR.equals(intent.getAction())) {
				final View view = getView().findViewById(android.R.id.progress);
				view.setTag(null);
				view.setVisibility(View.GONE);
				stop();
				// Phones report the failure through a ChapterActivity dialog; tablets show nothing
				// here.
				if (!getResources().getBoolean(R.bool.is_tablet)) {
					((ChapterActivity)getActivity()).showDialog(ChapterActivity.NO_WIFI_CONNECTION);
				}
			} else if (MusicService.EXTRA_ACTION_PREPARING.equals(intent.getAction())) {
				// The tag is a marker: the spinner appears only if it is still set a second later.
				// Any branch above, or updateControlDrawable(false), that clears it within 1000 ms
				// keeps a fast start from flashing the spinner.
				final View view = getView().findViewById(android.R.id.progress);
				view.setTag(new Object());
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (view.getTag() != null)
							view.setVisibility(View.VISIBLE);
					}
				}, 1000);
				// The selection moves to the verse being prepared before playback begins.
				int chapterId = intent.getExtras().getInt(MusicService.EXTRA_CHAPTER);
				int verseId = intent.getExtras().getInt(MusicService.EXTRA_VERSE);
				handleVerseChange(chapterId, verseId, false);
			} else if (MusicService.EXTRA_ACTION_LOADING_LONG.equals(intent.getAction())) {
				Toast.makeText(getActivity(), R.string.connection_too_low, Toast.LENGTH_LONG).show();
			}
		}
	};

/**
 * Updates the play, bookmark and overflow icons. Those buttons also change meaning with playback,
 * because addToBookmark and onClick check MusicService.isPlaying().
 */
private void updateControlDrawable(boolean playing) {
	
	if(getResources().getBoolean(R.bool.is_tablet))
		((ChapterListener)getActivity()).onUpdateControl(playing);
	
	ImageButton playpause = (ImageButton) getView().findViewById(R.id.media_panel_play_pause);
	ImageButton left = (ImageButton) getView().findViewById(R.id.media_panel_bookmark);
	CheckableImageButton right = (CheckableImageButton) getView().findViewById(R.id.media_panel_overflow);
	// The overflow button shows as checked whenever the repeat count is above 1, whether or not
	// anything is playing.
	right.setChecked(MusicService.getRepeatCount()>1);
	
	if(playing) {
		playpause.setImageResource(R.drawable.pause);
		left.setImageResource(R.drawable.recitation);
		right.setImageResource(R.drawable.repeat);
	} else {
		// Going to the stopped state also cancels any pending spinner by clearing its tag.
		View view = getView().findViewById(android.R.id.progress);
		view.setTag(null);
		view.setVisibility(View.GONE);
		playpause.setImageResource(R.drawable.play);
		left.setImageResource(R.drawable.bookmark);
		right.setImageResource(R.drawable.overflow);
	}
}

	/**
	 * Maps a list row view to its position; null clears the selection.
	 */
	private void setSelected(View view) {
		if (view == null) {
			setSelected(-1, false, false);
		} else {
			int position = verseList.getPositionForView(view);
			setSelected(position, false, false);
		}
	}

    /**
     * Position -2 starts at the last row. From the start row the cursor walks forward, or backward
     * when inverseDirection is set, to the first row whose verse is above 0, skipping heading
     * rows. If there is no such row, including for -1 or a position past the end, the selection is
     * cleared.
     */
    private void setSelected(int position, boolean forceMove, boolean inverseDirection) {
        boolean moved;
        if (position == -2)
            moved = verseCursor.moveToLast();
        else
            moved = verseCursor.moveToPosition(position);

        if (moved) {
            do {
                int verse = verseCursor.getInt(verseCursor.getColumnIndex("verse"));
                if (verse > 0) {
                    int newSelectedVersePosition = verseCursor.getPosition();
                    if (newSelectedVersePosition != selectedVersePosition) {
                        selectedVersePosition = newSelectedVersePosition;
                        // A new row is scrolled to only when it sits on or past an edge of the
                        // visible range and either a move is forced or a recitation runs, so taps
                        // on visible rows do not jump the list.
                        if ((selectedVersePosition >= verseList.getLastVisiblePosition() ||
                                selectedVersePosition <= verseList.getFirstVisiblePosition())) {
                            if (forceMove || MusicService.isPlaying()) {
                                verseList.setSelection(selectedVersePosition);
                            }
                        }
                    } else {
                        // Selecting the row that is already selected always scrolls to it.
                        verseList.setSelection(selectedVersePosition);
                    }
                    // Checking is posted so it takes effect after any layout caused by
                    // setSelection.
                    verseList.post(new Runnable() {
                        @Override
                        public void run() {
                            verseList.setItemChecked(selectedVersePosition, true);
                        }
                    });
                    if(getResources().getBoolean(R.bool.is_tablet))
                        ((ChapterListener)getActivity()).onCommentarySelected(commentaries.get((int) adapter.getItemId(selectedVersePosition)));
                    return;
                }
            } while (inverseDirection ? verseCursor.moveToPrevious() : verseCursor.moveToNext());
        }
        // No verse was found: tablets get the key-0 commentary, and the old row is unchecked.
        if(getResources().getBoolean(R.bool.is_tablet))
            ((ChapterListener)getActivity()).onCommentarySelected(commentaries.get(0));
        verseList.setItemChecked(selectedVersePosition, false);
        selectedVersePosition = -1;
    }

	@Override
	public void onPause(){
		super.onPause();
		// Open popups and dialogs are dismissed so none outlives the pause.
		if (popupWindow != null)
			popupWindow.dismiss();
		if (overflowWindow != null)
			overflowWindow.dismiss();
		if (bookmarkDialog != null)
			bookmarkDialog.dismiss();
		if (shareDialog != null)
			shareDialog.dismiss();
		// The saved verse is the selected row's _id, or -1 with no selection. The scroll is saved
		// as the first visible position plus the top offset of the first child, or 0 for an empty
		// list.
		int verseId = -1;
		if (verseCursor.moveToPosition(selectedVersePosition)) {
			verseId = verseCursor.getInt(verseCursor.getColumnIndex("_id"));
		}
		
		int top = (verseList.getChildAt(0) == null) ? 0 : verseList.getChildAt(0).getTop();
		SharedPreferencesUtil.saveLastChapter(getActivity(), chapterId, verseId, verseList.getFirstVisiblePosition(), top);
		SharedPreferencesUtil.saveLastVisitedScreen(getActivity(), "chapter");
		// Broadcasts go unseen while paused. A notification takes over during a recitation unless
		// the activity is finishing.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(musicReceiver);
		if (getActivity().isFinishing() == false && MusicService.isPlaying()) {
			MusicService.showNotification(getActivity(), true);
		}
	}
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		// The URI is rebuilt from the current chapterId, so a restore reopens the chapter reached
		// by in-place changes rather than the one first opened.
		outState.putInt("selectedPosition", selectedVersePosition);
		outState.putParcelable("contentUri", ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, chapterId));
    }

    private View.OnClickListener repeatCountListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each menu entry maps to a repeat count from 1 to 4; the icons are refreshed
			// afterwards so the overflow checked state follows the new count.
			switch(v.getId()){
			case R.id.repeat_1:
				MusicService.setRepeatCount(1);
				break;
			case R.id.repeat_2:
				MusicService.setRepeatCount(2);
				break;
			case R.id.repeat_3:
				MusicService.setRepeatCount(3);
				break;
			case R.id.repeat_4:
				MusicService.setRepeatCount(4);
				break;

			}
			popupWindow.dismiss();
			updateControlDrawable(MusicService.isPlaying());
		}
	};

	/**
	 * Heading rows, with verse 0 or less, cannot be bookmarked. Unless the do-not-show preference
	 * is set, a dialog prefilled with the row's existing title and note asks for details;
	 * otherwise an untitled bookmark is inserted at once.
	 */
	public void bookmarkVerse(int position) {
		verseCursor.moveToPosition(position);
		final int chapter = verseCursor.getInt(verseCursor.getColumnIndex("chapter"));
		final int verse = verseCursor.getInt(verseCursor.getColumnIndex("verse"));
		final int verseid = verseCursor.getInt(verseCursor.getColumnIndex("_id"));
    	if(verse>0){    	
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case AlertDialog.BUTTON_NEUTRAL:
						share();
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						if (bookmarkDialog != null)
							bookmarkDialog.dismiss();
						break;
					case AlertDialog.BUTTON_POSITIVE:
						// The do-not-show choice is saved only when ticked and is never cleared
						// here.
						boolean doNotShow = ((CheckBox) bookmarkDialog.findViewById(R.id.bookmark_do_not_show)).isChecked();
						if(doNotShow){
							SharedPreferences preferences = SharedPreferencesUtil.getSharedPreferences(getActivity());
							preferences.edit().putBoolean("bookmark_do_not_show", true).commit();
						}
						String title = ((EditText)bookmarkDialog.findViewById(R.id.bookmark_title)).getText().toString();
						String note  = ((EditText)bookmarkDialog.findViewById(R.id.bookmark_note)).getText().toString();
						addBookmark(verseid, chapter, verse, title, note);
						break;
					}
				}
			};
			
			if (SharedPreferencesUtil.getSharedPreferences(getActivity()).getBoolean("bookmark_do_not_show", false) == false) {
				String title = verseCursor.getString(verseCursor.getColumnIndex("title"));
				String note  = verseCursor.getString(verseCursor.getColumnIndex("note"));
				bookmarkDialog = Utils.getBookmarkDialog(getActivity(), 
														 getString(R.string.bookmark_title_pattern, chapter, verse),
														 title,
														 note,
														 listener, true, false);
				bookmarkDialog.show(getActivity().getFragmentManager(), getString(R.string.custom_dialog));
			} else {
				addBookmark(verseid, chapter, verse, null, null);
			}
    	}
    }

    private void addBookmark(int verseid, int chapter, int verse, String title, String note){
		ContentValues values = new ContentValues();
		values.put("verseid", verseid);
		values.put("chapter", chapter);
		values.put("verse", verse);
		values.put("title", title);
		values.put("note", note);
		getActivity().getContentResolver().insert(QuranProvider.BOOKMARKS_URI, values);
		// The cursor is requeried so bookmark_id, which getView reads for the bookmark mark,
		// reflects the insert.
		verseCursor.requery();
		adapter.notifyDataSetChanged();
		
		if(getResources().getBoolean(R.bool.is_tablet))
			((ChapterListener)getActivity()).onVerseBookmarked();
		
		Toast.makeText(getActivity(), getResources().getString(R.string.added_bookmark, chapter + ":" + verse), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the verse cursor again in place and redraws, without touching the selection or scroll.
     */
    public void reload() {
    	verseCursor.requery();
    	adapter.notifyDataSetChanged();
    }

    /**
     * Handle the change of the chapter and/or verse
     * 
     * @param chapterId The chapter id
     * @param verseId The verse id. -1 means the last verse, 0 means none select, >0 means the selected verse 
     * @param forceScroll Whether you need to force scroll to the new selected verse.
     */
	private void handleVerseChange(int chapterId, int verseId, boolean forceScroll) {
		// A chapter switch reloads the per-chapter data and both cursors before initLayout, which
		// builds its adapter and overlay from them. verseId -1 becomes the last row's verse
		// number, and 0 becomes -1, which matches no row, so nothing is selected.
		if (this.chapterId != chapterId) {
			this.chapterId = chapterId;
			if(getResources().getBoolean(R.bool.is_arabic_in_english)){
				arabicVerse = Utils.loadArabicVerses(getActivity(), this.chapterId);
			}
			commentaries = Utils.loadCommentaries(getActivity(), this.chapterId);

			Uri contentUri = ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI,
							 								chapterId);
			
			chapterCursor.close();
			chapterCursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);

			verseCursor.close();
			verseCursor =  getActivity().getContentResolver().query(QuranProvider.VERSES_URI, null, 
												  "verses.chapter = " + chapterId, 
												  null, 
												  null);
													
			if (verseId == -1) {
				verseCursor.moveToLast();
				verseId = verseCursor.getInt(verseCursor.getColumnIndex("verse")); 
			} else if (verseId == 0) {
				verseId = -1;
			}
			// The selection is set directly here; initLayout then scrolls to it and checks it.
			selectedVersePosition = findVersePosition(verseCursor, verseId);
			initLayout();
		} else {
			// Within the same chapter the selection moves only when the row differs. With verseId
			// 0 a heading row whose verse is 0 is matched if present, and setSelected then walks
			// forward to the next verse.
			int position = findVersePosition(verseCursor, verseId);
			if (position != selectedVersePosition) {
				setSelected(position, forceScroll, false);
			}
		}
	}

    /**
     * Wraps the text in a plain-text send intent shown behind a chooser.
     */
    private void share(String shareBody) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share using"));
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share:
			share();
			break;
		case R.id.prev_chapter:
			// The chapter arrows open the neighbouring chapter URI in a new activity and finish
			// this one.
			startActivity(new Intent(Intent.ACTION_VIEW, 
	        		ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, chapterId-1)));
	        getActivity().finish();
			break;
		case R.id.next_chapter: 
			startActivity(new Intent(Intent.ACTION_VIEW, 
	        		ContentUris.withAppendedId(QuranProvider.CHAPTERS_URI, chapterId+1)));
	        getActivity().finish();
			break;
		case R.id.hide_show_arabic:
			toggleArabicMode();
			break;
		case R.id.import_bookmarks:
			if (onSyncClickListener != null)
				onSyncClickListener.onSyncClick(v);
			break;
		case R.id.home:
		case R.id.close:
		case R.id.introduction:
			Utils.handlePopupWindowClick(getActivity(), v);
			break;
		case R.id.media_panel_bookmark:
			addToBookmark(v);
			break;
		case R.id.media_panel_previous:
			previous(v);	
			break;
		case R.id.media_panel_play_pause:
			playPause(v);			
			break;
		case R.id.media_panel_next:
			next();
			break;
		case R.id.media_panel_overflow:
			// With nothing playing, the general overflow popup opens, offset by the heights of the
			// fast scroller and title; during a recitation the repeat menu opens. Both return
			// early so the dismissal at the end does not close the popup just opened.
			if (!MusicService.isPlaying()) {
				overflowWindow = Utils.createPopupWindow(getActivity(), this, getView().findViewById(R.id.fast_scroller).getMeasuredHeight()+getView().findViewById(R.id.activity_title).getMeasuredHeight());
				overflowWindow.showAsDropDown(v);
				return;
			}
			selectRepeatCount(v);
			return;
		default:
			// Other items open the context menu anchored to the overflow button
			View view = getView().findViewById(R.id.media_panel_overflow);
			// The clicked id travels in the tag, and the context menu is registered only for this
			// one opening.
			view.setTag(v.getId());
			registerForContextMenu(view);
			getActivity().openContextMenu(view);
			unregisterForContextMenu(view);
			break;
		}
		// Any other handled item closes the overflow popup it came from.
		if(overflowWindow!=null && overflowWindow.isShowing())
			overflowWindow.dismiss();
	}

	/**
	 * Flips the Arabic display and stores the new value through setShowArabic.
	 */
	public void toggleArabicMode(){
		adapter.setShowArabic(!adapter.isShowArabic());
		adapter.notifyDataSetChanged();
	}

	public void selectRepeatCount(View v) {
		popupWindow.showAsDropDown(v);
	}

	/**
	 * With no reciter stored, meaning the preference is below 0, the reciter chooser opens instead
	 * of playback. Otherwise playback starts at the selected verse, or at the first verse when
	 * none is selected, because setSelected(0) skips any leading heading rows.
	 */
	public void playPause(View v) {
		if (MusicService.isPlaying()) {
			stop();
		} else {
			int reciter = SharedPreferencesUtil.getSharedPreferences(getActivity()).getInt("reciter", -1);
			if (reciter < 0) {
				v.setTag(R.id.choose_recitor);
				registerForContextMenu(v);
				ChooseRecitorDialog.newInstance().
					show(getActivity().getFragmentManager(), getString(R.string.custom_dialog));
				unregisterForContextMenu(v);
			} else {
				if (selectedVersePosition == -1) {
					setSelected(0, true, false);
				} else {
					setSelected(selectedVersePosition, true, false);
				}
				start();
			}
		}
	}

	/**
	 * During a recitation the service moves back. Otherwise, on verse 1 of any chapter but the
	 * first, the last verse of the previous chapter is selected. Else the selection steps back
	 * over heading rows; with nothing selected, -1 - 1 = -2, so the last verse is chosen.
	 */
	public void previous(View v) {
		if (MusicService.isPlaying()) {
			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_PREVIOUS);
			getActivity().startService(intent);
		} else {
			int position = findVersePosition(verseCursor, 1);
			if (chapterId > 1 && selectedVersePosition == position) {
				handleVerseChange(chapterId-1, -1, false);
			} else {
				setSelected(selectedVersePosition - 1, true, true);
			}	
		}
	}

	/**
	 * The same button bookmarks the selected verse when idle and opens the reciter chooser during
	 * a recitation, matching the icon set by updateControlDrawable.
	 */
	public void addToBookmark(View v) {
		if (!MusicService.isPlaying()) {
			if (selectedVersePosition != -1)
				bookmarkVerse(selectedVersePosition);
		} else {
			registerForContextMenu(v);
			ChooseRecitorDialog.newInstance().show(getActivity().getFragmentManager(), getString(R.string.custom_dialog));
			unregisterForContextMenu(v);
		}
	}

	/**
	 * A fresh row view is built only to ask whether the verse has commentary. If it does, the user
	 * chooses between the text alone and the text followed by the commentary converted from HTML.
	 */
	public void share() {
		if (selectedVersePosition != -1) {
			verseCursor.moveToPosition(selectedVersePosition);
			final int chapter = verseCursor.getInt(verseCursor.getColumnIndex("chapter"));
		    final int verse = verseCursor.getInt(verseCursor.getColumnIndex("verse"));
		    final String text = verseCursor.getString(verseCursor.getColumnIndex("text"));
		    ChapterTextView view = (ChapterTextView) adapter.getView(selectedVersePosition, null, verseList);
			if (!view.isNoted()) {
				share(chapter+":"+verse+". "+text);
			} else {
				shareDialog = new AlertDialog.Builder(getActivity())
				.setMessage("Do you want to share this verse with commentary?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// commentaries is keyed by verse number, the same key getView uses for the
						// commentary mark.
						String commentary = Utils.readComment(getActivity(), commentaries.get(verse));
						share(chapter+":"+verse+". "+text+"\n\n"+Html.fromHtml(commentary));
					}
				})
				.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(chapter+":"+verse+". "+text);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
			}
		}
	}

	/**
	 * Scans linearly from before the first row and returns the first row whose verse equals
	 * verseId, or -1. The cursor is left on the match or past the end, so callers move it before
	 * reading.
	 */
	private int findVersePosition(Cursor cursor, int verseId) {
    	int verse;
		int position = -1;
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			verse = cursor.getInt(cursor.getColumnIndex("verse"));
			if (verse == verseId) {
				position = cursor.getPosition();
				break;
			}
		}
		return position;
	}

	/**
	 * With no selection, playback is stopped instead; otherwise the service starts at the selected
	 * row's chapter and verse.
	 */
	private void start() {
		if (selectedVersePosition == -1) {
			stop();
		} else {
			updateControlDrawable(true);
			verseCursor.moveToPosition(selectedVersePosition);
			int chapter = verseCursor.getInt(verseCursor.getColumnIndex("chapter"));
			int verse   = verseCursor.getInt(verseCursor.getColumnIndex("verse"));
			MusicService.start(getActivity(), chapter, verse);
		}
	}

	/**
	 * During a recitation the service advances. Otherwise, on the last row of any chapter before
	 * 114, verse 1 of the next chapter is selected. Else the selection moves forward: from none,
	 * -1 + 1 = 0 selects the first verse, and past the last row of chapter 114 the selection
	 * clears.
	 */
	public void next(){
		if (MusicService.isPlaying()) {
			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_NEXT);
			getActivity().startService(intent);
		} else {
			if (chapterId < 114 && selectedVersePosition == verseCursor.getCount()-1) {
				handleVerseChange(chapterId+1, 1, false);
			} else {
				setSelected(selectedVersePosition + 1, true, false);
			}
		}
	}

	/**
	 * Resets the icons, tells the service to stop, then stops the service itself.
	 */
	public void stop() {
		updateControlDrawable(false);
		MusicService.stop(getActivity());
		getActivity().stopService(new Intent(getActivity(), MusicService.class));
	}

	/**
	 * Reads rows straight from the cursor given at construction; initLayout builds a new adapter
	 * whenever verseCursor changes.
	 */
	private class VersesAdapter extends BaseAdapter {
		private Cursor cursor;
		private boolean showArabic = true;

		public VersesAdapter(Cursor c) {
			this.cursor = c;
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Returns the verse number, not the row _id, so the result can key commentaries; position
		 * -1 maps to 0.
		 */
		@Override
		public long getItemId(int position) {
			long id;
			if (position == -1) {
				id = 0;
			} else {
				cursor.moveToPosition(position);
				id = cursor.getLong(cursor.getColumnIndex("verse"));
			}
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = new ChapterTextView(parent.getContext());
			}
			
	        ChapterTextView tv = (ChapterTextView) convertView;

	        try{
	        	cursor.moveToPosition(position);
	        } catch(Exception e){
	        	Utils.OutputException(e);
	        	return tv;
	        }
	              
	        final int verse = cursor.getInt(cursor.getColumnIndex("verse"));	        
	        final String text = cursor.getString(cursor.getColumnIndex("text")); 
			
			// A non-zero bookmark_id marks the row as bookmarked.
			tv.setBookmarked(cursor.getLong(cursor.getColumnIndex("bookmark_id")) != 0);

			// Verse rows and the first row can show a commentary mark; other heading rows never
			// do.
			if (verse > 0 || position == 0) {
				tv.setNoted(commentaries.get(verse) != null);
			} else {
				tv.setNoted(false);
			}

			// Phones open the commentary in a CommentFragment dialog only when a file exists;
			// tablets pass the lookup to the host even when it is null.
			tv.setOnShowCommentListener(new ChapterTextView.onShowCommentListener() {
				@Override
				public void onShowComment() {
					if (!getResources().getBoolean(R.bool.is_tablet)) {
						String file = commentaries.get(verse);
						if (file != null) {
				    		Bundle bundle = new Bundle();
				    		bundle.putString("file", file);
				    		DialogFragment commentaryDialogFragment = new CommentFragment();
							commentaryDialogFragment.setArguments(bundle);
				    		commentaryDialogFragment.show(getFragmentManager(), null);
						}
					} else {
						((ChapterListener)getActivity()).onShowCommentary(commentaries.get(verse));
					}
				}
			});
			

			tv.setGravity(Gravity.START);
			StringBuilder stringBuilder = new StringBuilder();
			String arabText = "";

			// Chapters 1 and 9 are left out of the bismillah split below.
			boolean bismillah = !(chapterId==1||chapterId==9);

			CharSequence rowText = "";
	        // The resource check comes before the map lookups, and both maps are loaded only when
	        // it holds, so the lookups never run on unloaded maps.
	        if (isShowArabic() &&
	        	getResources().getBoolean(R.bool.is_arabic_in_english) &&
	        	arabicVerse.get(verse) != null && verse > 0) 		        	 
	        	arabText = arabicVerse.get(verse);

	        // Heading rows take the Arabic chapter title unless their text mentions part, section
	        // or portion, in any letter case.
	        if (isShowArabic() &&
	        	getResources().getBoolean(R.bool.is_arabic_in_english) &&
	        	arabicTitles.get(chapterId) != null && 
	        	verse == 0 && !text.toLowerCase().contains("part ") && !text.toLowerCase().contains("section ") && !text.toLowerCase().contains("portion "))
	        	arabText = arabicTitles.get(chapterId);

	        // Arabic text is drawn at 1.3 times the base size.
	        SpannableString arabicSpan = new SpannableString(arabText);
	        arabicSpan.setSpan(new RelativeSizeSpan(1.3f), 0, arabicSpan.length(), 0);
	        
	        tv.setBackgroundResource(R.drawable.chapter_bg);
	        
			// Verse rows get a number prefix, so verse 5 starts with "5. ", and keep start
			// alignment; heading rows are centred.
			if (verse > 0) {
				stringBuilder.append(verse).append(". ");
			} else {
				tv.setGravity(Gravity.CENTER);
			}
	        stringBuilder.append(text);

	        if(arabicSpan.length() != 0) {
				if (verse == 0) {
					if (bismillah) {
						// The heading is split on this phrase so the Arabic bismillah can be
						// inserted before it. This happens only when the phrase appears exactly
						// once, giving two parts; otherwise rowText stays empty.
						String[] parts = stringBuilder.toString().split("With the name of");
						if (parts.length == 2) {
							String verse0 = parts[0];
							String bismillahVerse = "With the name of"+parts[1];
							SpannableString bismillahArab = new SpannableString(Utils.loadBismillah(parent.getContext()));
	 						bismillahArab.setSpan(new RelativeSizeSpan(1.3f), 0, bismillahArab.length(), 0);
							rowText = TextUtils.concat( arabicSpan, "\n", Html.fromHtml(verse0), bismillahArab, "\n", Html.fromHtml(bismillahVerse));
						}
					} else {
						// In chapters 1 and 9 the heading shows the Arabic title above the English
						// text, with no bismillah inserted.
						rowText = TextUtils.concat( arabicSpan, "\n", Html.fromHtml(stringBuilder.toString()));
					}
				} else {
					rowText = TextUtils.concat( arabicSpan, "\n", Html.fromHtml(stringBuilder.toString()));
				}
			} else {
				// Without Arabic text the row is only the English text parsed as HTML.
				rowText = Html.fromHtml(stringBuilder.toString());
			}
	       
            tv.setText(rowText);
            // The style is applied again on each bind so recycled rows pick it up.
            tv.setTextAppearance(parent.getContext(), fontSize);

			return convertView;
		}
		
		/**
		 * Writes the choice to the preferences on every call.
		 */
		public void setShowArabic(boolean showArabic) {
			SharedPreferences preferences = SharedPreferencesUtil.getSharedPreferences(getActivity());
			preferences.edit().putBoolean("show_arabic_verses", showArabic).commit();
			this.showArabic = showArabic;
		}
		
		public boolean isShowArabic() {
			return showArabic;
		}
	}
	
	/**
	 * Callbacks the host activity implements on tablet layouts; the fragment casts getActivity()
	 * to this type wherever is_tablet holds.
	 */
	public interface ChapterListener {
		public void onVerseBookmarked();
		public void onShowCommentary(String file);
		public void onCommentarySelected(String file);
		public void onUpdateControl(boolean isPlaying);
	}

    /**
     * Indexes only verse rows, so the fast scroller counts verses and not headings. For example,
     * rows [heading, verse 1, verse 2] give the entries 0→1 and 1→2.
     */
    private class OverlayProvider implements FastScrollerView.FastScrollOverlayProvider {
        private final SparseIntArray verses;

        private OverlayProvider(Cursor verseCursor) {
            verses = new SparseIntArray(verseCursor.getCount());
            int verseIndex = verseCursor.getColumnIndex("verse");
            int versesCount = 0;
            
			for (int i = 0; i < verseCursor.getCount(); i++) {
				if(verseCursor.moveToPosition(i) && verseCursor.getInt(verseIndex)>0)
                	verses.put(versesCount++, i);
			}
        }

        @Override
        public int getCount() {
            return verses.size();
        }

        @Override
        public CharSequence getMessage(int position) {
            // The label is the entry index plus one, not the stored verse number.
            String verseNum = String.valueOf(position+1);
            return TextUtils.expandTemplate(getResources().getText(R.string.chapter_overlay_pattern), verseNum);
        }

        @Override
        public void moveToPosition(int position) {
            // Jumps the list to the row stored for the entry.
            verseList.setSelection(verses.get(position));
        }
    }
}
