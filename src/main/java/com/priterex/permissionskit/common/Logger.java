package com.priterex.permissionskit.common;

import android.util.Log;

/**
 * Writes messages to android.util.Log under its tag. Default is shared by the kit's classes.
 */
public class Logger {
    public static Logger Default = new Logger("Permissions Kit");

    private final String m_tag;

    public Logger(String tag) {
        m_tag = tag;
    }

    public void debug(String message) {
        Log.d(m_tag, message);
    }

    public void error(String message) {
        Log.e(m_tag, message);
    }
}
