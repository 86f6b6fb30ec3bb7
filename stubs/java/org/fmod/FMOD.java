/*
 * Stand-in for the Java side of the FMOD sound engine (org.fmod.FMOD), which is not rebuilt here.
 * The effects library plays and saves through SoX and needs nothing from it.
 */
package org.fmod;

import android.content.Context;

public class FMOD {

    /**
     * This does nothing here, while the real FMOD.init prepares the engine's Android side.
     */
    public static void init(Context context) {
    }

    public static void close() {
    }
}
