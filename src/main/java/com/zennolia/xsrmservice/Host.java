/*
 * The owner a SegmentPlanner reports to (its host field): emitPath hands segments and split
 * phrases to the controller; pushMeasure and emitSegment export each plan to outputFolder when
 * one is set (PracticePractice.exportPlan).
 */
package com.zennolia.xsrmservice;

public class Host {
    public Controller controller;
    public String outputFolder;

    public Host(Controller controller, String outputFolder) {
        this.controller = controller;
        this.outputFolder = outputFolder;
    }
}
