package com.google.android.gms.common.api;

/**
 * Plain stand-in for play-services-base's GoogleApiClient. The SDK only looks this class up by
 * name to tell whether Google Play services' libraries are present; nothing calls it.
 */
public abstract class GoogleApiClient {
}
