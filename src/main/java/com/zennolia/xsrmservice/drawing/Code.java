/*
 * One notation code of a score's code table (ScoreLoader.build): its key, and the glyph outline
 * (profile.interval, SVG path data) that PracticeBoard measures to even out glyph widths.
 */
package com.zennolia.xsrmservice.drawing;

public class Code {
    public String key;
    public Profile profile = new Profile();

    public static class Profile {
        public String interval = "";
    }

    public Code(String key, String outline) {
        this.key = key;
        this.profile.interval = outline;
    }
}
