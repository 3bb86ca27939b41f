/*
 * Receives the request that was sent and its response text, which is "" on failure.
 */
package com.zennolia.xsrmservice.network;

public interface ResultListener {
	void onResult(ApiRequest request, String result);
}
