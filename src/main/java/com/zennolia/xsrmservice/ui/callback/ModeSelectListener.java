/*
 * Hears the mode picked in SelectModlePopup / SelectModleStuPopup.
 */
package com.zennolia.xsrmservice.ui.callback;

public interface ModeSelectListener {
    void onModeSelected(int mode);
}
