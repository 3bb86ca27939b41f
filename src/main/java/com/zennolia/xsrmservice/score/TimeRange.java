/*
 * Groups a list of Track segments with start and end times.
 */
package com.zennolia.xsrmservice.score;

import java.util.ArrayList;
import java.util.List;

public class TimeRange {
    public List<Track> segments = new ArrayList<>();
    public long startTime;
    public long endTime;
}
