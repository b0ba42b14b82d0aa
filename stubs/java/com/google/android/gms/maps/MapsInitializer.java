// Stand-in for com.google.android.gms.maps.MapsInitializer (play-services-maps is not served on the support library).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** The stand-in map needs no set-up. */
    public static void initialize(Context context) {
    }
}
