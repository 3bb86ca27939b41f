/*
 * Weight, count, closed flag and id set for one side of an Intercept.
 */
package com.zennolia.xsrmservice.score;

import java.util.Set;

public class Side {
    public double weight = 0.0d;
    public int count = 0;
    public boolean closed = false;
    public Set<Integer> ids = null;
}
