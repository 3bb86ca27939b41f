/*
 * The NoteMatcher listener the Controller installs: resetWindow reaches the Controller through it
 * and reports the new position to the Controller's uiListener.
 */
package com.zennolia.xsrmservice;

public class ControllerListener implements NoteMatcher.Listener {
    public Controller controller;

    public ControllerListener(Controller controller) {
        this.controller = controller;
    }
}
