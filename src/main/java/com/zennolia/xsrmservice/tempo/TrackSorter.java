/*
 * Owner of the RangeComparator that orders tracks by the page of their first intercept, then by
 * their number of intercepts.
 */
package com.zennolia.xsrmservice.tempo;

public class TrackSorter {
}
