/*
 * Declares an empty callback marker interface with no methods.
 */
package com.zennolia.xsrmservice.decoder;

public interface Callback2 {
}
