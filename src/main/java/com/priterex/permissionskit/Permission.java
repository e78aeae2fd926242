package com.priterex.permissionskit;

import android.Manifest;

/**
 * Runtime permissions that the kit can ask for, each standing for one manifest permission.
 */
public enum Permission {
    Camera(Manifest.permission.CAMERA),
    Microphone(Manifest.permission.RECORD_AUDIO),
    Location(Manifest.permission.ACCESS_FINE_LOCATION),
    Contacts(Manifest.permission.READ_CONTACTS),
    Calendar(Manifest.permission.READ_CALENDAR);

    final String m_manifestPermission;

    Permission(String manifestPermission) {
        m_manifestPermission = manifestPermission;
    }
}
