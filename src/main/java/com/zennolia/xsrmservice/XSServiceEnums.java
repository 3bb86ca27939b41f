/*
 * Maps report mark kinds to short English labels and declares the enums the service exchanges with
 * callers. PerformMode is converted from plain ints by ordinal in XSRMService.setModes, so the
 * numbered comments there are the ordinals and the order of its constants must stay fixed.
 */
package com.zennolia.xsrmservice;

public class XSServiceEnums {
    /**
     * Every current ReportMarkType has a case, so default is reached only by a constant without
     * one; a null argument throws NullPointerException from the switch.
     */
    public static String ReportMarkTypeToString(ReportMarkType markId) {
        switch (markId) {
            case MATCHED: return "Matched";
            case START_NOTE: return "Start";
            case END_NOTE: return "End";
            case FASTER_THAN_BEAT: return "Faster";
            case SLOWER_THAN_BEAT: return "Slower";
            case MISSING_BEAT: return "Missing";
            case ERROR_INPUT: return "Error";
            case EXTRA_INPUT: return "Extra";
            case PAUSED: return "Pause";
            case PITCH_HIGHER: return "Higher";
            case PITCH_LOWER: return "Lower";
            case PITCH_RISE_TO_CORRECT: return "Rise";
            case PITCH_DROP_TO_CORRECT: return "Drop";
            default: return "Unknown";
        }
    }
    /**
     * setModes uses values()[n], so reordering or inserting constants changes which mode a given
     * int selects.
     */
    public enum PerformMode {
        UNKNOWN_MODE,           // 0
        SCORE_PLAY,             // 1
        SCORE_PLAY_SVG,         // 2
        NOTE_LEARNING_AI,       // 3
        PHRASE_PROMOTE_AI,      // 4
        MUSIC_PERFORM_AI,       // 5
        SCORE_VIEWER,           // 6
        SCORE_PLAY_SVG_21JAN,   // 7
        SCORE_PLAY_REPORT,      // 8
        PRACTICE_SERVICE,       // 9
        SERVICE_FOR_HANDMODE;   // 10
    }
    public enum PlayState {
        XS_PS_UNKNOWN,
        XS_PS_MESSAGE,
        XS_PS_DOWNLOADING,
        XS_PS_DOWNLOADED,
        XS_PS_ERROR,
        XS_PS_DATA_READY
    }
    public enum InstrumentType {
        XS_NO_INSTRUMENT,
        XS_Electronic_Piano_POST,
        XS_Acoustic_Piano_REAL,
        XS_Acoustic_FolkGuitar_REAL,
        XS_Acoustic_Voice_POST,
        XS_Acoustic_Piano_POST,
        XS_Electronic_Piano_REAL
    }
    public enum ReportMarkType {
        MATCHED,         // Matched
        START_NOTE,      // Start
        END_NOTE,        // End
        FASTER_THAN_BEAT,// Faster
        SLOWER_THAN_BEAT,// Slower
        MISSING_BEAT,    // Missing
        ERROR_INPUT,     // Error
        EXTRA_INPUT,     // Extra
        PAUSED,          // Pause
        PITCH_HIGHER,    // Higher
        PITCH_LOWER,     // Lower
        PITCH_RISE_TO_CORRECT,// Rise
        PITCH_DROP_TO_CORRECT;// Drop
    }
    public enum GenerationStatus {
        NOT_GENERATED,
        LOW_CREDIT,
        GENERATED_CORRECTLY,
        GENERATED_BADLY
    }
}
