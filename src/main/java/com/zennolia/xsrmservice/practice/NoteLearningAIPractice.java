/*
 * Runs a note-learning practice screen in the NOTE_LEARNING_AI service mode, adding a switchable
 * strict false-start filter to the base PracticeScreen and driving the completion, exit and
 * hand-mode dialogs. The standardMode flag is set only from the mode-choice popup. It decides
 * whether isFalseStart defers to the base class or runs per-key checks against the current and
 * previous batch. When a phrase is complete, showNextPhraseDialog or showFinishDialog opens a
 * popup. Its choices call selectPhrase and then updatePhraseSelection, which picks the voice
 * prompts and marks the matching hand-mode item before the popup adapter is refreshed.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.BatchResult;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.audio.AudioConfig;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.CompleteAllPopup;
import com.zennolia.xsrmservice.holy.popupdialog.CompleteOnePopup;
import com.zennolia.xsrmservice.holy.popupdialog.NoteAIViewStandOrDiffPopup;
import com.zennolia.xsrmservice.score.HandOption;
import com.zennolia.xsrmservice.ui.anim.AnimUtil;
import com.zennolia.xsrmservice.ui.handitem.HandModeItem;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Note-learning AI practice screen with a standard/strict mode toggle.
 * Standard mode uses the base class false-start check; strict mode applies its own checks.
 */
public class NoteLearningAIPractice extends PracticeScreen {

    /**
     * True selects the base class false-start check and false selects strict mode. The popup sets
     * it, and it is passed back to the popup as mode 1 or 2 when the popup is reopened.
     */
    protected boolean standardMode = true;
    /**
     * Kept after showFinishDialog so that onResume can call a() on the same popup instance.
     */
    CompleteAllPopup completeAllPopup;

    /**
     * Only sets flags and the background that the base class reads: the toolbar is hidden, and the
     * phrase selector, play button and hand mode are shown.
     */
    public NoteLearningAIPractice(android.app.Activity activity) {
        super(activity);
        showToolbar = false;
        showPhraseSelector = true;
        showPlayButton = true;
        showHandMode = true;
        backgroundRes = R.drawable.while_yj_15;
    }

    @Override
    protected double getPhraseSelectorWidth() {
        return 6;
    }

    @Override
    protected XSServiceEnums.PerformMode getPlayMode() {
        return XSServiceEnums.PerformMode.NOTE_LEARNING_AI;
    }

    @Override
    protected String getPlayModeName() {
        return "NoteLearningAI";
    }

