/*
 * Holds one process-wide, mutable ratio setting that defaults to 0.75.
 */
package com.zennolia.xsrmservice.audio;

public class AudioConfig {
	public static double ratio = 0.75;
}
