/*
 * Entry point, built with a context that must be an Activity before request is called. If every
 * non-null permission is already authorized, the listener gets an all-Authorized result at once on
 * the calling thread. Otherwise a PermissionRequestFragment is added on the UI thread and reports
 * to the listener later. The constructor also replaces the shared default logger that the fragment
 * writes to.
 */
package com.priterex.permissionskit;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import com.priterex.permissionskit.common.Logger;

public class PermissionsKit {
    private Context context;

    public PermissionsKit(Context context) {
        this.context = context;
        // Each new instance replaces the global Logger.Default.
        Logger.Default = new Logger("Permissions Kit");
    }

    public void request(Permission[] permissions,
                        String purposeDescription,
                        boolean showApplicationSettingsIfDeniedOrRestricted, IPermissionRequestListener listener) {

        // Stays true for an empty array, so the listener then gets an empty result immediately.
        boolean arePermissionsAlreadyGranted = true;
        for (Permission permission : permissions) {
            // Null entries are skipped
            if (permission != null && getStatus(permission) != PermissionStatus.Authorized) {
                // One missing grant is enough to launch the fragment, so the remaining status
                // checks are skipped.
                arePermissionsAlreadyGranted = false;
                break;
            }
        }
        if (!arePermissionsAlreadyGranted) {
            launchPermissionRequestFragment(listener, permissions, purposeDescription, showApplicationSettingsIfDeniedOrRestricted);
        } else {
            reportPermissionStatusesToListener(listener, permissions, getSuccessStatuses(permissions));
        }
    }

    private void launchPermissionRequestFragment(IPermissionRequestListener listener, Permission[] permissions, String purposeDescription, boolean showApplicationSettingsIfDeniedOrRestricted) {
        // Any context that is not an Activity throws ClassCastException here.
        Activity activity = (Activity)this.context;
        final PermissionRequestFragment fragment = new PermissionRequestFragment();
        // The data is set before the add so that it is ready when the fragment's onCreate runs.
        fragment.setData(permissions, purposeDescription, showApplicationSettingsIfDeniedOrRestricted, listener);

        // Committing on the UI thread means request can be called from another thread.
        activity.runOnUiThread(() -> {
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without placing it in any view.
            fragmentTransaction.add(0, fragment);
            fragmentTransaction.commit();
        });
    }

    public PermissionStatus getStatus(Permission permission) {
        return PermissionUtility.getStatus(context, permission);
    }

    /**
     * Every entry is Authorized, including positions holding null permissions, which matches
     * request skipping nulls.
     */
    private PermissionStatus[] getSuccessStatuses(Permission[] permissions) {
        PermissionStatus[] permissionStatuses = new PermissionStatus[permissions.length];

        for (int i=0; i<permissions.length; i++) {
            permissionStatuses[i] = PermissionStatus.Authorized;
        }

        return permissionStatuses;
    }

    private void reportPermissionStatusesToListener(IPermissionRequestListener listener, Permission[] permissions, PermissionStatus[] permissionStatuses) {
        if (listener != null) {
            listener.onSuccess(permissions, permissionStatuses);
        }
    }

}
