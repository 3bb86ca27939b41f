/*
 * Score display settings in a page's score JSON ("spg"): tm, the scroll ease of the board
 * (0-1, how far it scrolls towards the next row), and sm, the side padding of a row in portrait.
 * A negative value means unset.
 */
package com.zennolia.xsrmservice.json;

public class SPG {
    public double tm = -1;
    public double sm = -1;
}
