/*
 * Split hints that buildPlan leaves on a BeatTracker (its listener): keys are phrase (page)
 * indices, a value of 0 asks emitPath to split off the phrase's first sub page, any other value
 * its last one.
 */
package com.zennolia.xsrmservice.score;

import android.util.SparseArray;

public class Hints {
    public SparseArray<Integer> entries = new SparseArray<>();
}
