/*
 * Callbacks reporting how a permission request ended: granted, denied, already available, or
 * disabled.
 */
package com.elsazo.safewatch_kiddo;

public interface PermissionsListener {
    void onPermissionDisabled(String which);
    void onPermissionsDenied();
    void onPermissionAlreadyAvailable();
    void onPermissionsGranted();
}
