/*
 * One row of SelectHandModePopup: a phrase group's title, its right/left/both-hands options (null
 * when the group has none), which of them the row shows and which is selected, and whether the
 * row is expanded (showHand).
 */
package com.zennolia.xsrmservice.ui.handitem;

import com.zennolia.xsrmservice.score.HandOption;

public class HandModeItem {
    public String title;
    public HandOption rightOption;
    public HandOption leftOption;
    public HandOption bothOption;
    public boolean rightVisible;
    public boolean leftVisible;
    public boolean bothVisible;
    public boolean rightSelected;
    public boolean leftSelected;
    public boolean bothSelected;
    public boolean showHand;
}
