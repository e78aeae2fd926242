/*
 * Runs one permission request from a fragment that has no view of its own. setData must be called
 * before the fragment is added, because onCreate starts the request at once from the stored
 * fields. Permissions never asked before are marked as asked. If any permission not granted was
 * asked earlier, a dialog with the purpose text comes first, and it can offer the app settings page
 * when such a permission looks permanently denied. The system's answer, or the current statuses
 * when the dialog ends without a system request, are passed to the listener in the order of the
 * stored permissions, and the fragment then removes itself.
 */
package com.priterex.permissionskit;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.priterex.permissionskit.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Headless {@link Fragment} that requests permissions and reports the results to a listener.
 */
public class PermissionRequestFragment extends Fragment {

    /**
     * Tags the system request so that onRequestPermissionsResult can pick out its own result.
     */
    final int PERMISSIONS_REQUEST_CODE = 111;
    private Permission[] m_permissions;
    private String m_purposeDescription;
    private IPermissionRequestListener m_listener;
    private Context context;
    private boolean m_showApplicationSettingsIfDeniedOrRestricted;

    public PermissionRequestFragment() {
        //required empty constructor
    }

    /**
     * Stores everything the request needs; it must run before the fragment is attached, since
     * onCreate reads these fields straight away.
     */
    public void setData(Permission[] permissions, String purposeDescription, boolean showApplicationSettingsIfDeniedOrRestricted, IPermissionRequestListener listener) {
        m_permissions = permissions;
        m_purposeDescription = purposeDescription;
        m_showApplicationSettingsIfDeniedOrRestricted = showApplicationSettingsIfDeniedOrRestricted;
        m_listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity is the context used for the stored asked flags, status lookups and
        // launching settings.
        context = getActivity();
        // Rebuilt by the system with the activity, the fragment has no data and ends at once.
        if (m_permissions == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        handlePermissionsRequest();
    }

    private void handlePermissionsRequest() {
        String requestPermission;
        // Holds one entry per permission asked earlier and not granted, true when it looks
        // permanently denied; first-time and granted permissions add nothing.
        ArrayList<Boolean> permissionsMetaInfo = new ArrayList<>();

        for (Permission permission : m_permissions) {
            requestPermission = PermissionUtility.toManifestPermission(permission);
            boolean permissionRequestedEarlier = PermissionUtility.isPermissionsRequestedEarlier(context, requestPermission);
            boolean isFirstTimeRequest = !permissionRequestedEarlier;
            boolean isGranted = PermissionUtility.getStatus(context, permission) == PermissionStatus.Authorized;
            // A permission asked before, not granted and with no rationale shown is treated as
            // permanently denied. For example, asked earlier with rationale false gives true, and
            // asked earlier with rationale true gives false.
            boolean isPermanentlyDenied = !isFirstTimeRequest && !isGranted && !shouldShowRequestPermissionRationale(requestPermission);
            Logger.Default.debug("Should show request permission rationale!" + permission + " [isPermenantlyDenied!!!! : " + isPermanentlyDenied + "]" + " Is first time request: " + isFirstTimeRequest);
            if (isFirstTimeRequest) {
                // Recording the first ask lets a later call tell a never-asked permission apart
                // from a permanently denied one, since both report no rationale.
                PermissionUtility.setPermissionsAsRequested(getActivity(), requestPermission);
            }else if (!isGranted) {
                permissionsMetaInfo.add(isPermanentlyDenied);
            }
        }
        // Two first-time permissions leave the list empty, so the system request runs directly;
        // one earlier-asked, ungranted permission shows the dialog first.
        if (permissionsMetaInfo.size() > 0) {
            presentPurposeMessage(permissionsMetaInfo);
        }else {
            handlePermissionsRequestInternal();
        }
    }

    private void presentPurposeMessage(ArrayList<Boolean> permissionsMetaInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        boolean needsToOpenSettings = needsToOpenSettings(permissionsMetaInfo);
        builder.setMessage(m_purposeDescription);
        // The Settings button appears only when some permission looks permanently denied and the
        // caller allowed it; otherwise Ok retries the system request.
        if (needsToOpenSettings && m_showApplicationSettingsIfDeniedOrRestricted){
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openApplicationSettings();
                    // Statuses are read while the settings screen is being launched, before the
                    // user comes back from it.
                    reportPermissionStatusesToListener(m_permissions, getStatuses());
                    getFragmentManager().beginTransaction().remove(PermissionRequestFragment.this).commit();
                }
            });
        }else{
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handlePermissionsRequestInternal();
                }
            });
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel ends the dialog like back, through the cancel listener below.
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reached from the Cancel button and from back.
                // Cancel skips the system request and reports the statuses as they are now.
                reportPermissionStatusesToListener(m_permissions, getStatuses());
                getFragmentManager().beginTransaction().remove(PermissionRequestFragment.this).commit();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void openApplicationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI built from this app's own name targets its details page.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Returns true if any entry is true; an empty list gives false.
     */
    private boolean needsToOpenSettings(ArrayList<Boolean> permissionsMetaInfo) {
        for (Boolean isPermanentlyDenied : permissionsMetaInfo) {
            if (isPermanentlyDenied) {
                return true;
            }
        }
        return false;
    }

    private void handlePermissionsRequestInternal() {
        // Request a permission
        String[] manifestPermissions = PermissionUtility.toManifestPermissions(m_permissions);
        // The answer arrives later, through onRequestPermissionsResult.
        requestPermissions(manifestPermissions, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result with another request code is not reported, but the fragment is still removed
        // below.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            reportPermissionStatusesToListener(m_permissions, getStatuses(m_permissions, permissions, grantResults));
        }
        // Removing the fragment ends this one-time request; getActivity here relies on the
        // fragment still being attached.
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    private void reportPermissionStatusesToListener(Permission[] permissions, PermissionStatus[] statuses) {
        // With no listener, the result is dropped.
        if (m_listener != null) {
            m_listener.onSuccess(permissions, statuses);
        }
    }

    /**
     * Rationale flags keyed by manifest permission string, filled by updateRequestRationaleStatus.
     */
    HashMap<String, Boolean> beforeRequestRationale = new HashMap<>();
    HashMap<String, Boolean> afterRequestRationale  = new HashMap<>();
    /**
     * Writes the current rationale flag for each given string into the map, overwriting any
     * earlier entry for the same key.
     */
    void updateRequestRationaleStatus(HashMap<String, Boolean> map, String[] permissions) {
        for (int i=0; i<permissions.length; i++) {
            boolean status = shouldShowRequestPermissionRationale(permissions[i]);
            map.put(permissions[i], status);
        }
    }

    /**
     * Maps PERMISSION_DENIED to Denied and PERMISSION_GRANTED to Authorized; any other code
     * returns the passed-in status unchanged.
     */
    private static PermissionStatus toPermissionStatusFromPermissionGrantResult(PermissionStatus status, int grantResult) {
        switch (grantResult) {
            case PackageManager.PERMISSION_DENIED:
                status = PermissionStatus.Denied;
                break;
            case PackageManager.PERMISSION_GRANTED:
                status = PermissionStatus.Authorized;
                break;
        }
        return status;
    }

    private PermissionStatus[] getStatuses(Permission[] rootPermissions, String[] permissions, int[] grantResults) {
        // TODO: Check once if permissions match the passed order or not here!
        Logger.Default.error("TODO: Check once if permissions match the passed order or not here!");

        // The result is indexed like the stored permissions. Positions past the end of
        // grantResults stay Unknown; for example, three permissions with two results give two
        // mapped statuses and Unknown for the third.
        PermissionStatus[] statuses = new PermissionStatus[rootPermissions.length];
        for (int i=0; i<rootPermissions.length; i++) {
            PermissionStatus status = PermissionStatus.Unknown;
            if (i<grantResults.length) {
                status = toPermissionStatusFromPermissionGrantResult(status, grantResults[i]);
            }
            statuses[i] = status;
        }
        return statuses;
    }

    /**
     * Reads the live status of each stored permission, used when the dialog ends without a system
     * request.
     */
    private PermissionStatus[] getStatuses() {
        PermissionStatus[] statuses = new PermissionStatus[m_permissions.length];
        for (int i=0; i<m_permissions.length; i++) {
            statuses[i] = PermissionUtility.getStatus(context, m_permissions[i]);
        }
        return statuses;
    }

}
