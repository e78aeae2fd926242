package com.priterex.permissionskit;

/**
 * Status of one permission, as reported to an {@link IPermissionRequestListener}.
 */
public enum PermissionStatus {
    Unknown,
    Denied,
    Authorized
}
