/*
 * Declares an empty sample-source marker interface with no methods.
 */
package com.zennolia.xsrmservice.decoder;

public interface SampleSource
{
}
