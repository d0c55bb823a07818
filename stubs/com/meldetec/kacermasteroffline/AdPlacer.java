package com.meldetec.kacermasteroffline;

import android.content.Context;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is ever placed.
 */
final class AdPlacer {

    /** Whether an ad is placed on the given screen: never. */
    boolean getPlacement(Context context, String screen) {
        return false;
    }
}
