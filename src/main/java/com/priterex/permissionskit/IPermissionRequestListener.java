package com.priterex.permissionskit;

/**
 * Implemented by the app to receive the statuses, in the order of the requested permissions.
 */
public interface IPermissionRequestListener {
    void onSuccess(Permission[] permissions, PermissionStatus[] statuses);
}
