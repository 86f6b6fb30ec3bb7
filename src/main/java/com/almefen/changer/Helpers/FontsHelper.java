/*
 * Loads font.ttf from the app assets into a Typeface once per instance, for callers to apply.
 */
package com.almefen.changer.Helpers;

import android.content.Context;
import android.graphics.Typeface;

public class FontsHelper {
    public Typeface font;

    public FontsHelper(Context context) {
        font = Typeface.createFromAsset(context.getAssets(), "font.ttf");

    }
}
