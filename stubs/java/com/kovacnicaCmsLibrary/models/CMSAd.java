/*
 * Stand-in for the ad library's native ad model (com.kovacnicaCmsLibrary), an ad service that is
 * not rebuilt here. The stand-in serves no ad, so no CMSAd reaches the app; an ad has no content.
 */
package com.kovacnicaCmsLibrary.models;

import android.app.Activity;
import android.view.View;

public class CMSAd {

    public String getName() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public String iconLink() {
        return null;
    }

    public String splashHorizontalLink() {
        return null;
    }

    public View mustIncludeView(Activity activity) {
        return null;
    }

    public void registerViewForInteraction(Activity activity, View view) {
    }
}
