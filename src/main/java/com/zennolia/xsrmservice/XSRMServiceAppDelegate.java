/*
 * App-level callback set with XSRMService.setAppDelegate (held weakly by the Controller). The
 * recording dispatcher (recorder/ConvertThread) asks through it for a converted recording to be
 * uploaded; the app then reports the upload with XSRMService.setRecordingUploaded(recordId).
 */
package com.zennolia.xsrmservice;

public interface XSRMServiceAppDelegate {
    void onUploadRecording(long taskId, long recordId, String fileName, String filePath);
}
