/*
 * An Android practice-screen view: it sizes its layout from the screen, builds the tempo and
 * hand-mode popups, checks and downloads lesson files, plays lesson audio, and reports practice
 * results to a delegate. The constructor reads density and orientation, and initMetrics then fills
 * the shared BoardMetrics that the popup builders and dialogs read. Button looks come from the
 * viewStates table, filled by registerButtonImages and read by the on, off, pressed and disabled
 * helpers. Static PracticeState fields carry hand mode, mirror and the note table to other
 * classes. Many hooks are empty here and meant to be overridden.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.ServerConfig;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.common.PracticeState;
import com.zennolia.xsrmservice.common.ScreenScale;
import com.zennolia.xsrmservice.holy.hview.NewKeyBoardView;
import com.zennolia.xsrmservice.holy.popupdialog.ChangeHandModePopup;
import com.zennolia.xsrmservice.holy.popupdialog.ResourcesDownloadFailedPopup;
import com.zennolia.xsrmservice.network.HttpUtil;
import com.zennolia.xsrmservice.view.RoundCornerImageView;
import com.zennolia.xsrmservice.view.XSScoreHorizontalScrollView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PracticeView extends View implements XSRMPracticeViewInterface, View.OnTouchListener,
		DownloadTask.DownloadListener, XSScoreHorizontalScrollView.OnScrollChangedListener {
	/**
	 * Set to a Configuration orientation constant by the constructor and onConfigurationChanged;
	 * stays -1 when the display rotation matches none of the four known values.
	 */
	protected int orientation = -1;
	/**
	 * Shared sizes read by the layout and popup methods; computeLayoutMetrics fills it, so
	 * initMetrics must run before any popup is built.
	 */
	protected BoardMetrics metrics = new BoardMetrics();
	/**
	 * Held weakly so the view does not keep a finished activity alive; read only through
	 * getParentRef.
	 */
	protected WeakReference<Activity> activityRef;
	protected ImageView ivHandMode;
	protected TextView tvHandMode;
	protected ImageView ivHelp;
	protected ImageView ivRepeat;
	protected ImageView ivToggle;
	protected ImageView ivLeftHand;
	protected TextView tvLeftHand;
	protected ImageView ivBothHands;
	protected TextView tvBothHands;
	protected ImageView ivRightHand;
	protected TextView tvRightHand;
	protected TextView tvTempoValue;
	protected ImageView ivSubtract;
	protected ImageView ivPlus;
	protected AnimatedPopup tempoPopup;
	protected AnimatedPopup handPopup;
	/**
	 * Views shown or hidden together by setPrimaryViewsVisible; null entries are skipped.
	 */
	List<View> primaryViews = new ArrayList<View>();
	List<View> secondaryViews = new ArrayList<View>();
	private boolean scrollable = true;
	/**
	 * Volatile because the long-press repeat loop reads it from posted runnables while touch
	 * listeners clear it on release.
	 */
	volatile boolean longPressing;
	TextView tvTempo;
	protected NewKeyBoardView keyboardView;
	protected int bookId;
	protected int pieceId;
	protected int phraseCount;
	protected int phraseIndex = 0;
	protected MediaPlayer player = new MediaPlayer();
	protected List<Integer> phraseIndices = new ArrayList<Integer>();
	protected Set<Integer> skippedIndices = new HashSet<Integer>();
	protected Set<Integer> markedIndices = new HashSet<Integer>();
	protected boolean toggleOn = false;
	protected boolean mirrorOn = false;
	protected boolean paused = false;
	/**
	 * Current tempo, kept inside minTempo..maxTempo by increaseTempo and decreaseTempo; it starts
	 * at 56, the same text createTempoPopup puts in tvTempo.
	 */
	int tempo = 56;
	int maxTempo = 120;
	int minTempo = 30;
	/**
	 * Chosen hand mode: 1 shows the right-hand state, 2 the left-hand state and 3 both hands, as
	 * updateHandModeUi maps them.
	 */
	protected int handMode = 3;
	/**
	 * Hand modes the current piece allows; updateHandModeUi ANDs it with handMode, and
	 * onHandModeClick refuses the popup when it is 1 or 2.
	 */
	protected int lastHandMode = 3;
	protected int totalPracticeTime = 0;
	/**
	 * Maps a view to {normal, pressed, disabled} resource ids; a disabled id of 0 means the view
	 * has no disabled look.
	 */
	protected HashMap<View, int[]> viewStates = new HashMap<View, int[]>();
	protected boolean downloading = false;
	protected Set<String> fileSuffixes = new HashSet<String>();
	protected ChangeHandModePopup changeHandPopup;
	protected DownloadTask downloadTask;
	protected XSRMPracticeResultDelegate resultDelegate;
	protected XSRMPracticeResult practiceResult;
	protected boolean ready;
	ImageView ivHintIcon;
	protected PlayCountState popupTheme;
	List<View> extraViews = new ArrayList<View>();
	/**
	 * Also overwritten by showToast with the last toast text, so it holds whatever message was
	 * shown most recently.
	 */
	protected String tempoHint = "检测到练习速度与暂停前不同，从头开始练习";
	protected boolean syncTempoText = false;
	protected boolean resultsCleared;
	protected boolean useDefaultHand = false;
	protected boolean practicing = false;
	protected boolean completed = false;
	protected boolean finishOnExit = true;
	protected boolean recording = false;
	/**
	 * Static, so the value is shared by every instance; submitResult copies it into results that
	 * have no end time.
	 */
	public static long pieceLengthMs = 20000L;
	int notifyBgRes = R.drawable.xs_roundcorner_notify;
	protected Settings subtractSpec;
	protected Settings addSpec;
	protected Settings tempoSpec;
	protected PracticeController practiceController;
	protected int failedDialogBgRes = R.drawable.resources_download_failed_dialog_bg;

	RoundCornerImageView ivCover;
	int coverSize;
	RelativeLayout layoutBase;
	View anchorView;
	LinearLayout layoutDownload;
	TextView tvDownloadHint;
	ProgressBar downloadProgress;
	protected RelativeLayout layoutRoot;
	TextView tvTempoLabel;
	ImageView ivRotateArrow;
	TextView tvStatus;
	Animation rotateUp;
	Animation rotateDown;

	protected AlertDialog messageDialog;
	protected AlertDialog queryDialog;
	Toast toast;

	/**
	 * Takes the activity and reads the display once; the layout itself waits for initMetrics,
	 * which needs the parent's measured size.
	 */
	public PracticeView(Activity activity) {
		super(activity);
		ServerConfig.baseUrl = "http://file.example";
		ServerConfig.dataPath = "app/data";
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// use the largest of the reported densities
		float maxDpi = dm.densityDpi;
		if (dm.xdpi > maxDpi) {
			maxDpi = dm.xdpi;
		}

		if (dm.ydpi > maxDpi) {
			maxDpi = dm.ydpi;
		}

		this.metrics.density = maxDpi;
		// From here on the activity is reached only through getParentRef, which also filters out a
		// finishing activity.
		this.activityRef = new WeakReference<Activity>(activity);
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		// Rotations 0 and 180 count as portrait, 90 and 270 as landscape; computeLayoutMetrics
		// picks its base sizes from this.
		if (rotation == android.view.Surface.ROTATION_0 || rotation == android.view.Surface.ROTATION_180) {
			orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
		} else if (rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_270) {
			orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		}

		// Turns the tempo arrow half a turn about its own centre in 250 ms; fillAfter keeps it
		// flipped after the animation ends.
		rotateDown = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateDown.setDuration(250);
		rotateDown.setFillBefore(false);
		rotateDown.setFillAfter(true);

		// Continues from 180 to 360 degrees so closing the popup finishes the turn instead of
		// snapping back.
		rotateUp = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateUp.setDuration(250);
		rotateUp.setFillBefore(true);    // 图片停留在动画结束前的位置
		rotateUp.setFillAfter(true);    // 图片停留在动画结束后的位置
		// Animation.RELATIVE_TO_SELF -- 动画相对于自身
	}

	/**
	 * Depends on logoHeight, so it must run after computeLayoutMetrics sets it; with logoHeight
	 * 114 the spacing is 342.
	 */
	protected void computeSpacing() {
		this.metrics.spacing = this.metrics.logoHeight * 3;
	}

	/**
	 * Call only after the parent has been laid out: getWidth and getHeight return 0 before that,
	 * which would make every scale and size 0.
	 */
	public void initMetrics(android.widget.RelativeLayout parent) {
		if (PracticeState.noteTable == null) {
			// Built once and cached in the static PracticeState.noteTable, so later views reuse
			// it; the last octave start is 109, and 109 + 9 = 118 is still in range.
			boolean[] noteTable = new boolean[119];

			// marks the black keys of every octave
			for (int i = 1; i < 119; i += 12) {
				// For the octave starting at 1 this marks 1, 3, 6, 8 and 10.
				noteTable[i] = true;
				noteTable[i + 2] = true;
				noteTable[i + 5] = true;
				noteTable[i + 7] = true;
				noteTable[i + 9] = true;
			}

			PracticeState.noteTable = noteTable;
		}

		// Each new screen starts unmirrored, whatever a previous view left in the shared state.
		PracticeState.mirror = false;
		PracticeState.skippedNotes.remove(31);
		// Without useDefaultHand the shared mode is forced to 3, the both-hands value, ignoring
		// the handMode field.
		PracticeState.handMode = !this.useDefaultHand ? 3 : this.handMode;
		parent.getId();
		int width = parent.getWidth();
		int height = parent.getHeight();
		this.metrics.width = width;
		this.metrics.height = height;
		this.computeLayoutMetrics();
	}

	/**
	 * Overridable factor applied to both axis scales in computeLayoutMetrics; 1.0 leaves them
	 * unchanged.
	 */
	protected double getDpiScale() {
		return 1.0;
	}

	/**
	 * Landscape side margin before scaling; computeLayoutMetrics multiplies it by scaleX, so 72
	 * becomes about 126 at a scaleX of 1.754.
	 */
	protected int getLandScapeSideMarginBaseSize() {
		return 72;
	}

	protected double getProgressMarginFactor() {
		return 0.04;
	}

	/**
	 * Turns the measured width and height into per-axis scales and then into fixed sizes; the
	 * smaller scale is used for the logo so it fits both directions.
	 */
	protected void computeLayoutMetrics() {
		double dpiScale = this.getDpiScale();
		int orientation = this.orientation;
		if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			// Portrait example 1080 x 2340: scaleX = 1080 / 750 = 1.44 and scaleY = 2340 / 1334 ≈
			// 1.754, so scale is 1.44.
			this.metrics.scaleX = this.metrics.width / 750D * dpiScale;
			this.metrics.scaleY = this.metrics.height / 1334D * dpiScale;
		} else {
			// Landscape swaps the divisors: 2340 x 1080 gives scaleX ≈ 1.754 and scaleY = 1.44, so
			// scale is again 1.44.
			this.metrics.scaleX = this.metrics.width / 1334D * dpiScale;
			this.metrics.scaleY = this.metrics.height / 750D * dpiScale;
		}
		this.metrics.scale = this.metrics.scaleX < this.metrics.scaleY ? this.metrics.scaleX : this.metrics.scaleY;

		if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			// With scale 1.44 the logo is about 114 high and, by the 1.4 ratio below, about 160
			// wide.
			this.metrics.logoHeight = 79.2D * this.metrics.scale;
			this.metrics.scoreHeight = 39.6D * this.metrics.scaleY;
			this.metrics.sideMargin = 31.68D * this.metrics.scaleX;
			this.metrics.labelHeight = 35.2D * this.metrics.scaleY;
			this.metrics.labelGap = 14.08D * this.metrics.scaleY;
			this.metrics.labelTextSize = 24.64D * this.metrics.scaleY;
			this.metrics.paddingSide = this.metrics.sideMargin;
			this.metrics.logoWidth = 1.4D * this.metrics.logoHeight;
			// These shared ratios use the same 1920 and 1200 divisors in both orientations, unlike
			// the scales above.
			ScreenScale.widthRatio = this.metrics.width / 1920D;
			ScreenScale.heightRatio = this.metrics.height / 1200D;
		} else {
			this.metrics.logoHeight = 90.0D * this.metrics.scale;
			// Half the logo height is taken off: for scaleY 1.44 and logoHeight 129.6 this is
			// 122.4 - 64.8 = 57.6.
			this.metrics.scoreHeight = 85.0D * this.metrics.scaleY - (this.metrics.logoHeight / 2D);
			this.metrics.sideMargin = (double) (this.getLandScapeSideMarginBaseSize()) * this.metrics.scaleX;
			this.metrics.labelHeight = 40D * this.metrics.scaleY;
			this.metrics.labelGap = 16D * this.metrics.scaleY;
			this.metrics.labelTextSize = 28D * this.metrics.scaleY;
			this.metrics.paddingSide = this.metrics.sideMargin;
			this.metrics.logoWidth = 1.4D * this.metrics.logoHeight;
			ScreenScale.widthRatio = this.metrics.width / 1920D;
			ScreenScale.heightRatio = this.metrics.height / 1200D;
		}

		this.computeSpacing();
		// Sum of the logo, score strip, label and gap heights; it is truncated to whole pixels for
		// the layout height below.
		double scoreTopMargin = this.metrics.logoHeight + this.metrics.scoreHeight + this.metrics.labelHeight + this.metrics.labelGap;
		int layoutHeight = (int) scoreTopMargin;
		double paddingLR = this.metrics.paddingSide + this.metrics.extraPadding;
		int paddingLeftRight = (int) paddingLR;
		Activity activity = this.getParentRef();
		if (activity == null) {
			return;
		}
		// Built once and kept in the field that the popup and download-hint builders add to;
		// screens that lay out a full-size root add it to their parent themselves.
		RelativeLayout layoutRoot = this.layoutRoot;
		if (layoutRoot == null) {
			layoutRoot = new RelativeLayout(activity);
			this.layoutRoot = layoutRoot;
		}

		layoutRoot.setBackgroundColor(-16776961);
		RelativeLayout.LayoutParams rlpRoot = new RelativeLayout.LayoutParams(-1, layoutHeight);

		layoutRoot.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
		layoutRoot.setLayoutParams(rlpRoot);
		layoutRoot.setId(9);
	}

	/**
	 * Back during an active download asks whether to stop it; otherwise it goes to the exit
	 * confirmation.
	 */
	@Override
	public void onBackPressed() {
		if (this.isDownloading()) {
			this.showQueryDialog("停止下载资源？", true, "停止下载", new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passing true detaches this view as listener before cancelling, so later
					// download callbacks do not reach it.
					PracticeView.this.cancelDownload(true);
					PracticeView.this.dismissQueryDialog();
				}
			}, "继续下载", new OnClickListener() {
				@Override
				public void onClick(View v) {
					PracticeView.this.dismissQueryDialog();
				}
			});
		} else {
			this.confirmExitPractice();
		}

	}

	/**
	 * All three must hold: the flag, a task object, and the task reporting that it is still
	 * loading.
	 */
	protected boolean isDownloading() {
		return this.downloading && this.downloadTask != null && this.downloadTask.loading;
	}

	/**
	 * Does nothing unless a download is in progress by the same test as isDownloading.
	 */
	protected void cancelDownload(boolean detachListener) {
		if (this.downloading && this.downloadTask != null && this.downloadTask.loading) {
			if (detachListener) {
				this.downloadTask.setListener(null);
				this.downloading = false;
			}

			this.downloadTask.cancel(true);
		}

	}

	@Override
	public void setTitle(String title) {

	}

	/**
	 * Takes the lesson's book and piece ids, which the XSRMService factories pass as the view's
	 * "width" and "height"; the lesson counts as one phrase, and the view is ready only for
	 * positive ids.
	 */
	public void setLessonIds(int bookId, int lessonId) {
		this.bookId = bookId;
		this.pieceId = lessonId;
		phraseCount = 1;
		ready = bookId > 0 && lessonId > 0;
	}

	/**
	 * A phraseCount of -1 accepts any index; otherwise an out-of-range index falls back to 0, e.g.
	 * index 7 with 5 phrases becomes 0.
	 */
	public void setStartIndex(int index) {
		int count = this.phraseCount;
		if (count != -1 && (index < 0 || index >= count)) {
			index = 0;
		}

		this.phraseIndex = index;
	}

	/**
	 * Flips the flag, publishes it in PracticeState.mirror and then calls the hook; setViewOn and
	 * setViewOff act only on views registered in viewStates.
	 */
	protected void toggleMirror() {
		this.mirrorOn = !this.mirrorOn;
		if (this.mirrorOn) {
			this.setViewOn(null);
		} else {
			this.setViewOff(null);
		}

		PracticeState.mirror = this.mirrorOn;
		this.onMirrorChanged();
	}

	protected void onMirrorChanged() {

	}

	/**
	 * The tempo popup is closed through toggleTempoPopup so its arrow rotates back too; the hand
	 * popup is toggled directly.
	 */
	private void dismissPopups() {
		if (this.handPopup != null && this.handPopup.isOpen()) {
			this.handPopup.toggle();
		}

		if (this.tempoPopup != null && this.tempoPopup.isOpen()) {
			this.toggleTempoPopup();
		}

	}

	protected void onBackgroundClick(View view) {
		this.dismissPopups();
	}

	/**
	 * Only an actual orientation change is stored and pauses practice; the same orientation is
	 * ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		int newOrientation = configuration.orientation;
		if (newOrientation != this.orientation) {
			this.orientation = newOrientation;
			this.pausePractice();
		}

	}

	@Override
	public void onDestroy() {
		// Drops the delegate so no further results or actions are sent to it.
		this.resultDelegate = null;
		this.player.release();
		if (this.soundPool != null) {
			this.soundPool.release();
			this.soundPool = null;
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	/**
	 * Stops the service and resets its state before finishing the activity; finishing is skipped
	 * when finishOnExit is false or the activity is gone.
	 */
	@Override
	public void exitPractice() {
		XSRMService.stopAndFlush(false);

		XSRMService.resetState();
		if (this.finishOnExit) {
			Activity activity = this.getParentRef();
			if (activity != null) {
				activity.finish();
			}
		}

	}

	/**
	 * Shows the pressed image (index 1) and restores the normal one (index 0) 50 ms later;
	 * unregistered views and other view types are left alone.
	 */
	protected void showPressedEffect(View view) {
		if (this.viewStates.containsKey(view)) {
			if (view instanceof ImageView) {
				final int[] states = (int[]) this.viewStates.get(view);
				final int normalRes = states[0];
				final ImageView imageView = (ImageView) view;
				imageView.setImageResource(states[1]);
				imageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						imageView.setImageResource(normalRes);
					}
				}, 50L);
			} else if (view instanceof Button) {
				final int[] states = (int[]) this.viewStates.get(view);
				final int res0 = states[0];
				final Button button = (Button) view;
				button.setBackgroundResource(states[1]);
				button.postDelayed(new Runnable() {
					@Override
					public void run() {
						button.setBackgroundResource(res0);
					}
				}, 50L);
			}
		}

	}

	/**
	 * Gives a back button its behaviour: close popups, flash the press, then run the same flow as
	 * the system back key.
	 */
	protected void flashButton(View view) {
		this.dismissPopups();
		this.showPressedEffect(view);
		this.onBackPressed();
	}

	/**
	 * Disables the view and shows its disabled image only when one was registered; with a disabled
	 * id of 0 the view stays enabled.
	 */
	protected void setViewDisabled(View view) {
		int[] states;
		int disabledRes;
		if (this.viewStates.containsKey(view)) {
			if (view instanceof ImageView) {
				states = (int[]) this.viewStates.get(view);
				disabledRes = states[2];
				if (disabledRes != 0) {
					ImageView imageView = (ImageView) view;
					imageView.setEnabled(false);
					imageView.setImageResource(disabledRes);
				}
			} else if (view instanceof Button) {
				states = (int[]) this.viewStates.get(view);
				disabledRes = states[2];
				if (disabledRes != 0) {
					Button button = (Button) view;
					button.setEnabled(false);
					button.setBackgroundResource(disabledRes);
				}
			}
		}

	}

	/**
	 * Shows the selected look (index 1) without changing enabled state; ImageView is tested before
	 * Button and TextView, and Button before TextView because Button extends TextView.
	 */
	protected void setViewOn(View view) {
		int[] states;
		if (this.viewStates.containsKey(view)) {
			if (view instanceof ImageView) {
				states = (int[]) this.viewStates.get(view);
				((ImageView) view).setImageResource(states[1]);
			} else if (view instanceof Button) {
				states = (int[]) this.viewStates.get(view);
				((Button) view).setBackgroundResource(states[1]);
			} else if (view instanceof TextView) {
				states = (int[]) this.viewStates.get(view);
				((TextView) view).setBackgroundResource(states[1]);
			}
		}

	}

	/**
	 * Shows the normal look (index 0) and re-enables the view, undoing setViewDisabled.
	 */
	protected void setViewOff(View view) {
		int[] states;
		if (this.viewStates.containsKey(view)) {
			if (view instanceof ImageView) {
				states = (int[]) this.viewStates.get(view);
				ImageView imageView = (ImageView) view;
				imageView.setImageResource(states[0]);
				imageView.setEnabled(true);
			} else if (view instanceof Button) {
				states = (int[]) this.viewStates.get(view);
				Button button = (Button) view;
				button.setBackgroundResource(states[0]);
				button.setEnabled(true);
			} else if (view instanceof TextView) {
				states = (int[]) this.viewStates.get(view);
				TextView textView = (TextView) view;
				textView.setBackgroundResource(states[0]);
				textView.setEnabled(true);
			}
		}

	}

	/**
	 * Registering also applies the normal image and enables the view, so a view looks correct as
	 * soon as it is added.
	 */
	protected void registerButtonImages(View v, int normalRes, int pressedRes, int disabledRes) {
		int[] states = new int[]{normalRes, pressedRes, disabledRes};
		this.viewStates.put(v, states);
		this.setViewOff(v);
	}

	/**
	 * 8 and 0 are View.GONE and View.VISIBLE, so hidden views take no space.
	 */
	protected void setPrimaryViewsVisible(boolean visible) {
		int size = this.primaryViews.size();

		for (int i = 0; i < size; ++i) {
			View v = (View) this.primaryViews.get(i);
			if (v != null) {
				if (!visible) {
					v.setVisibility(8);
				} else {
					v.setVisibility(0);
				}
			}
		}

	}

	protected void setSecondaryViewsVisible(boolean visible) {
		int size = this.secondaryViews.size();

		for (int i = 0; i < size; ++i) {
			View v = (View) this.secondaryViews.get(i);
			if (v != null) {
				if (!visible) {
					v.setVisibility(8);
				} else {
					v.setVisibility(0);
				}
			}
		}

	}

	protected void setScoreSrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	/**
	 * Returning true consumes the touch, which blocks scrolling of the view this is attached to
	 * while scrollable is false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return !this.scrollable;
	}

	/**
	 * If lesson audio is playing, playLessonAudio takes its stop branch first; then the confirm
	 * dialog is shown.
	 */
	protected void confirmExitPractice() {
		if (this.player.isPlaying()) {
			this.playLessonAudio();
		}

		this.showQueryDialog("是否确认退出练习？", true, "取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				PracticeView.this.dismissQueryDialog();
			}
		}, "确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				PracticeView.this.onExitConfirmed();
			}
		});
	}

	/**
	 * Closes the dialog before exitPractice so it does not outlive a finishing activity.
	 */
	protected void onExitConfirmed() {
		this.dismissQueryDialog();
		this.exitPractice();
	}

	protected void updateToggleUi() {
		if (this.toggleOn) {
			this.setViewOn(this.ivToggle);
		} else {
			this.setViewOff(this.ivToggle);
		}

	}

	/**
	 * Re-applies the current toggle through the service and keeps whatever state it returns, so
	 * the icon matches the service.
	 */
	protected void restoreToggle() {
		this.toggleOn = XSRMService.startScoreTrack(this.toggleOn);
		this.updateToggleUi();
	}

	/**
	 * Asks the service for the opposite state and stores its answer, which may differ from the
	 * request.
	 */
	protected void toggleSubtitle() {
		boolean on = XSRMService.startScoreTrack(!this.toggleOn);
		this.toggleOn = on;
		this.updateToggleUi();
	}

	/**
	 * A single tap changes tempo by 1; when changes are not allowed it only shows the hint toast.
	 */
	protected void onIncreaseClick(View view) {
		if (!this.isTempoChangeAllowed()) {
			this.showToast(this.getTempoChangeHint());
		} else {
			this.showPressedEffect(view);
			this.increaseTempo(1);
		}
	}

	protected void onDecreaseClick(View view) {
		if (!this.isTempoChangeAllowed()) {
			this.showToast(this.getTempoChangeHint());
		} else {
			this.showPressedEffect(view);
			this.decreaseTempo(1);
		}
	}

	/**
	 * Always false here, so the tempo buttons and tempo popup only show the hint unless a subclass
	 * returns true.
	 */
	protected boolean isTempoChangeAllowed() {
		return false;
	}

	protected String getTempoChangeHint() {
		return "停止练习后才能改变速度";
	}

	/**
	 * Clamps at maxTempo: tempo 119 plus 2 gives 121, stored as 120; the text in tvTempo is
	 * updated only when syncTempoText is set.
	 */
	protected void increaseTempo(int step) {
		this.tempo += step;
		if (this.tempo > this.maxTempo) {
			this.tempo = this.maxTempo;
		}

		TextView valueView = this.tvTempoValue;
		String text = String.valueOf(this.tempo);
		valueView.setText(text);
		if (this.syncTempoText) {
			this.tvTempo.setText(this.tvTempoValue.getText());
		}

	}

	/**
	 * Clamps at minTempo: tempo 31 minus 2 gives 29, stored as 30.
	 */
	protected void decreaseTempo(int step) {
		this.tempo -= step;
		if (this.tempo < this.minTempo) {
			this.tempo = this.minTempo;
		}

		TextView valueView = this.tvTempoValue;
		String text = String.valueOf(this.tempo);
		valueView.setText(text);
		if (this.syncTempoText) {
			this.tvTempo.setText(this.tvTempoValue.getText());
		}

	}

	/**
	 * Steps by 2 every 100 ms while longPressing stays true; ivSubtract is only used as the
	 * handler to post on, for both directions.
	 */
	protected void increaseTempoRepeatedly() {
		this.increaseTempo(2);
		if (this.longPressing) {
			this.ivSubtract.postDelayed(new Runnable() {
				@Override
				public void run() {
					PracticeView.this.increaseTempoRepeatedly();
				}
			}, 100L);
		}

	}

	protected void decreaseTempoRepeatedly() {
		this.decreaseTempo(2);
		if (this.longPressing) {
			this.ivSubtract.postDelayed(new Runnable() {
				@Override
				public void run() {
					PracticeView.this.decreaseTempoRepeatedly();
				}
			}, 100L);
		}

	}

	/**
	 * ANDs the chosen mode with the allowed modes: handMode 3 with lastHandMode 1 gives 1, and
	 * handMode 2 with lastHandMode 1 gives 0, which falls back to 1.
	 */
	protected void updateHandModeUi() {
		int mode = this.handMode & this.lastHandMode;
		if (mode == 0) {
			mode = this.lastHandMode;
		}

		if (mode == 1) {
			this.ivHandMode.setImageResource(R.mipmap.lianxi_btn_right_sel);
			if (this.tvHandMode != null) {
				this.tvHandMode.setText("右手");
			}

			this.setViewOff(this.ivLeftHand);
			this.setViewOff(this.ivBothHands);
			this.setViewOn(this.ivRightHand);
		} else if (mode == 2) {
			this.ivHandMode.setImageResource(R.mipmap.lianxi_btn_left_sel);
			if (this.tvHandMode != null) {
				this.tvHandMode.setText("左手");
			}

			this.setViewOn(this.ivLeftHand);
			this.setViewOff(this.ivBothHands);
			this.setViewOff(this.ivRightHand);
		} else {
			this.ivHandMode.setImageResource(R.mipmap.lianxi_btn_both_sel);
			if (this.tvHandMode != null) {
				this.tvHandMode.setText("合手");
			}

			this.setViewOff(this.ivLeftHand);
			this.setViewOn(this.ivBothHands);
			this.setViewOff(this.ivRightHand);
		}

	}

	protected void refreshHandMode() {
		this.updateHandModeUi();
	}

	/**
	 * Refused while the service is recognizing, and when the piece allows only one hand
	 * (lastHandMode 1 or 2).
	 */
	protected void onHandModeClick() {
		if (!XSRMService.isRecognizingState()) {
			int supportedMode = this.lastHandMode;
			if (supportedMode == 1 || supportedMode == 2) {
				this.showToast("当前练习不支持左右手弹奏模式选择");
				return;
			}

			this.toggleHandPopup();
		} else {
			this.showToast("结束弹奏后方可切换手模式");
		}

	}

	/**
	 * Closes the popup first, then updates the field, the shared PracticeState value and the icons
	 * only when the mode really changes.
	 */
	protected void setLeftHandMode() {
		this.handPopup.toggle();
		if (this.handMode != 2) {
			this.handMode = 2;
			PracticeState.handMode = 2;
			this.refreshHandMode();
		}

	}

	protected void setRightHandMode() {
		this.handPopup.toggle();
		if (this.handMode != 1) {
			this.handMode = 1;
			PracticeState.handMode = 1;
			this.refreshHandMode();
		}

	}

	protected void setBothHandMode() {
		this.handPopup.toggle();
		if (this.handMode != 3) {
			this.handMode = 3;
			PracticeState.handMode = 3;
			this.refreshHandMode();
		}

	}

	/**
	 * Opening first closes the tempo popup so only one popup is open; it opens by starting the
	 * popup's own animation rather than calling toggle.
	 */
	protected void toggleHandPopup() {
		if (this.handPopup.isOpen()) {
			this.handPopup.toggle();
		} else {
			AnimatedPopup popup = this.tempoPopup;
			if (popup != null && popup.isOpen()) {
				this.toggleTempoPopup();
			}

			this.handPopup.view.startAnimation(this.handPopup.animation);
		}

	}

	/**
	 * Closing rotates the arrow up and calls the onPopupShown hook; opening closes the hand popup,
	 * then either shows the hint or rotates the arrow down and animates the popup in.
	 */
	protected void toggleTempoPopup() {
		if (this.tempoPopup.isOpen()) {
			this.ivRotateArrow.startAnimation(this.rotateUp);
			this.tempoPopup.toggle();
			this.onPopupShown(this.tempoPopup);
		} else {
			AnimatedPopup popup = this.handPopup;
			if (popup != null && popup.isOpen()) {
				this.toggleHandPopup();
			}

			if (!this.isTempoChangeAllowed()) {
				this.showToast(this.getTempoChangeHint());
			} else {
				this.ivRotateArrow.startAnimation(this.rotateDown);
				this.tempoPopup.view.startAnimation(this.tempoPopup.animation);
			}
		}

	}

	protected int getBackgroundColorResId() {
		return 0;
	}

	protected int getScoreBoarderColorResId() {
		return 0;
	}

	protected int getMtvDownloadingTextColor() {
		return -1;
	}

	/**
	 * Clearing the field after dismiss makes repeated calls harmless and lets a new dialog be
	 * tracked.
	 */
	protected void dismissMessageDialog() {
		if (this.messageDialog != null) {
			this.messageDialog.dismiss();
			this.messageDialog = null;
		}

	}

	protected void dismissQueryDialog() {
		if (this.queryDialog != null) {
			this.queryDialog.dismiss();
			this.queryDialog = null;
		}

	}

	/**
	 * Shrinks a dialog's note image, message and buttons to fit the board; the layout is measured
	 * with unspecified specs to get its natural size.
	 */
	protected void scaleDialogButtons(Window window, final Button[] buttons) {
		window.getAttributes();
		ViewGroup group = (ViewGroup) window.findViewById(R.id.layoutTop);
		group.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
		int measuredWidth = group.getMeasuredWidth();
		int measuredHeight = group.getMeasuredHeight();
		// Uses the tighter of the two axis ratios, each divided by 1.5.
		double scale = this.metrics.width / measuredWidth / 1.5D;
		double scaleY = this.metrics.height / measuredHeight / 1.5D;
		if (scaleY < scale) {
			scale = scaleY;
		}

		final ImageView ivNote = (ImageView) window.findViewById(R.id.xs_ivNote);
		// Capped at 1 so the dialog is only ever shrunk, never enlarged.
		final double factor = scale > 1.0D ? 1.0D : scale;
		final TextView tvMessage = (TextView) window.findViewById(R.id.xs_tvMessage);
		// Posted so the changes run after the dialog has been laid out, when button heights and
		// the image's layout params are available.
		ivNote.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams noteParams = ivNote.getLayoutParams();
				noteParams.height = (int) (noteParams.height * factor);
				ivNote.setLayoutParams(noteParams);
				if (tvMessage != null) {
					float textSize = tvMessage.getTextSize();
					tvMessage.setTextSize(0, (float) (textSize * factor));
					int paddingTop = tvMessage.getPaddingTop();
					tvMessage.setPadding(0, (int) (paddingTop * factor), 0, 0);
				}

				// Buttons use 1.5 times the factor, so a factor of 0.6 scales their text, height
				// and padding by 0.9.
				double buttonFactor = factor * 1.5D;

				for (int i = 0; i < buttons.length; ++i) {
					Button button = buttons[i];
					button.setTextSize(0, (float) (button.getTextSize() * buttonFactor));
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
					params.height = (int) (button.getHeight() * buttonFactor);
					double rightMargin;
					// In portrait the scaled side margins are halved again, leaving narrower gaps
					// between buttons.
					if (PracticeView.this.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
						params.leftMargin = (int) (params.leftMargin * buttonFactor / 2.0D);
						rightMargin = params.rightMargin * buttonFactor / 2.0D;
					} else {
						params.leftMargin = (int) (params.leftMargin * buttonFactor);
						rightMargin = params.rightMargin * buttonFactor;
					}
					params.rightMargin = (int) rightMargin;

					button.setLayoutParams(params);
					button.setPadding((int) (button.getPaddingLeft() * buttonFactor), 0,
							(int) (button.getPaddingRight() * buttonFactor), 0);
				}

			}
		});
	}

	protected String getCheckVerionSuffix() {
		return "cfg";
	}

	/**
	 * Builds "<user code>_<piece id>_", e.g. user code u1 and piece 12 give "u1_12_".
	 */
	protected String getFileStemByCurrentUser() {
		StringBuilder builder = new StringBuilder();
		builder.append(XSRMService.getUserCode());
		builder.append("_");
		builder.append(this.pieceId);
		builder.append("_");
		return builder.toString();
	}

	/**
	 * Scans the version-check file for a substring, reading at most maxLines lines; a missing file
	 * or a read error yields false unless a match was already found.
	 */
	public boolean fileContains(String text, int maxLines) {
		String path = this.getVerCheckTargetFilePath();
		boolean exists = (new File(path)).exists();
		boolean found = false;
		if (!exists) {
			return false;
		}
		try {
			InputStream stream = new FileInputStream(path);
			InputStreamReader inputStreamReader = new InputStreamReader(stream);
			BufferedReader reader = new BufferedReader(inputStreamReader);
			int lineCount = 0;

			do {
				String line = reader.readLine();
				if (line == null) {
					break;
				}

				if (line.contains(text)) {
					found = true;
					break;
				}
			} while (++lineCount != maxLines);

			stream.close();
			return found;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return found;
	}

	/**
	 * Gives "<lesson folder>/<piece id>.cfg", e.g. book 3 and piece 12 give ".../3/12.cfg".
	 */
	protected String getVerCheckTargetFilePath() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getLessonFolder());
		builder.append("/");
		builder.append(String.format("%d.%s", pieceId, this.getCheckVerionSuffix()));
		return builder.toString();
	}

	/**
	 * Does nothing until ready is set, and nothing while a download runs; a missing check file
	 * goes straight to the full download path.
	 */
	protected void checkVersion() {
		if (this.ready) {
			if (this.downloading) {
				return;
			}

			String filePath = this.getVerCheckTargetFilePath();
			File file = new File(filePath);
			if (!file.exists()) {
				this.startResourceDownload();
				return;
			}

			// With a network, a silent one-page "ver" task is started with this view as listener;
			// offline, an existing check file is treated as good enough.
			if (HttpUtil.isNetworkAvailable(this.getParentRef())) {
				// Set before the task starts so a second checkVersion call returns early instead
				// of starting another task.
				this.downloading = true;
				ResourceDownloadTask task = new ResourceDownloadTask();
				this.downloadTask = task;
				task.pageNumber = bookId;
				task.index = pieceId;
				task.extension = "ver";
				task.pageCount = 1;
				task.separateFiles = true;
				task.silent = true;
				task.setListener(this);
				task.execute(new Void[0]);
			} else {
				this.onDownloadReady();
			}
		} else {
			postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 100);
		}

	}

	/**
	 * Offline it shows the failure popup and clears downloading; online it warns when the active
	 * network is not Wi-Fi and then calls the onDownloadReady hook.
	 */
	public void startResourceDownload() {
		Context context = this.getParentRef();
		boolean isNetworkOkay = HttpUtil.isNetworkAvailable(context);
		if (isNetworkOkay) {
			boolean isWifi = false;
			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				// A null active network info leaves isWifi false, so the warning is shown.
				if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					isWifi = true;
				}
			}

			if (!isWifi) {
				this.showToast("正在使用非wifi下载...");
			}

			this.onDownloadReady();
		} else {
			this.showDownloadFailed("资源下载失败", "似乎已断开与互联网的连接");
			this.downloading = false;
		}

	}

	protected void onDownloadReady() {
	}

	/**
	 * Nothing is shown once the activity is gone or finishing; the toast is kept so cancelToast
	 * can close it.
	 */
	protected void showToast(String message) {
		this.tempoHint = message;
		Activity activity = this.getParentRef();
		if (activity != null) {
			this.toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
			this.toast.show();
		}

	}

	protected void cancelToast() {
		if (this.toast != null) {
			this.toast.cancel();
			this.toast = null;
		}

	}

	/**
	 * Returns null for a collected or finishing activity, so every caller checks for null before
	 * using it.
	 */
	protected synchronized Activity getParentRef() {
		if (this.activityRef == null) {
			return null;
		} else {
			Activity activity = (Activity) this.activityRef.get();
			if (activity != null && activity.isFinishing()) {
				activity = null;
			}

			return activity;
		}
	}

	/**
	 * Repositions the existing hand popup for a new anchor and unit size; createHandPopup must
	 * have built its views first.
	 */
	protected void layoutHandPopup(double centerX, double centerY, double unit, boolean bool) {
		this.handPopup.setDown(bool);
		double labelGap = this.metrics.labelGap;
		double popupScale = this.metrics.popupScale;
		double labelHeight = this.metrics.labelHeight * popupScale;
		double textSize = this.metrics.labelTextSize * popupScale;
		// With unit 60 the popup is 280 wide and about 130 high.
		double popupW = 4.666666666666667D * unit;
		double scaledGap = labelGap * popupScale;
		double popupH = 2.1823333333333332D * unit;
		this.handPopup.reset();
		double halfGap;
		RelativeLayout.LayoutParams rightParams;
		RelativeLayout.LayoutParams rightTextParams;
		// True places the popup below the anchor (top at centerY), false places it above (bottom
		// at centerY) with its down-pointing background.
		if (bool) {
			this.handPopup.view.setBackgroundResource(R.mipmap.popup_img_bg);
			RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams((int) popupW, (int) popupH);
			popupParams.leftMargin = (int) (centerX - popupW / 2.0D);
			popupParams.topMargin = (int) centerY;
			this.handPopup.view.setLayoutParams(popupParams);
			this.handPopup.view.setAlpha(0.0F);
			// Icons sit one step apart: with unit 60 the step is 86, so icons start at 24, 110 and
			// 196 and the last ends at 256, leaving 24 on the right of 280.
			double step = 1.4333333333333333D * unit;
			Color.rgb(146, 154, 247);
			// Adding and subtracting step cancels out, so leftX is 0.4 * unit.
			double leftX = unit * 0.4D - step + step;
			int iconSize = (int) unit;
			RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			leftParams.leftMargin = (int) leftX;
			// Icons sit lower when the popup opens downward: 0.4667 * unit (28 at unit 60) here,
			// 0.25 * unit (15) in the upward case.
			int iconTop = (int) (0.4666666666666667D * unit);
			leftParams.topMargin = iconTop;
			this.ivLeftHand.setLayoutParams(leftParams);
			float labelSize = (float) ((int) textSize);
			this.tvLeftHand.setTextSize(0, labelSize);
			int labelH = (int) labelHeight;
			RelativeLayout.LayoutParams leftTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
			leftTextParams.leftMargin = leftParams.leftMargin;
			halfGap = scaledGap / 2.0D;
			// Each label sits under its icon, separated by half the scaled label gap.
			leftTextParams.topMargin = (int) (leftParams.topMargin + unit + halfGap);
			this.tvLeftHand.setLayoutParams(leftTextParams);
			double bothX = leftX + step;
			RelativeLayout.LayoutParams bothParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			bothParams.leftMargin = (int) bothX;
			bothParams.topMargin = iconTop;
			this.ivBothHands.setLayoutParams(bothParams);
			this.tvBothHands.setTextSize(0, labelSize);
			RelativeLayout.LayoutParams bothTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
			bothTextParams.leftMargin = bothParams.leftMargin;
			bothTextParams.topMargin = (int) (bothParams.topMargin + unit + halfGap);
			this.tvBothHands.setLayoutParams(bothTextParams);
			rightParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rightParams.leftMargin = (int) (bothX + step);
			rightParams.topMargin = iconTop;
			this.ivRightHand.setLayoutParams(rightParams);
			this.tvRightHand.setTextSize(0, labelSize);
			rightTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
		} else {
			this.handPopup.view.setBackgroundResource(R.mipmap.popup_img_down_bg);
			RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams((int) popupW, (int) popupH);
			popupParams.leftMargin = (int) (centerX - popupW / 2.0D);
			popupParams.topMargin = (int) (centerY - popupH);
			this.handPopup.view.setLayoutParams(popupParams);
			this.handPopup.view.setAlpha(0.0F);
			double step = 1.4333333333333333D * unit;
			Color.rgb(146, 154, 247);
			double leftX = unit * 0.4D - step + step;
			int iconSize = (int) unit;
			RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			leftParams.leftMargin = (int) leftX;
			int iconTop = (int) (0.25D * unit);
			leftParams.topMargin = iconTop;
			this.ivLeftHand.setLayoutParams(leftParams);
			float labelSize = (float) ((int) textSize);
			this.tvLeftHand.setTextSize(0, labelSize);
			int labelH = (int) labelHeight;
			RelativeLayout.LayoutParams leftTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
			leftTextParams.leftMargin = leftParams.leftMargin;
			halfGap = scaledGap / 2.0D;
			leftTextParams.topMargin = (int) (leftParams.topMargin + unit + halfGap);
			this.tvLeftHand.setLayoutParams(leftTextParams);
			double bothX = leftX + step;
			RelativeLayout.LayoutParams bothParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			bothParams.leftMargin = (int) bothX;
			bothParams.topMargin = iconTop;
			this.ivBothHands.setLayoutParams(bothParams);
			this.tvBothHands.setTextSize(0, labelSize);
			RelativeLayout.LayoutParams bothTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
			bothTextParams.leftMargin = bothParams.leftMargin;
			bothTextParams.topMargin = (int) (bothParams.topMargin + unit + halfGap);
			this.tvBothHands.setLayoutParams(bothTextParams);
			rightParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rightParams.leftMargin = (int) (bothX + step);
			rightParams.topMargin = iconTop;
			this.ivRightHand.setLayoutParams(rightParams);
			this.tvRightHand.setTextSize(0, labelSize);
			rightTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
		}
		rightTextParams.leftMargin = rightParams.leftMargin;
		rightTextParams.topMargin = (int) (rightParams.topMargin + unit + halfGap);
		this.tvRightHand.setLayoutParams(rightTextParams);
		this.handPopup.toggle();
	}

	protected void onPopupShown(AnimatedPopup popup) {

	}

	protected void setBackgroundDrawable() {

	}

	/**
	 * Lesson files live in a per-book folder, "<data folder>/<book id>".
	 */
	protected String getLessonFolder() {
		StringBuilder builder = new StringBuilder();
		builder.append(XSRMService.getDataDir());
		builder.append("/");
		String fmt = "%d";
		Object[] args = new Object[]{this.bookId};
		builder.append(String.format(fmt, args));
		return builder.toString();
	}

	/**
	 * Deletes files in the book folder whose suffix is listed and whose name starts with
	 * "<piece>." or "<piece>-"; a null or empty set deletes nothing.
	 */
	public void deleteOldLessonFiles(Set<String> suffixes) {
		if (suffixes != null && suffixes.size() != 0) {
			// With piece 12, "12.mp3" and "12-3.png" match while "120.mp3" does not, because the
			// prefix includes the dot or dash.
			String dotPrefix = pieceId + ".";
			StringBuilder builder = new StringBuilder();
			builder.append(pieceId);
			builder.append("-");
			String dashPrefix = builder.toString();
			String folder = this.getLessonFolder();
			File dir = new File(folder);
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; ++i) {
					File file = files[i];
					if (file.isFile()) {
						String name = file.getName();
						String suffix = name;
						int dotIndex;
						// A name without a dot, or ending in one, keeps the whole name as its
						// suffix, so it is deleted only if that full name is in the set.
						if (name != null && name.length() > 0 && (dotIndex = name.lastIndexOf('.')) > -1
								&& dotIndex < name.length() - 1) {
							suffix = name.substring(dotIndex + 1);
						}

						if (suffixes.contains(suffix) && (name.startsWith(dotPrefix) || name.startsWith(dashPrefix))) {
							file.delete();
						}
					}
				}

			}
		}
	}

	@Override
	public void onSuccess(String first, String second, String third) {

	}

	/**
	 * Clears downloading after the failure popup so a later checkVersion can start again.
	 */
	@Override
	public void onError(String message, String second, String third) {
		this.showDownloadFailed("资源下载失败", message);
		this.downloading = false;
	}

	/**
	 * Appends a fixed instruction to the message and shows a popup that cannot be dismissed; its
	 * confirm button is the only way on.
	 */
	protected void showDownloadFailed(String title, String message) {
		Activity activity = this.getParentRef();
		if (activity != null) {
			ResourcesDownloadFailedPopup popup = new ResourcesDownloadFailedPopup(activity);
			popup.setGravity(Gravity.CENTER);
			popup.getDialogBg().setBackgroundResource(this.failedDialogBgRes);
			TextView titleText = popup.getTitleText();
			TextView descText = popup.getDescText();
			TextView sureText = popup.getSureText();
			titleText.setText(title);
			StringBuilder builder = new StringBuilder();
			builder.append(message);
			builder.append("，请退出练习后重新进入吧");
			message = builder.toString();
			descText.setText(message);
			sureText.setOnClickListener(new ExitClickListener2(this, activity));
			popup.setDismissible(false);
			popup.showPopup();
		}

	}

	/**
	 * Creates the centred download box, hint text and progress bar on the first call and only
	 * updates their layout params afterwards; layoutRoot must exist.
	 */
	protected void layoutDownloadHint(double width, double progressHeight, double textSize, double textHeight) {
		Activity activity = this.getParentRef();
		if (activity != null) {
			// -2 is WRAP_CONTENT and rule 13 is CENTER_IN_PARENT.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
			layoutParams.addRule(13);
			if (this.layoutDownload == null) {
				this.layoutDownload = new LinearLayout(activity);
				this.layoutDownload.setOrientation(LinearLayout.VERTICAL);
				this.layoutRoot.addView(this.layoutDownload, layoutParams);
			} else {
				this.layoutDownload.setLayoutParams(layoutParams);
			}

			// The hint and the bar are 1.5 times the given width, e.g. 400 becomes 600.
			int hintWidth = (int) (width * 3.0D / 2.0D);
			LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(hintWidth, (int) textHeight);
			if (this.tvDownloadHint == null) {
				this.tvDownloadHint = new TextView(activity);
				this.tvDownloadHint.setText("正在核对资源版本...");
				this.tvDownloadHint.setTextSize(0, (float) ((int) textSize));
				this.tvDownloadHint.setTextColor(this.getMtvDownloadingTextColor());
				this.tvDownloadHint.setGravity(Gravity.CENTER);
				this.layoutDownload.addView(this.tvDownloadHint, hintParams);
			} else {
				this.tvDownloadHint.setLayoutParams(hintParams);
			}

			LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(hintWidth, (int) progressHeight);
			progressParams.topMargin = 20;
			if (this.downloadProgress == null) {
				this.downloadProgress = new ProgressBar(activity, null,
						android.R.attr.progressBarStyleHorizontal);
				this.downloadProgress.setProgressDrawable(
						activity.getResources().getDrawable(R.drawable.xs_download_progress, null));
				// Progress is expressed out of 100, so setProgress expects 0 to 100.
				this.downloadProgress.setMax(100);
				this.layoutDownload.addView(this.downloadProgress, progressParams);
			} else {
				this.downloadProgress.setLayoutParams(progressParams);
			}

		}
	}

	/**
	 * Relies on layoutDownloadHint having created the box and hint; the anchor view is made
	 * INVISIBLE, so it keeps its space.
	 */
	@Override
	public void setDescription(String description) {
		this.layoutDownload.setVisibility(0);
		if (this.anchorView != null) {
			this.anchorView.setVisibility(4);
		}

		this.tvDownloadHint.setText(description);
	}

	@Override
	public void setNextAction(String action) {

	}

	@Override
	public void setProgress(int progress) {
		this.downloadProgress.setProgress(progress);
	}

	/**
	 * Converts the result's duration to whole seconds, rounding any positive duration under a
	 * second up to 1, e.g. 1500 ms gives 1 and 500 ms gives 1.
	 */
	protected String recordPracticeTime(int queryType, boolean bonus) {
		long durationMs = 0L;
		if (this.practiceResult != null) {
			durationMs = this.practiceResult.end_time - this.practiceResult.start_time;
		}

		int seconds;
		if (durationMs >= 1000L) {
			seconds = (int) (durationMs / 1000L);
		} else if (durationMs < 1000L && durationMs > 0L) {
			seconds = 1;
		} else {
			seconds = 0;
		}

		// Type -1 adds nothing to the total; otherwise a bonus scales the seconds by 1.2, so 50
		// becomes 60 before being added.
		if (queryType != -1) {
			if (bonus) {
				seconds = (int) (seconds * 1.2D);
			}

			this.totalPracticeTime += seconds;
			StringBuilder builder = new StringBuilder();
			builder.append("totalPricticeTime-->");
			builder.append(this.totalPracticeTime);
			Log.e("XSRMService", builder.toString());
		}

		if (queryType != 1 && queryType != -1) {
			if (seconds > 60) {
				long minutes = durationMs / 60L;
				long rest = durationMs % 60L;
			}
		} else if (this.totalPracticeTime > 60) {
			int minutes = this.totalPracticeTime / 60;
			int rest = this.totalPracticeTime % 60;
		}

		return "";
	}

	/**
	 * Marks the result as a subsection when the score view says so; nothing happens while
	 * getScoreView returns null, as it does here.
	 */
	protected void applyScoreSubsection(XSRMPracticeResult result) {
		BaseBoard scoreView = this.getScoreView();
		if (scoreView == null) {
			return;
		}

		if (result == null) {
			return;
		}

		if (scoreView.isSubsection()) {
			result.subsection = 1;
		}
	}

	/**
	 * Records a fresh result with the current ids, phrase index and hand mode, timestamped in
	 * milliseconds.
	 */
	protected void createPracticeResult() {
		this.practiceResult = new XSRMPracticeResult();
		this.practiceResult.start_time = System.currentTimeMillis();
		this.practiceResult.book_id = bookId;
		this.practiceResult.piece_id = pieceId;
		this.practiceResult.phrase_index = phraseIndex;
		this.practiceResult.hand_mode = handMode;
		this.practiceResult.all_finished = false;
	}

	/**
	 * Nothing is sent without a current result or a delegate; the delegate gets the object
	 * returned by clone() rather than the field itself, delivered later on the UI thread.
	 */
	protected void submitResult() {
		if (this.practiceResult == null) {
			return;
		}

		if (this.resultDelegate != null) {
			try {
				final XSRMPracticeResult result = (XSRMPracticeResult) this.practiceResult.clone();
				this.applyScoreSubsection(result);
				this.post(new Runnable() {
					@Override
					public void run() {
						// A zero end time is filled with the current time and the shared piece
						// length before the delegate is called.
						if (result.end_time == 0L) {
							result.end_time = System.currentTimeMillis();
							result.piece_len_ms = PracticeView.pieceLengthMs;
						}

						XSRMPracticeResultDelegate delegate = PracticeView.this.resultDelegate;
						if (delegate != null) {
							delegate.onPracticeResult(result);
						}
						long durationSec = (result.end_time - result.start_time) / 1000L;

						StringBuilder builder = new StringBuilder();
						builder.append("result--> startTime->");
						builder.append(result.start_time);
						builder.append("   endTime->");
						builder.append(result.end_time);
						Log.e("XSRMService", builder.toString());
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When playing, the first branch stops playback and calls onPlaybackEnded; otherwise it plays
	 * "<lesson folder>/<piece id>.mp3", returning quietly if the file is missing.
	 */
	protected void playLessonAudio() {
		if (this.player.isPlaying()) {
			this.player.stop();
			this.onPlaybackEnded();
			// A stopped player cannot be prepared again, so it is replaced as after completion.
			this.player.release();
			this.player = new MediaPlayer();
			return;
		}

		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append(getLessonFolder());
		localStringBuilder.append("/");
		localStringBuilder.append(String.format("%d.mp3", this.pieceId));
		String path = localStringBuilder.toString();
		File file = new File(path);
		if (!file.exists()) {
			return;
		}

		try {
			// Preparation is asynchronous; playback starts from the prepared listener after the
			// onPlaybackPrepared hook.
			this.player.setDataSource(path);
			this.player.prepareAsync();
			this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					PracticeView.this.onPlaybackPrepared();
					PracticeView.this.player.start();
				}
			});
			this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					PracticeView.this.onPlaybackEnded();
					// After completion or an error the player is released and replaced, so the
					// next call starts with a fresh MediaPlayer.
					PracticeView.this.player.release();
					PracticeView.this.player = new MediaPlayer();
				}
			});
			this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					PracticeView.this.onPlaybackEnded();
					PracticeView.this.player.release();
					PracticeView.this.player = new MediaPlayer();
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the theme settings to images: startIndex is the normal image, endIndex the pressed
	 * image, and selectedIndex the disabled image when it is above -1, else 0.
	 */
	protected void bindButtonSpec(View view, Settings spec) {
		int disabledRes = spec.selectedIndex;
		if (disabledRes <= -1) {
			this.registerButtonImages(view, spec.startIndex, spec.endIndex, 0);
		} else {
			this.registerButtonImages(view, spec.startIndex, spec.endIndex, disabledRes);
		}

	}

	protected XSServiceEnums.PerformMode getPlayMode() {
		return XSServiceEnums.PerformMode.UNKNOWN_MODE;
	}

	protected String getPlayModeName() {
		return "Unknown";
	}

	protected void onPlaybackEnded() {

	}

	protected void onPlaybackPrepared() {

	}

	protected BaseBoard getScoreView() {
		return null;
	}

	@Override
	public void setResultDelegate(XSRMPracticeResultDelegate delegate) {
		this.resultDelegate = delegate;
	}

	public XSServiceEnums.PerformMode getRecogMode() {
		return XSServiceEnums.PerformMode.UNKNOWN_MODE;
	}

	/**
	 * Builds the tempo popup inside layoutRoot: minus button, tempo text and plus button in one
	 * row, each unit pixels square; popupTheme, when set, supplies the images and colours.
	 */
	protected void createTempoPopup(Activity activity, double centerX, double centerY, double unit, boolean bool) {
		this.tempoPopup = new AnimatedPopup(bool);
		double popupW = 4.666666666666667D * unit;
		// With unit 60 the popup is 280 x 120 and the three items sit at 24, 110 and 196, the same
		// slots as the hand popup icons.
		double popupH = 2.0146666666666664D * unit;
		this.tempoPopup.view = new RelativeLayout(activity);
		if (popupTheme != null) {
			this.tempoPopup.view.setBackgroundResource(popupTheme.popupBgRes);
		} else {
			this.tempoPopup.view.setBackgroundResource(R.mipmap.popup_img_bg);
		}

		// background
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) popupW, (int) popupH);
		rlp.leftMargin = (int) (centerX - popupW / 2);
		rlp.topMargin = (int) (centerY);
		this.layoutRoot.addView(this.tempoPopup.view, rlp);
		// Starts fully transparent, so it stays invisible until its animation runs.
		this.tempoPopup.view.setAlpha(0.0F);
		double towerTopMargin2 = 0.5833333333333334D * unit;

		// minus Button
		ivSubtract = new ImageView(activity);
		if (popupTheme != null && popupTheme.subtractSettings != null) {
			this.bindButtonSpec(ivSubtract, popupTheme.subtractSettings);
		} else {
			this.registerButtonImages(ivSubtract, R.mipmap.moshi_btn_subtract_nor, R.mipmap.moshi_btn_subtract_sel, 0);
		}
		ivSubtract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDecreaseClick(v);
			}
		});
		ivSubtract.setLongClickable(true);
		// A long press starts the repeat loop once; returning true keeps a click from also firing.
		ivSubtract.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!isTempoChangeAllowed()) {
					return false;
				} else {
					if (!longPressing) {
						longPressing = true;
						setViewOn(v);
						decreaseTempoRepeatedly();
					}

					return true;
				}
			}
		});
		// Release ends the repeat loop and restores the normal image; returning false lets the
		// view go on handling the touch, including long-press detection.
		ivSubtract.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isTempoChangeAllowed()) {
					return false;
				} else {
					if (event.getAction() == android.view.MotionEvent.ACTION_UP
							|| event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
						longPressing = false;
						setViewOff(v);
					}

					return false;
				}
			}
		});
		int iconSize = (int) unit;
		RelativeLayout.LayoutParams minusBtnParm = new RelativeLayout.LayoutParams(iconSize, iconSize);
		minusBtnParm.leftMargin = (int) (0.4D * unit);
		minusBtnParm.topMargin = (int) towerTopMargin2;
		this.tempoPopup.view.addView(ivSubtract, minusBtnParm);

		// tempo
		tvTempo = new TextView(activity);
		tvTempo.setText("56");
		// Text size is 0.4667 * unit in pixels, 28 at unit 60.
		tvTempo.setTextSize(0, (int) (0.4666666666666667D * unit));
		if (popupTheme != null) {
			tvTempo.setTextColor(popupTheme.textColor);
		} else {
			tvTempo.setTextColor(Color.rgb(146, 154, 247));
		}
		tvTempo.setGravity(Gravity.CENTER);
		if (popupTheme != null) {
			tvTempo.setBackground(ContextCompat.getDrawable(activity, popupTheme.tempoBgRes));
		} else {
			tvTempo.setBackground(ContextCompat.getDrawable(activity, R.drawable.xs_tempo_newbg));
		}

		RelativeLayout.LayoutParams tempoParm = new RelativeLayout.LayoutParams(iconSize, iconSize);
		tempoParm.leftMargin = (int) (1.8333333333333333D * unit);
		tempoParm.topMargin = (int) towerTopMargin2;
		this.tempoPopup.view.addView(this.tvTempo, tempoParm);

		// plus Button
		ivPlus = new ImageView(activity);
		if (popupTheme != null && popupTheme.addSettings != null) {
			this.bindButtonSpec(ivPlus, popupTheme.addSettings);
		} else {
			this.registerButtonImages(ivPlus, R.mipmap.moshi_btn_plus_nor, R.mipmap.moshi_btn_plus_sel, 0);
		}
		ivPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PracticeView.this.onIncreaseClick(v);
			}
		});
		ivPlus.setLongClickable(true);
		ivPlus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!isTempoChangeAllowed()) {
					return false;
				} else {
					if (!longPressing) {
						longPressing = true;
						setViewOn(v);
						increaseTempoRepeatedly();
					}
					return true;
				}
			}
		});
		ivPlus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isTempoChangeAllowed()) {
					return false;
				} else {
					if (event.getAction() == android.view.MotionEvent.ACTION_UP
							|| event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
						longPressing = false;
						setViewOff(v);
					}
					return false;
				}
			}
		});
		RelativeLayout.LayoutParams plusParm = new RelativeLayout.LayoutParams(iconSize, iconSize);
		plusParm.leftMargin = (int) (3.2666666666666666D * unit);
		plusParm.topMargin = (int) towerTopMargin2;
		this.tempoPopup.view.addView(ivPlus, plusParm);

		this.tempoPopup.toggle();
	}

	/**
	 * Reuses the views createTempoPopup made and only resizes and repositions them, so that method
	 * must have run first.
	 */
	protected void relayoutTempoPopup(double centerX, double centerY, double unit, boolean bool) {
		this.tempoPopup.setDown(bool);
		this.tempoPopup.reset();
		double popupW = 4.666666666666667D * unit;
		double popupH = 2.0146666666666664D * unit;
		if (popupTheme != null) {
			this.tempoPopup.view.setBackgroundResource(popupTheme.popupBgRes);
		} else {
			this.tempoPopup.view.setBackgroundResource(R.mipmap.popup_img_bg);
		}

		// background
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) popupW, (int) popupH);
		rlp.leftMargin = (int) (centerX - popupW / 2);
		rlp.topMargin = (int) (centerY);
		this.tempoPopup.view.setLayoutParams(rlp);
		this.tempoPopup.view.setAlpha(0.0F);
		double towerTopMargin2 = 0.5833333333333334D * unit;

		// minus Button
		int iconSize = (int) unit;
		RelativeLayout.LayoutParams minusBtnParm = new RelativeLayout.LayoutParams(iconSize, iconSize);
		minusBtnParm.leftMargin = (int) (0.4D * unit);
		minusBtnParm.topMargin = (int) towerTopMargin2;
		this.ivSubtract.setLayoutParams(minusBtnParm);

		// tempo
		tvTempo.setTextSize(0, (int) (0.4666666666666667D * unit));
		RelativeLayout.LayoutParams tempoParm = new RelativeLayout.LayoutParams(iconSize, iconSize);
		tempoParm.leftMargin = (int) (1.8333333333333333D * unit);
		tempoParm.topMargin = (int) towerTopMargin2;
		this.tvTempo.setLayoutParams(tempoParm);

		// plus Button
		RelativeLayout.LayoutParams plusParm = new RelativeLayout.LayoutParams(iconSize, iconSize);
		plusParm.leftMargin = (int) (3.2666666666666666D * unit);
		plusParm.topMargin = (int) towerTopMargin2;
		this.ivPlus.setLayoutParams(plusParm);

		this.tempoPopup.toggle();
	}

	/**
	 * Builds the hand popup and its three icon-and-label pairs into layoutRoot; layoutHandPopup
	 * later moves these same views.
	 */
	protected void createHandPopup(Activity activity, double centerX, double centerY, double unit, boolean bool) {
		AnimatedPopup handPopup = new AnimatedPopup(bool);
		this.handPopup = handPopup;

		double labelGap = this.metrics.labelGap;
		double popupScale = this.metrics.popupScale;
		double labelHeight = this.metrics.labelHeight * popupScale;
		double textSize = this.metrics.labelTextSize * popupScale;
		double popupW = 4.666666666666667D * unit;
		double popupH = 2.1823333333333332D * unit;
		double scaledGap = labelGap * popupScale;
		// True hangs the popup below centerY, false places it above with the down background;
		// apart from that and the icon top, the two branches build the same views.
		if (bool) {
			handPopup.view = new RelativeLayout(activity);
			this.handPopup.view.setBackgroundResource(R.mipmap.popup_img_bg);
			RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams((int) popupW, (int) popupH);
			popupParams.leftMargin = (int) (centerX - popupW / 2.0D);
			popupParams.topMargin = (int) centerY;
			this.layoutRoot.addView(this.handPopup.view, popupParams);
			this.handPopup.view.setAlpha(0.0F);
			double step = 1.4333333333333333D * unit;
			int color = Color.rgb(146, 154, 247);

			// left hand
			this.ivLeftHand = new ImageView(activity);
			// No disabled image is registered, so setViewDisabled leaves these icons unchanged.
			this.registerButtonImages(this.ivLeftHand, R.mipmap.popup_btn_left_nor, R.mipmap.popup_btn_left_sel, 0);
			this.ivLeftHand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PracticeView.this.setLeftHandMode();
				}
			});
			double leftX = unit * 0.4D - step + step;
			int iconSize = (int) unit;
			RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			leftParams.leftMargin = (int) leftX;
			int iconTop = (int) (0.4666666666666667D * unit);
			leftParams.topMargin = iconTop;
			this.handPopup.view.addView(this.ivLeftHand, leftParams);

			// left hand text
			this.tvLeftHand = new TextView(activity);
			this.tvLeftHand.setText("左手");
			float labelSize = (float) ((int) textSize);
			this.tvLeftHand.setTextSize(0, labelSize);
			this.tvLeftHand.setTextColor(color);
			this.tvLeftHand.setGravity(Gravity.CENTER);
			int labelH = (int) labelHeight;
			RelativeLayout.LayoutParams leftTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
			leftTextParams.leftMargin = leftParams.leftMargin;
			double halfGap = scaledGap / 2.0D;
			leftTextParams.topMargin = (int) (leftParams.topMargin + unit + halfGap);
			this.handPopup.view.addView(this.tvLeftHand, leftTextParams);

			// both hands
			this.ivBothHands = new ImageView(activity);
			this.registerButtonImages(this.ivBothHands, R.mipmap.popup_btn_both_nor, R.mipmap.popup_btn_both_sel, 0);
			this.ivBothHands.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PracticeView.this.setBothHandMode();
				}
			});
			double bothX = leftX + step;
			RelativeLayout.LayoutParams bothParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			bothParams.leftMargin = (int) bothX;
			bothParams.topMargin = iconTop;
			this.handPopup.view.addView(this.ivBothHands, bothParams);

			// both hands text
			this.tvBothHands = new TextView(activity);
			this.tvBothHands.setText("合手");
			this.tvBothHands.setTextSize(0, labelSize);
			this.tvBothHands.setTextColor(color);
			this.tvBothHands.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams bothTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
			bothTextParams.leftMargin = bothParams.leftMargin;
			bothTextParams.topMargin = (int) (bothParams.topMargin + unit + halfGap);
			this.handPopup.view.addView(this.tvBothHands, bothTextParams);

			// right hand
			this.ivRightHand = new ImageView(activity);
			this.registerButtonImages(this.ivRightHand, R.mipmap.popup_btn_right_nor, R.mipmap.popup_btn_right_sel, 0);
			this.ivRightHand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PracticeView.this.setRightHandMode();
				}
			});
			RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rightParams.leftMargin = (int) (bothX + step);
			rightParams.topMargin = iconTop;
			this.handPopup.view.addView(this.ivRightHand, rightParams);

			// right hand text
			this.tvRightHand = new TextView(activity);
			this.tvRightHand.setText("右手");
			this.tvRightHand.setTextSize(0, labelSize);
			this.tvRightHand.setTextColor(color);
			this.tvRightHand.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams rightTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
			rightTextParams.leftMargin = rightParams.leftMargin;
			rightTextParams.topMargin = (int) (rightParams.topMargin + unit + halfGap);
			this.handPopup.view.addView(this.tvRightHand, rightTextParams);
		} else {
			handPopup.view = new RelativeLayout(activity);
			this.handPopup.view.setBackgroundResource(R.mipmap.popup_img_down_bg);
			RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams((int) popupW, (int) popupH);
			popupParams.leftMargin = (int) (centerX - popupW / 2.0D);
			popupParams.topMargin = (int) (centerY - popupH);
			this.layoutRoot.addView(this.handPopup.view, popupParams);
			this.handPopup.view.setAlpha(0.0F);
			double step = 1.4333333333333333D * unit;
			int color = Color.rgb(146, 154, 247);

			// left hand
			this.ivLeftHand = new ImageView(activity);
			this.registerButtonImages(this.ivLeftHand, R.mipmap.popup_btn_left_nor, R.mipmap.popup_btn_left_sel, 0);
			this.ivLeftHand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PracticeView.this.setLeftHandMode();
				}
			});
			double leftX = unit * 0.4D - step + step;
			int iconSize = (int) unit;
			RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			leftParams.leftMargin = (int) leftX;
			int iconTop = (int) (0.25D * unit);
			leftParams.topMargin = iconTop;
			this.handPopup.view.addView(this.ivLeftHand, leftParams);

			// left hand text
			this.tvLeftHand = new TextView(activity);
			this.tvLeftHand.setText("左手");
			float labelSize = (float) ((int) textSize);
			this.tvLeftHand.setTextSize(0, labelSize);
			this.tvLeftHand.setTextColor(color);
			this.tvLeftHand.setGravity(Gravity.CENTER);
			int labelH = (int) labelHeight;
			RelativeLayout.LayoutParams leftTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
			leftTextParams.leftMargin = leftParams.leftMargin;
			double halfGap = scaledGap / 2.0D;
			leftTextParams.topMargin = (int) (leftParams.topMargin + unit + halfGap);
			this.handPopup.view.addView(this.tvLeftHand, leftTextParams);

			// both hands
			this.ivBothHands = new ImageView(activity);
			this.registerButtonImages(this.ivBothHands, R.mipmap.popup_btn_both_nor, R.mipmap.popup_btn_both_sel, 0);
			this.ivBothHands.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PracticeView.this.setBothHandMode();
				}
			});
			double bothX = leftX + step;
			RelativeLayout.LayoutParams bothParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			bothParams.leftMargin = (int) bothX;
			bothParams.topMargin = iconTop;
			this.handPopup.view.addView(this.ivBothHands, bothParams);

			// both hands text
			this.tvBothHands = new TextView(activity);
			this.tvBothHands.setText("合手");
			this.tvBothHands.setTextSize(0, labelSize);
			this.tvBothHands.setTextColor(color);
			this.tvBothHands.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams bothTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
			bothTextParams.leftMargin = bothParams.leftMargin;
			bothTextParams.topMargin = (int) (bothParams.topMargin + unit + halfGap);
			this.handPopup.view.addView(this.tvBothHands, bothTextParams);

			// right hand
			this.ivRightHand = new ImageView(activity);
			this.registerButtonImages(this.ivRightHand, R.mipmap.popup_btn_right_nor, R.mipmap.popup_btn_right_sel, 0);
			this.ivRightHand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PracticeView.this.setRightHandMode();
				}
			});
			RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rightParams.leftMargin = (int) (bothX + step);
			rightParams.topMargin = iconTop;
			this.handPopup.view.addView(this.ivRightHand, rightParams);

			// right hand text
			this.tvRightHand = new TextView(activity);
			this.tvRightHand.setText("右手");
			this.tvRightHand.setTextSize(0, labelSize);
			this.tvRightHand.setTextColor(color);
			this.tvRightHand.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams rightTextParams = new RelativeLayout.LayoutParams(iconSize, labelH);
			rightTextParams.leftMargin = rightParams.leftMargin;
			rightTextParams.topMargin = (int) (rightParams.topMargin + unit + halfGap);
			this.handPopup.view.addView(this.tvRightHand, rightTextParams);
		}

		this.handPopup.toggle();
	}

	/**
	 * The dialog is shown before its window content is set because the custom layout replaces the
	 * window's content; the transparent background lets the layout's own shape show.
	 */
	protected void showMessageDialog(String title, String message, String leftButtonTitle, OnClickListener leftButtonListener, String rightButtonTitle, OnClickListener rightButtonListener) {
		Activity activity = this.getParentRef();
		if (activity != null) {
			AlertDialog alertDialog = (new AlertDialog.Builder(activity)).create();
			// Kept in messageDialog so dismissMessageDialog can close it; a new call replaces the
			// reference.
			this.messageDialog = alertDialog;
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setContentView(R.layout.xs_dialog_message);
			TextView titleView = (TextView) window.findViewById(R.id.xs_tvTitle);
			TextView messageView = (TextView) window.findViewById(R.id.xs_tvMessage);
			titleView.setText(title);
			messageView.setText(message);
			Button button = (Button) window.findViewById(R.id.xs_btnLeft);
			button.setText(leftButtonTitle);
			button.setOnClickListener(leftButtonListener);
			button = (Button) window.findViewById(R.id.xs_btnRight);
			button.setText(rightButtonTitle);
			button.setOnClickListener(rightButtonListener);
		}

	}

	/**
	 * Same pattern as showMessageDialog with the query layout; cancelOnTouchOutside controls
	 * whether tapping outside closes it.
	 */
	protected void showQueryDialog(String message, boolean cancelOnTouchOutside, String leftButtonTitle, OnClickListener leftButtonListener, String rightButtonTitle, OnClickListener rightButtonListener) {
		Activity activity = this.getParentRef();
		if (activity != null) {
			AlertDialog alertDialog = (new AlertDialog.Builder(activity)).create();
			this.queryDialog = alertDialog;
			alertDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setContentView(R.layout.xs_dialog_query);
			TextView messageView = (TextView) window.findViewById(R.id.xs_tvMessage);
			messageView.setText(message);
			Button button = (Button) window.findViewById(R.id.xs_btnLeft);
			button.setText(leftButtonTitle);
			button.setOnClickListener(leftButtonListener);
			button = (Button) window.findViewById(R.id.xs_btnRight);
			button.setText(rightButtonTitle);
			button.setOnClickListener(rightButtonListener);
		}

	}

	/**
	 * Only forwards to the onPause hook, which is empty here.
	 */
	public void pausePractice() {
		this.onPause();
	}

	/**
	 * Shows a two-button message dialog whose buttons use ContinueClickListener and
	 * UpgradeClickListener.
	 */
	public void showVersionWarning() {
		this.showMessageDialog("提示", "当前系统版本低于乐谱数据版本，建议升级软件，否则部分乐谱播放特性可能无法正常呈现", "继续使用",
				new ContinueClickListener(this), "升级软件", new UpgradeClickListener(this));
	}

	/**
	 * Pauses, closes any open query dialog, then after one second shows a dialog that cannot be
	 * closed by tapping outside.
	 */
	@Override
	public void confirmMessage(final String message) {
		this.onPause();
		if (this.queryDialog != null) {
			this.dismissQueryDialog();
		}

		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				PracticeView.this.showQueryDialog(message, false, "取消", new OnClickListener() {
					@Override
					public void onClick(View v) {
						PracticeView.this.dismissQueryDialog();
					}
				}, "确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						PracticeView.this.dismissQueryDialog();
						PracticeView.this.post(new Runnable() {
							@Override
							public void run() {
								// The delegate is read when the runnable runs, so one cleared by
								// onDestroy in the meantime is not called.
								XSRMPracticeResultDelegate delegate = PracticeView.this.resultDelegate;
								if (delegate != null) {
									delegate.onPracticeAction(4, 0);
								}

							}
						});
					}
				});
			}
		}, 1000L);
	}


	/** Voice prompts: the pool and each loaded id's length in ms. */
	protected Map<Integer, Integer> soundDurations = new HashMap<>();
	protected SoundPool soundPool;

	protected int loadSound(Context context, int resId, int priority) {
		int soundId = soundPool.load(context, resId, priority);
		Map<Integer, Integer> durations = soundDurations;
		Integer key = soundId;
		int duration;
		MediaPlayer player = new MediaPlayer();
		try {
			Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
			player.setDataSource(context, uri);
			player.setAudioStreamType(3);
			player.prepare();
			duration = player.getDuration();
		} catch (IOException e) {
			e.printStackTrace();
			duration = 0;
		} finally {
			player.release();
		}
		durations.put(key, duration);
		return soundId;
	}
}
