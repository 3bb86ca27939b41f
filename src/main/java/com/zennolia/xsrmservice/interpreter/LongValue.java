/*
 * Exposes one long through getValue; Interpreter.Options collects these in a list.
 */
package com.zennolia.xsrmservice.interpreter;

public interface LongValue {
    long getValue();
}