    /**
     * Returns true when the whole batch should be treated as a false start. In strict mode a
     * missing previous batch is never a false start, and a batch with no new keys always is.
     */
    @Override
    protected boolean isFalseStart(BatchResult current, BatchResult previous) {
        if (standardMode) {
            // Standard mode: use base class logic
            return super.isFalseStart(current, previous);
        }
        // Strict mode: every new key that fails one of the checks below is discarded
        if (previous == null) return false;
        Set<Integer> actualNew = current.strongKeys;
        if (actualNew == null || actualNew.size() <= 0) return true;
        // Scales the amplitude minimum used by check 3.
        double deltaT = AudioConfig.ratio;
        Set<Integer> actualOld = previous.keys;
        // Starts with every new key and removes each key that fails a check. The batch counts as a
        // false start only when no key survives, so a single passing key keeps the batch.
        Set<Integer> errIndexes = new HashSet<Integer>(current.strongKeys);
        for (int i : current.strongKeys) {
            boolean isFalse = false;
            // Check 1: score against the expected value
            double maxError = current.getScore(i);
            // A score below the expected value plus 0.8 fails. For example, an expected value of
            // 1.2 gives a threshold of 2.0, so a score of 1.9 is discarded.
            double threshold = recogEngine.threshold(i) + 0.8;
            if (maxError < threshold) {
                errIndexes.remove(i);
                isFalse = true;
            }
            // Check 2: time since the previous batch
            long diff = 0L;
            if (!isFalse) {
                // The gap is the same for every key, so a batch arriving under 100 ms after the
                // previous one loses every key that passed check 1.
                diff = current.timestamp - previous.timestamp;
                if (diff < 100) {
                    errIndexes.remove(i);
                    isFalse = true;
                }
            }
            // Check 3: amplitude against a key-dependent minimum
            double noteTime = 0.0;
            if (!isFalse) {
                noteTime = current.getAmplitude(i);
                double maxVal = 2666.0;
                // Keys up to 58 need 2666. Above 58 the minimum falls linearly by 2400 over 29
                // keys: key 70 gives 2666 - 12*2400/29 ≈ 1672.9 and key 87 gives 266. The result
                // is then multiplied by deltaT.
                if (i >= 58) {
                    maxVal = (i - 58) * -2400.0 / 29.0 + 2666.0;
                }
                if (noteTime < maxVal * deltaT) {
                    errIndexes.remove(i);
                    isFalse = true;
                }
            }
            // Keys that were already present in the previous batch
            if (!isFalse && actualOld.contains(i)) {
                double lastError = previous.getScore(i);
                double lastTime = previous.getAmplitude(i);
                // A key already held in the previous batch fails when its amplitude dropped below
                // 75% of its previous value.
                if (noteTime < lastTime * 0.75) {
                    errIndexes.remove(i);
                    isFalse = true;
                }
                // A held key also fails when its score rose and its amplitude grew past 4/3 of the
                // previous value within 320 ms, e.g. 1000 to 1400 at a 200 ms gap. Here diff is
                // the gap from check 2, which always ran for any key that reaches this point.
                if (!isFalse && lastError < maxError && lastTime < noteTime * 0.75 && diff <= 320) {
                    errIndexes.remove(i);
                    isFalse = true;
                }
            }
            // Stops early once every new key has been discarded, since the result can no longer
            // change.
            if (isFalse && errIndexes.size() == 0) {
                break;
            }
        }
        if (errIndexes.size() > 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected boolean shouldShowGuide() {
        return true;
    }

    @Override
    protected void resetService() {
        // The cast picks the processEvent overload that takes a PieceConfig when passing null.
        XSRMService.processEvent((PieceConfig) null);
    }

    @Override
    protected void notifyPracticeAction() {
        if (resultDelegate != null) {
            // Reports action 6 with argument 0, but only if a delegate is attached.
            resultDelegate.onPracticeAction(6, 0);
        }
    }

    @Override
    protected void showStandardDiffPopup() {
        final Activity act = getParentRef();
        if (act == null) return;
        // A result of 1 means standard mode and any other value means strict mode. The icon, the
        // label and a one-second tip are updated to match.
        NoteAIViewStandOrDiffPopup diffPopup = new NoteAIViewStandOrDiffPopup(act, new NoteAIViewStandOrDiffPopup.StandDiffListener() {
            @Override
            public void onChoice(int result) {
                standardMode = (result == 1);
                String modeName;
                if (standardMode) {
                    modeName = "标准模式";
                    showModeTip(modeName, 1000, 0);
                    modeIcon.setImageResource(R.mipmap.lx_icon_biaozhun_sel);
                } else {
                    modeName = "严格模式";
                    showModeTip(modeName, 1000, 0);
                    modeIcon.setImageResource(R.mipmap.lx_icon_yange);
                }
                modeLabel.setText(modeName);
            }
        });
        diffPopup.d(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Builds a guide anchored on anchorView and shows it on the parent activity. The dismiss
        // listener below calls dismiss() on this same guide instance when the popup closes.
        com.zennolia.xsrmservice.holy.guide.GuideBuilder builder = new com.zennolia.xsrmservice.holy.guide.GuideBuilder().setTargetView(anchorView).setAlpha(150).setHighTargetCorner(180).setHighTargetPadding(20);
        final com.zennolia.xsrmservice.holy.guide.GuideOverlay guide = builder.createGuide();
        if (getParentRef() != null) {
            guide.show(getParentRef());
        }
        // Tells the popup which mode is active: 1 for standard, 2 for strict.
        int mode = standardMode ? 1 : 2;
        diffPopup.updateIcons(mode);
        diffPopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                guide.dismiss();
            }
        });
        diffPopup.b(anchorView);
    }

