/*
 * Theme of a practice screen's tempo popup: its background, the tempo text colour and
 * background, and the button images of the minus and plus buttons. PracticeView's
 * createTempoPopup and relayoutTempoPopup read it when popupTheme is set, and fall back to the
 * default images otherwise.
 */
package com.zennolia.xsrmservice.practice;

public class PlayCountState {
    public int popupBgRes;
    public int textColor;
    public int tempoBgRes;
    public Settings subtractSettings;
    public Settings addSettings;
    // the toolbar's tempo button (ScorePracticeView2) and the hint image of TempoPracticeView's popup
    public int backgroundRes;
    public int themeColor;
    public int hintImageRes;
}
