/*
 * Stand-in for the ad library's helpers (com.kovacnicaCmsLibrary), an ad service that is not
 * rebuilt here.
 */
package com.kovacnicaCmsLibrary.helpers;

import android.content.Context;

public class CMSHelperFunctions {

    /**
     * True when the app was installed from Google Play.
     */
    public static boolean checkFromGooglePlay(Context context) {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }
}