    @Override
    protected void showNextPhraseDialog() {
        // Moves to state 2 and sets the dialog state before the popup opens. The message is the
        // current phrase name followed by a completion suffix.
        setState(2);
        String msgStr = currentPhraseName;
        setDialogState(1, true);
        msgStr = msgStr + "已完成";
        // Whether the completion sound plays depends on AppConfig.strictMode, a global flag
        // separate from this screen's standardMode.
        if (AppConfig.strictMode) {
            soundPool.play(soundIds.get("one_complete_one"), 1, 1, 0, 0, 1);
        }
        showCompleteOnePopup(msgStr);
    }

    protected void showCompleteOnePopup(String msgStr) {
        final Activity act = getParentRef();
        final BasePopupWindow pop = new CompleteOnePopup(act, msgStr, new CompleteOnePopup.OneChoiceListener() {
            @Override
            public void onChoice(int result) {
                // Result 0 repeats the same phrase and switches to state 3 after 4000 ms. Any
                // other result selects the phrase after phraseIndex.
                if (result == 0) {
                    selectPhrase(phraseIndex);
                    updatePhraseSelection(phraseIndex);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setState(3);
                        }
                    }, 4000);
                } else {
                    selectPhrase(phraseIndex + 1);
                    // updatePhraseSelection reads phraseIndex after selectPhrase has run, so the
                    // prompts and hand-mode marks follow whatever value selectPhrase left there.
                    updatePhraseSelection(phraseIndex);
                }
            }
        });
        pop.d(Gravity.CENTER);
        pop.a(false);
        pop.v();
    }

    @Override
    protected void showFinishDialog() {
        // Follows the same state steps as showNextPhraseDialog, but the all-complete sound always
        // plays, and nothing is shown without a parent activity.
        setState(2);
        final Activity act = getParentRef();
        Activity appContext = getParentRef();
        if (act != null && appContext != null) {
            String msgStr = "慢弹识谱已完成";
            setDialogState(1, true);
            msgStr = msgStr + "";
            soundPool.play(soundIds.get("one_complete_all"), 1, 1, 0, 0, 1);
            completeAllPopup = new CompleteAllPopup(act, msgStr, "去分句提升", new CompleteAllPopup.AllChoiceListener() {
                @Override
                public void onChoice(int result) {
                    // Result 0 replays the current phrase, as in showCompleteOnePopup. Otherwise
                    // the delegate, if present, receives action 8 with argument 4.
                    if (result == 0) {
                        selectPhrase(phraseIndex);
                        updatePhraseSelection(phraseIndex);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setState(3);
                            }
                        }, 4000);
                    } else if (resultDelegate != null) {
                        // The jump's END is the activity's; leaving afterwards reports no other.
                        practiceStarted = false;
                        resultDelegate.onPracticeAction(8, 4);
                    }
                }
            });
            completeAllPopup.d(Gravity.CENTER);
            completeAllPopup.v();
        }
    }

    @Override
    public void onResume() {
        // After results were cleared, the phrase is replayed and the note at currentIndex is shown
        // again. A kept all-complete popup then has a() called.
        if (resultsCleared) {
            replayPhrase(null);
            showNoteAt(currentIndex);
        }
        if (completeAllPopup != null) {
            completeAllPopup.a();
        }
    }

    @Override
    protected void hideTipGif() {
        super.hideTipGif();
        // When not hidden, the bottom bar and a visible guide layout slide with a last argument of
        // 0; when hidden, with 1. Both slides take 300 ms, and the bar moves by the keyboard
        // height plus 10.
        if (!hidden) {
            AnimUtil.slide(bottomBar, 300, keyboardHeight + 10, 0);
            if (guideLayout != null && bottomView != null && guideLayout.getVisibility() == 0) {
                int screenH = (int) metrics.screenHeight;
                int vBottom = bottomView.getBottom();
                // The guide moves by the space below bottomView plus 20. For example, a screen
                // height of 1920 and a bottom of 1600 give 340.
                AnimUtil.slide(guideLayout, 300, (float) (screenH - vBottom) + 20, 0);
            }
        } else {
            AnimUtil.slide(bottomBar, 300, keyboardHeight + 10, 1);
            if (guideLayout != null && bottomView != null && guideLayout.getVisibility() == 0) {
                int screenH = (int) metrics.screenHeight;
                int vBottom = bottomView.getBottom();
                AnimUtil.slide(guideLayout, 300, (float) (screenH - vBottom) + 20, 1);
            }
        }
    }

    @Override
    protected void confirmExitPractice() {
        // Playback is paused before the dialog opens so that it does not keep running behind it.
        if (player.isPlaying()) {
            pausePlayback();
        }
        StringBuilder sbMsg = new StringBuilder();
        sbMsg.append("是否确认退出练习？");
        setDialogState(-1, false);
        // Cancel only closes the dialog; confirm closes it and then calls exitPractice.
        showQueryDialog(sbMsg.toString() + "", true, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissQueryDialog();
            }
        }, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissQueryDialog();
                exitPractice();
            }
        });
    }

    /**
     * Returns the position, in handGroups iteration order, of the group holding an option with
     * this index. For example, with groups {0,1} and {2,3}, index 3 gives 1. If no group matches,
     * the result equals the group count.
     */
    protected int updatePhraseSelection(int index) {
        int orderIndex = 0;
        boolean found = false;
        for (Map.Entry<String, List<HandOption>> entry : phraseGroups.entrySet()) {
            List<HandOption> opts = entry.getValue();
            for (int i = 0; i < opts.size(); i++) {
                if (opts.get(i) == null) continue;
                if (index == opts.get(i).index) {
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
            orderIndex += 1;
        }
        // index must be valid for phraseList. The title is checked for right, left and both in
        // that order, and if none matches, modeSoundId keeps its previous value.
        String title = phraseList.get(index).title;
        if (title.contains("右手")) {
            modeSoundId = modeSounds.get("right_mode");
        } else if (title.contains("左手")) {
            modeSoundId = modeSounds.get("left_mode");
        } else if (title.contains("双手")) {
            modeSoundId = modeSounds.get("both_mode");
        }
        pendingSoundId = modeSoundId;
        // A whole-piece title uses the next_all_yj sound and sets the pending mode sound to -1.
        // Other titles use the voice prompt at orderIndex.
        if (title.contains("整曲")) {
            currentSoundId = soundIds.get("next_all_yj");
            pendingSoundId = -1;
        } else {
            currentSoundId = voiceSoundIds.get(orderIndex);
        }
        currentPhraseName = title;
        showHandModeTip(title, 2);
        // All hand flags are cleared first, so that only the first matching item below carries a
        // mark.
        for (int i = 0; i < popupItems.size(); i++) {
            HandModeItem item = popupItems.get(i);
            item.leftSelected = false;
            item.rightSelected = false;
            item.bothSelected = false;
        }
        // Defaults to 0, so item 0 is marked selected even when no option matches.
        int selectedIdx = 0;
        for (int i = 0; i < popupItems.size(); i++) {
            if (popupItems.get(i).leftOption != null && popupItems.get(i).leftOption.index == index) {
                popupItems.get(i).leftSelected = true;
                selectedIdx = i;
                break;
            } else if (popupItems.get(i).rightOption != null && popupItems.get(i).rightOption.index == index) {
                popupItems.get(i).rightSelected = true;
                selectedIdx = i;
                break;
            } else if (popupItems.get(i).bothOption != null && popupItems.get(i).bothOption.index == index) {
                popupItems.get(i).bothSelected = true;
                selectedIdx = i;
                break;
            }
        }
        for (int i = 0; i < popupItems.size(); i++) {
            HandModeItem item = popupItems.get(i);
            if (selectedIdx == i) {
                item.showHand = true;
            } else {
                item.showHand = false;
            }
        }
        // The popup adapter is refreshed only when the hand popup exists; otherwise only the item
        // flags change.
        if (popupHolder.popup != null) {
            popupHolder.popup.refreshAdapter();
        }
        return orderIndex;
    }
}
