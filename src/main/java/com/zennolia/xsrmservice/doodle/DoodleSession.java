/*
 * Pairs an action list that starts empty with its own DoodleRenderer, both created in the
 * constructor and exposed as public fields.
 */
package com.zennolia.xsrmservice.doodle;

import java.util.ArrayList;
import java.util.List;

public class DoodleSession {
    public List<DoodleAction> actions;

    public DoodleRenderer renderer;

    public DoodleSession() {
        this.actions = new ArrayList<DoodleAction>();
        this.renderer = new DoodleRenderer();
    }
}
