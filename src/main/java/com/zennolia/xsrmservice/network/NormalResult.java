/*
 * Plain holder for common response fields: mime, error code and message.
 */
package com.zennolia.xsrmservice.network;

public class NormalResult {
	public String mime;
	public int error;
	public String message;
}
