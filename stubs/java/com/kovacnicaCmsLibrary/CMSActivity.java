/*
 * Stand-in for the ad library's CMSActivity (com.kovacnicaCmsLibrary), an ad service that is not
 * rebuilt here. It is a plain Activity; the ad callbacks that the app overrides are never called,
 * because the stand-in serves no ad.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;

public class CMSActivity extends Activity {

    public void bannerAvaiableForActionID(String actionId) {
    }

    public void nativeAvaiableForActionID(String actionId) {
    }

    public void fullScreenADclosedForActionID(String actionId) {
    }

    public void hideLoading() {
    }
}
