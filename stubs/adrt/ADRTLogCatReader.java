// Stand-in for the debug-log relay that the AIDE IDE (package com.aide.ui) adds to the apps it
// builds. The IDE is a host that is not here: this only lets the activities run, and relays nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String idePackageName) {
    }
}
