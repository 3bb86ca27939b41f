/*
 * Receives the permission names granted, or still declined, after a request.
 */
package com.raldenex.peilian;

public interface IPermissionCallback {
    public void onPermissionGranted(String[] permission);
    public void onPermissionDecline(String[] permission);
}
