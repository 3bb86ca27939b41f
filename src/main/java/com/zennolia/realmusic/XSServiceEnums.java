/*
 * Enums whose ordinals are passed around as ints. PlayMode goes through LessonPracticeInfo's
 * parcel, and XSPracticeAction is compared in onPracticeAction. Inserting or reordering constants
 * changes these numbers, so new ones belong at the end.
 */
package com.zennolia.realmusic;

public class XSServiceEnums {

    public enum PlayMode{
        UNKNOWN_MODE,
        SCORE_PLAY,
        SCORE_PLAY_SVG,
        NOTE_LEARNING_AI,
        PHRASE_PROMOTE_AI,
        MUSIC_PERFORM_AI,
        SCORE_VIEWER,
        SCORE_PLAY_SVG_21JAN,
        SCORE_PLAY_REPORT,
        PRACTICE_SERVICE,
        SERIVCE_FOR_HANDMODE
    };

    /**
     * XS_ACT_UPGRAGEAPP has ordinal 3; the activities compare incoming action ints against it.
     */
    public enum XSPracticeAction{
        XS_ACT_START,
        XS_ACT_NEXT,
        XS_ACT_SCORE_LIST,
        XS_ACT_UPGRAGEAPP,
        XS_ACT_CONFIRM,
        XS_ACT_FEEDBACK,
        XS_ACT_GUIDE,
        XS_ACT_END,
        XS_ACT_JUMP_TO
    };


    public enum XSInstrumentMode{
        XS_NO_INSTRUMENT,
        XS_Electronic_Piano_POST,
        XS_Acoustic_Piano_REAL,
        XS_Acoustic_FolkGuitar_REAL,
        XS_Acoustic_Voice_POST,
        XS_Acoustic_Piano_POST,
        XS_Electronic_Piano_REAL
    };
}
