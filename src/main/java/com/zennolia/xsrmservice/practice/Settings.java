/*
 * Holds a start, end and selected index, all starting at -1, plus a scale starting at 1.0.
 */
package com.zennolia.xsrmservice.practice;

public class Settings {
    public int startIndex;
    public int endIndex;
    public double scale;
    public int selectedIndex;

    public Settings() {
        selectedIndex = -1;
        endIndex = -1;
        startIndex = -1;
        scale = 1.0;
    }
}
