/*
 * Adds a boolean resultData payload to the common response fields.
 */
package com.zennolia.xsrmservice.network;

public class ValidateResult extends NormalResult {
	@SuppressWarnings("unused")
	public boolean resultData;
}
