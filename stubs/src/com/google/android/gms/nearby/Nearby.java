package com.google.android.gms.nearby;

/**
 * Plain stand-in for play-services-nearby's Nearby. The SDK only looks this class up by name to
 * tell whether Google Play services' libraries are present; nothing calls it.
 */
public final class Nearby {
    private Nearby() {
    }
}
