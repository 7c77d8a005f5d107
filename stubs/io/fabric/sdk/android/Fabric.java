/*
 * Plain stand-in for Fabric, the crash-report service's start-up, which is not rebuilt here: it
 * starts no kit and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
