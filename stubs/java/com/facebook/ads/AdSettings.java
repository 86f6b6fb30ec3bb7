/*
 * Stand-in for the Facebook Audience Network's AdSettings, an ad service that is not rebuilt here:
 * test devices are of no use when no ad is served.
 */
package com.facebook.ads;

public class AdSettings {

    /**
     * The hash is ignored here, while the real AdSettings registers it as a test device.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
