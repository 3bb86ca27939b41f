/*
 * Holds a public double value; the constructor ignores its int argument.
 */
package com.zennolia.xsrmservice.pitch;

public class Gauge {
    public double value;

    public Gauge(int i) {}

    public @Override String toString() {
        return super.toString();
    }
}
