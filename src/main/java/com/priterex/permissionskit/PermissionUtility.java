package com.priterex.permissionskit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Maps permissions to manifest strings, reads their status and keeps an "asked before" flag per
 * manifest string in the app's SharedPreferences, so that it lasts from one launch to the next.
 */
class PermissionUtility {
    private static final String PREFERENCES_NAME = "com.priterex.permissionskit";

    static String toManifestPermission(Permission permission) {
        return permission.m_manifestPermission;
    }

    static String[] toManifestPermissions(Permission[] permissions) {
        String[] manifestPermissions = new String[permissions.length];
        for (int i=0; i<permissions.length; i++) {
            manifestPermissions[i] = toManifestPermission(permissions[i]);
        }
        return manifestPermissions;
    }

    static boolean isPermissionsRequestedEarlier(Context context, String permission) {
        return getPreferences(context).getBoolean(permission, false);
    }

    static void setPermissionsAsRequested(Context context, String permission) {
        getPreferences(context).edit().putBoolean(permission, true).apply();
    }

    static PermissionStatus getStatus(Context context, Permission permission) {
        if (context.checkSelfPermission(toManifestPermission(permission)) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.Authorized;
        }
        return PermissionStatus.Denied;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
