/*
 * Stand-in for the ad library's CMSMain (com.kovacnicaCmsLibrary), an ad service that is not
 * rebuilt here: it serves no ad. No banner, no native ads, no interstitial shown, and the back press
 * is never taken by the library.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.CMSAd;

import java.util.ArrayList;

public class CMSMain {

    public static void startCMS(boolean fromServer, String startInterstitialId) {
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionId) {
        return null;
    }

    public static ArrayList<CMSAd> getNativeAdsForActionID(Activity activity, String actionId) {
        return null;
    }

    public static boolean showInterstitialForActionID(Activity activity, String actionId) {
        return false;
    }

    public static boolean onBackPressed() {
        return false;
    }
}
