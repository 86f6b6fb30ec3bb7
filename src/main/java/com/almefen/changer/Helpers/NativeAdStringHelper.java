/*
 * Shortens ad texts for display: titles over 20 characters keep their first 20 plus an ellipsis,
 * so 24 characters become 21, and call-to-action texts over 25 are cut to 25 with no ellipsis;
 * null or empty input is returned unchanged.
 */
package com.almefen.changer.Helpers;

public class NativeAdStringHelper {
    public static String formatTitleText(String text) {
        if (text == null || text.equalsIgnoreCase(""))
            return text;
        String textToDislay = text;
        if (textToDislay != null) {
            if (textToDislay.length() > 20)
                textToDislay = (textToDislay.subSequence(0, 20)) + "\u2026";

        }
        return textToDislay;
    }

    public static String formatCallToActionText(String text) {
        if (text == null || text.equalsIgnoreCase(""))
            return text;
        String textToDislay = text;
        if (textToDislay != null) {
            if (textToDislay.length() > 25)
                textToDislay = (textToDislay.subSequence(0, 25)).toString();

        }
        return textToDislay;
    }
}
