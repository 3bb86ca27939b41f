/*
 * Points into a Track by order and first and last index; it is not valid until filled in.
 */
package com.zennolia.xsrmservice.score;

public class TrackCursor {
    public Track track = null;
    public int order;
    public int firstIndex = -1;
    public int lastIndex = -1;
    public boolean valid = false;
}
