/*
 * The callback a nested SegmentPlanner gets from realignSegments: in clamp mode its emitPath
 * writes the page-to-segment map and the edits it keeps into planner, the parent planner.
 */
package com.zennolia.xsrmservice;

public class Engine implements SegmentPlanner.Callback {
    public SegmentPlanner planner;

    public Engine(SegmentPlanner planner) {
        this.planner = planner;
    }
}
