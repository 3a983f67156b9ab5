/*
 * Drives the control bar: every button in the control_panel layout sends its click to the host
 * activity through ControlPanelListener. Four navigation buttons act as a radio group. The chosen
 * one is recorded in currentGlowing (1 surahs, 2 index, 3 bookmarks, 4 search), saved with the
 * mode in onSaveInstanceState and re-applied in onViewCreated. setViewMode switches between media
 * and bookmark controls and decides whether the commentary button may appear. setPanesWeight sizes
 * the three panels for orientation and tablet view mode, and updateMediaButtons reskins two
 * buttons while audio plays.
 */
package com.melvanex.Quran.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melvanex.Quran.MusicService;
import com.melvanex.Quran.R;
import com.melvanex.Quran.TabletActivity;
import com.melvanex.Quran.util.SharedPreferencesUtil;
import com.melvanex.Quran.view.CheckableImageButton;

public class ControlPanelFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Modes for setViewMode. currentMode starts at 0, which matches none of them, so until a mode
	 * is set setViewMode only refreshes the commentary button.
	 */
	public static final int MODE_DEFAULT = 1;
	public static final int MODE_INTRODUCTION = 2;
	public static final int MODE_BOOKMARK = 3;

	private int currentMode;
	/**
	 * 0 means no navigation button has been chosen; 1 to 4 map to buttons as in restoreGlowing.
	 */
	private int currentGlowing;

	/**
	 * Cleared by MODE_INTRODUCTION; even when true, showCommentaryButton still hides the button in
	 * portrait.
	 */
	private boolean showCommentaryButton = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			currentGlowing = savedInstanceState.getInt("glowing");
			currentMode = savedInstanceState.getInt("mode");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mode", currentMode);
		outState.putInt("glowing", currentGlowing);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View retval = inflater.inflate(R.layout.control_panel, container, false);

		retval.findViewById(R.id.control_surahs).setOnClickListener(this);
		retval.findViewById(R.id.control_az).setOnClickListener(this);
		retval.findViewById(R.id.control_bookmarks).setOnClickListener(this);
		retval.findViewById(R.id.control_search).setOnClickListener(this);

		retval.findViewById(R.id.control_bookmark_add).setOnClickListener(this);
		retval.findViewById(R.id.control_previous).setOnClickListener(this);
		retval.findViewById(R.id.control_play_pause).setOnClickListener(this);
		retval.findViewById(R.id.control_next).setOnClickListener(this);
		retval.findViewById(R.id.control_share).setOnClickListener(this);

		retval.findViewById(R.id.control_bookmark_open).setOnClickListener(this);
		retval.findViewById(R.id.control_bookmark_delete).setOnClickListener(
				this);
		retval.findViewById(R.id.control_bookmark_edit).setOnClickListener(this);
		retval.findViewById(R.id.control_bookmark_share).setOnClickListener(
				this);

		retval.findViewById(R.id.control_commentary).setOnClickListener(this);
		retval.findViewById(R.id.control_overflow).setOnClickListener(this);
		retval.findViewById(R.id.control_sync).setOnClickListener(this);

		return retval;
	}

	/**
	 * Re-applies the mode and highlight restored in onCreate to the newly inflated views, then
	 * sizes the panels from the stored tablet view mode.
	 */
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		setViewMode(currentMode);
		// Restore previous glowing
		restoreGlowing();

		setPanesWeight(SharedPreferencesUtil.getTabletViewMode(getActivity()));

		showCommentaryButton();
	}

	/**
	 * Values other than 1 to 4, including 0, leave the buttons as they are.
	 */
	private void restoreGlowing() {
		if (currentGlowing == 1)
			checkButton(R.id.control_surahs);
		else if (currentGlowing == 2)
			checkButton(R.id.control_az);
		else if (currentGlowing == 3)
			checkButton(R.id.control_bookmarks);
		else if (currentGlowing == 4)
			checkButton(R.id.control_search);
	}

	/**
	 * Requires the view to exist; the button is visible only outside portrait and only when the
	 * current mode allows it.
	 */
	public void showCommentaryButton() {
		if (showCommentaryButton
				&& getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			getView().findViewById(R.id.control_commentary).setVisibility(
					View.VISIBLE);
		} else {
			getView().findViewById(R.id.control_commentary).setVisibility(
					View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Navigation buttons record their glowing number before being checked, so the highlight
		// survives recreation. The commentary button is checked without clearing navigation
		// buttons, and every other button only forwards the click.
		int viewId = v.getId();

		if (viewId == R.id.control_surahs) {
			currentGlowing = 1;
			checkButton(viewId);
			((ControlPanelListener) getActivity()).onShowSurahPressed(v);
		} else if (viewId == R.id.control_az) {
			currentGlowing = 2;
			checkButton(viewId);
			((ControlPanelListener) getActivity()).onShowIndexPressed(v);
		} else if (viewId == R.id.control_bookmarks) {
			currentGlowing = 3;
			checkButton(viewId);
			((ControlPanelListener) getActivity()).onShowBookmarksPressed(v);
		} else if (viewId == R.id.control_search) {
			currentGlowing = 4;
			checkButton(viewId);
			((ControlPanelListener) getActivity()).onShowSearchPressed(v);
		} else if (viewId == R.id.control_bookmark_add) {
			((ControlPanelListener) getActivity()).onAddToBookmarkPressed(v);
		} else if (viewId == R.id.control_previous) {
			((ControlPanelListener) getActivity()).onPreviousPressed(v);
		} else if (viewId == R.id.control_play_pause) {
			((ControlPanelListener) getActivity()).onPlayPausePressed(v);
		} else if (viewId == R.id.control_next) {
			((ControlPanelListener) getActivity()).onNextPressed(v);
		} else if (viewId == R.id.control_share) {
			((ControlPanelListener) getActivity()).onSharePressed(v);
		} else if (viewId == R.id.control_bookmark_open) {
			((ControlPanelListener) getActivity()).onBookmarkOpenPressed(v);
		} else if (viewId == R.id.control_bookmark_delete) {
			((ControlPanelListener) getActivity()).onBookmarkDeletePressed(v);
		} else if (viewId == R.id.control_bookmark_edit) {
			((ControlPanelListener) getActivity()).onBookmarkEditPressed(v);
		} else if (viewId == R.id.control_bookmark_share) {
			((ControlPanelListener) getActivity()).onBookmarkSharePressed(v);
		} else if (viewId == R.id.control_commentary) {
			checkButton(viewId);
			((ControlPanelListener) getActivity()).onShowCommentaryPressed(v);
		} else if (viewId == R.id.control_overflow) {
			((ControlPanelListener) getActivity()).onShowOverflowPressed(v);
		} else if (viewId == R.id.control_sync) {
			((ControlPanelListener) getActivity()).onSyncPressed(v);
		}
	}

	/**
	 * Clears only the four navigation buttons; the commentary button keeps its state.
	 */
	public void uncheckAll() {
		((CheckableImageButton) getView().findViewById(R.id.control_surahs))
				.setChecked(false);
		((CheckableImageButton) getView().findViewById(R.id.control_az))
				.setChecked(false);
		((CheckableImageButton) getView().findViewById(R.id.control_bookmarks))
				.setChecked(false);
		((CheckableImageButton) getView().findViewById(R.id.control_search))
				.setChecked(false);
	}

	public void uncheckButton(int id) {
		((CheckableImageButton) getView().findViewById(id)).setChecked(false);
	}

	/**
	 * For navigation ids the four buttons are cleared first, so only the given one stays checked.
	 * The commentary id skips that step, leaving navigation highlights alone and ending with
	 * commentary checked.
	 */
	public void checkButton(int id) {
		if (id != R.id.control_commentary) {
			uncheckAll();
			((CheckableImageButton) getView().findViewById(id))
					.setChecked(true);
		} else {
			uncheckButton(R.id.control_commentary);
			((CheckableImageButton) getView().findViewById(id))
					.setChecked(true);
		}
	}

	/**
	 * Lets the activity move the highlight while keeping currentGlowing in step. Pass the number
	 * restoreGlowing maps to the same id, e.g. R.id.control_az with 2, or a restore after
	 * recreation lights a different button.
	 */
	public void checkButton(int id, int currentGlowing) {
		this.currentGlowing = currentGlowing;
		checkButton(id);
	}

	/**
	 * MODE_INTRODUCTION hides panel2 with INVISIBLE so it keeps its space, removes the dividers,
	 * and leaves the media and bookmark groups as the previous mode set them. Each branch sets the
	 * commentary flag before the final refresh applies it.
	 */
	public void setViewMode(int mode) {
		currentMode = mode;
		View panel1 = getView().findViewById(R.id.control_panel1);
		View panel2 = getView().findViewById(R.id.control_panel2);
		View media = getView().findViewById(R.id.control_media);
		View bookmark = getView().findViewById(R.id.control_bookmark);
		View panel3 = getView().findViewById(R.id.control_panel3);
		View divider1 = getView().findViewById(R.id.control_divider_1);
		View divider2 = getView().findViewById(R.id.control_divider_2);

		if (mode == MODE_DEFAULT) {
			panel1.setVisibility(View.VISIBLE);
			panel2.setVisibility(View.VISIBLE);
			panel3.setVisibility(View.VISIBLE);
			media.setVisibility(View.VISIBLE);
			bookmark.setVisibility(View.GONE);
			divider1.setVisibility(View.VISIBLE);
			divider2.setVisibility(View.VISIBLE);
			showCommentaryButton = true;
		} else if (mode == MODE_INTRODUCTION) {
			panel1.setVisibility(View.VISIBLE);
			panel2.setVisibility(View.INVISIBLE);
			panel3.setVisibility(View.VISIBLE);
			divider1.setVisibility(View.GONE);
			divider2.setVisibility(View.GONE);
			showCommentaryButton = false;
		} else if (mode == MODE_BOOKMARK) {
			panel1.setVisibility(View.VISIBLE);
			panel2.setVisibility(View.VISIBLE);
			panel3.setVisibility(View.VISIBLE);
			media.setVisibility(View.GONE);
			bookmark.setVisibility(View.VISIBLE);
			divider1.setVisibility(View.VISIBLE);
			divider2.setVisibility(View.VISIBLE);
			showCommentaryButton = true;
		}

		showCommentaryButton();
	}

	/**
	 * Does nothing before the view exists. Each set of weights sums to 1: landscape is 0.25 + 0.42
	 * + 0.33 for MODE_LANDSCAPE_NO_LEFT or MODE_LANDSCAPE_MIDDLE, otherwise 0.25 + 0.4 + 0.35.
	 * Portrait is 5/15 + 5/9 + 1/9, i.e. 1/3 + 2/3. Any orientation other than landscape gets the
	 * portrait values.
	 */
	public void setPanesWeight(int mode) {
		if (getView() != null) {
			LinearLayout panel1 = (LinearLayout) getView().findViewById(
					R.id.control_panel1);
			LinearLayout panel2 = (LinearLayout) getView().findViewById(
					R.id.control_panel2);
			LinearLayout panel3 = (LinearLayout) getView().findViewById(
					R.id.control_panel3);

			// The same params object is edited and set back on each panel, because setLayoutParams
			// makes the parent lay out again with the new weight.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) panel1.getLayoutParams();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.weight = 0.25f;
			} else {
				params.weight = 5 / 15f;
			}
			panel1.setLayoutParams(params);

			params = (LinearLayout.LayoutParams) panel2.getLayoutParams();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (mode == TabletActivity.MODE_LANDSCAPE_NO_LEFT || mode == TabletActivity.MODE_LANDSCAPE_MIDDLE) {
					params.weight = 0.42f;
				} else {
					params.weight = 0.4f;
				}
			} else {
				params.weight = 5 / 9f;
			}
			panel2.setLayoutParams(params);

			params = (LinearLayout.LayoutParams) panel3.getLayoutParams();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (mode == TabletActivity.MODE_LANDSCAPE_NO_LEFT || mode == TabletActivity.MODE_LANDSCAPE_MIDDLE) {
					params.weight = 0.33f;
				} else {
					// Default values
					params.weight = 0.35f;
				}
			} else {
				params.weight = 1 / 9f;
			}
			panel3.setLayoutParams(params);
		}
	}

	/**
	 * While playing, the bookmark-add and share buttons show recitation and repeat icons, but
	 * their clicks still reach onAddToBookmarkPressed and onSharePressed. The share button's
	 * checked state follows MusicService.getRepeatCount() > 1 in both states, e.g. a count of 1
	 * leaves it unchecked.
	 */
	public void updateMediaButtons(boolean isPlaying) {
		ImageButton play_pause = (ImageButton) getView().findViewById(
				R.id.control_play_pause);
		ImageButton left = (ImageButton) getView().findViewById(
				R.id.control_bookmark_add);
		CheckableImageButton right = (CheckableImageButton) getView()
				.findViewById(R.id.control_share);

		right.setChecked(MusicService.getRepeatCount() > 1);

		if (isPlaying) {
			play_pause.setImageResource(R.drawable.pause);
			left.setImageResource(R.drawable.recitation);
			right.setImageResource(R.drawable.repeat);
		} else {
			play_pause.setImageResource(R.drawable.play);
			left.setImageResource(R.drawable.bookmark_add);
			right.setImageResource(R.drawable.share);
		}
	}

	/**
	 * Every panel click is forwarded through one of these. The host activity is cast to this type
	 * on each click, so a host that lacks it throws ClassCastException at the first press.
	 */
	public interface ControlPanelListener {
		public void onShowSurahPressed(View v);

		public void onShowIndexPressed(View v);

		public void onShowBookmarksPressed(View v);

		public void onShowSearchPressed(View v);

		public void onAddToBookmarkPressed(View v);

		public void onPreviousPressed(View v);

		public void onPlayPausePressed(View v);

		public void onNextPressed(View v);

		public void onSharePressed(View v);

		public void onBookmarkOpenPressed(View v);

		public void onBookmarkDeletePressed(View v);

		public void onBookmarkEditPressed(View v);

		public void onBookmarkSharePressed(View v);

		public void onShowCommentaryPressed(View v);

		public void onShowOverflowPressed(View v);

		public void onSyncPressed(View v);
	}
}
