package com.google.android.gms.awareness;

/**
 * Plain stand-in for play-services-awareness' FenceClient. The SDK only looks this class up by
 * name to tell whether Google Play services' libraries are present; nothing calls it.
 */
public class FenceClient {
}
