/*
 * An older note-learning screen on ScorePracticeView2 that no factory creates: its PracticeBoard
 * reports drawing stages through PhrasePlaybackTask, and stage 2 loads the lesson's sound.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.score.FileSuffixes;

public class NoteLearningRangeScreen extends ScorePracticeView2 {
    public NoteLearningRangeScreen(Activity parent) {
        super(parent);
        // The suffix list is replaced: "json" first, then three entries from FileSuffixes.
        fileSuffixes.clear();
        fileSuffixes.add("json");
        fileSuffixes.add(FileSuffixes.get(""));
        fileSuffixes.add(FileSuffixes.get(""));
        fileSuffixes.add(FileSuffixes.get(""));

        this.drawingHandler = new PhrasePlaybackTask(this);
    }

    @Override
    protected void onLayoutReady() {
        invalidate();
        this.scoreView.redrawRows();
    }

    @Override
    protected BaseBoard createScoreView(Activity a, RelativeLayout layout, int left, int top, int systemButtonSize) {
        // The default score width is a tenth of the metrics width, e.g. 1200 px gives 120.
        ScoreBaseView.defaultScoreWidth = (int) (this.metrics.width / 10.0);
        PracticeBoard board = new PracticeBoard(a, layout, left, top, systemButtonSize);
        // The board reports drawing stages through the same PhrasePlaybackTask the constructor
        // created.
        board.setDrawingHandler(this.drawingHandler);
        return board;
    }

    @Override
    public void onIndexChanged(int index) {
        // At stage 2 a successful draw loads the solo piece and a failed one calls checkVersion.
        // Other stages are only drawn.
        boolean success = this.scoreView.onDrawStage(index);
        if (success) {
            if (index == 2) {
                this.loadSoloPiece();
            }
        } else if (index == 2) {
            this.checkVersion();
        }

    }

    protected PhrasePlaybackTask drawingHandler;
}
