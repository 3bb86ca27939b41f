package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.score.FileSuffixes;

public class NoteLearningRangeScreen extends ScorePracticeView2 {
    public NoteLearningRangeScreen(Activity parent) {
        super(parent);
        fileSuffixes.clear();
        fileSuffixes.add("json");
        fileSuffixes.add(FileSuffixes.resolve(""));
        fileSuffixes.add(FileSuffixes.resolve(""));
        fileSuffixes.add(FileSuffixes.resolve(""));

        this.drawingHandler = new PhrasePlaybackTask(this);
    }

    @Override
    protected void onScoreReady() {
        refreshViews();
        this.scoreView.refresh();
    }

    @Override
    protected BaseBoard createScoreView(Activity a, RelativeLayout layout, int left, int top, int systemButtonSize) {
        ScoreBaseView.defaultScoreWidth = (int) (this.layoutConfig.screenWidth / 10.0);
        PracticeBoard board = new PracticeBoard(a, layout, left, top, systemButtonSize);
        board.setDrawingHandler(this.drawingHandler);
        return board;
    }

    @Override
    public void onNoteIndex(int index) {
        boolean success = this.scoreView.handleLoadStep(index);
        if (success) {
            if (index == 2) {
                this.loadScore();
            }
        } else if (index == 2) {
            this.checkVersion();
        }

    }

    protected PhrasePlaybackTask drawingHandler;
}
