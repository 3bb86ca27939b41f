/*
 * Layout sizes of a practice screen, in pixels unless named a scale. PracticeView.initMetrics
 * stores the parent's width and height and computeLayoutMetrics derives the scales and the logo,
 * label and margin sizes; BasePracticeScreen adds the toolbar sizes (button size and step,
 * margins) that ScoreViewer's layouts read. The screens and popups only read it afterwards.
 */
package com.zennolia.xsrmservice.practice;

public class BoardMetrics {
    public double width;
    public double height;
    public double density;
    public double scale = 1.0;
    public double scaleX = 1.0;
    public double scaleY = 1.0;
    public double spacing;
    public double logoHeight;
    public double logoWidth;
    public double scoreHeight;
    public double sideMargin;
    public double paddingSide;
    public double extraPadding;
    public double labelHeight;
    public double labelGap;
    public double labelTextSize;
    public double popupScale = 1.0;
    public double buttonSize;
    public double buttonLeft;
    public double buttonStep;
    public double buttonScale = 1.0;
    public double buttonSpacing;
    public double cursorX;
    public double topMargin;
    public double leftMargin;
    public double rightMargin;
    public double bottomMargin;
    public double mainPadding;
    public double restMargin;
    public double rightReserve;
    public double leftOffset;
    public double iconSize;
    public double hintTextSize;
    public double trackHeight;
    public double unitHeight;
    public double verticalPadding;
    public double compression = 1.0;
    public double screenHeight;
    public double startX;
}
