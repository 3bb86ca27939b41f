/*
 * Opens the practice activity a play mode names, for MainActivity's inbound startPractice call.
 * The arguments become a LessonPracticeInfo under the "practice_info" extra (title, book and
 * piece ids, practice count, play mode); SCORE_PLAY_REPORT also passes the practice result JSON
 * under "practiceResult_info". play_mode is the ordinal of XSServiceEnums.PlayMode. Returns
 * false, opening nothing, for a mode without an activity.
 */
package com.zennolia.realmusic;

import android.app.Activity;
import android.content.Intent;

import com.zennolia.realmusic.data.LessonPracticeInfo;

public class PracticeStarter {

    public static boolean startPractice(Activity activity, String title, int bookId, int pieceId, int count,
            int playMode, String resultJson) {
        XSServiceEnums.PlayMode[] modes = XSServiceEnums.PlayMode.values();
        if (playMode < 0 || playMode >= modes.length) {
            return false;
        }
        XSServiceEnums.PlayMode mode = modes[playMode];
        Class<? extends Activity> target;
        switch (mode) {
            case SCORE_VIEWER:
                target = ScoreViewerActivity.class;
                break;
            case SCORE_PLAY_REPORT:
                target = ScoreReportActivity.class;
                break;
            case MUSIC_PERFORM_AI:
                target = MusicPerformAIActivity.class;
                break;
            case NOTE_LEARNING_AI:
                target = NoteLearningAIActivity.class;
                break;
            case PHRASE_PROMOTE_AI:
                target = PhrasePromoteAIActivity.class;
                break;
            case SCORE_PLAY_SVG_21JAN:
                target = ScorePlaySvg21JanActivity.class;
                break;
            default:
                return false;
        }
        LessonPracticeInfo info = new LessonPracticeInfo();
        info.title = title;
        info.book_id = bookId;
        info.piece_id = pieceId;
        info.count = count;
        info.play_mode = mode;
        Intent intent = new Intent(activity, target);
        intent.putExtra("practice_info", info);
        if (mode == XSServiceEnums.PlayMode.SCORE_PLAY_REPORT) {
            intent.putExtra("practiceResult_info", resultJson);
        }
        activity.startActivity(intent);
        return true;
    }
}
