/*
 * Collects the keys that Interval.applyTo draws from its sides: the keys of every applied side,
 * and separately those applied as variable.
 */
package com.zennolia.xsrmservice.frame;

import java.util.HashSet;
import java.util.Set;

public class FrameBuffer {
    public Set<Integer> keys = new HashSet<>();
    public Set<Integer> variableKeys = new HashSet<>();

    public void add(Set<Integer> ids, boolean variable) {
        (variable ? variableKeys : keys).addAll(ids);
    }
}
