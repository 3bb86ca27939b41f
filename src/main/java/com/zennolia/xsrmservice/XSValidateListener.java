/*
 * Answer of XSRMService.validate(userCode, listener): the Controller asks the licence server and
 * calls back on the UI thread, onSuccess when the server accepts the user code, onFailure with the
 * server's message (or a local one when it cannot be reached) otherwise.
 */
package com.zennolia.xsrmservice;

public interface XSValidateListener {
    void onSuccess(String userCode);
    void onFailure(String message);
}
