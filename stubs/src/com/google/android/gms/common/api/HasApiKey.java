package com.google.android.gms.common.api;

/**
 * Stand-in for play-services-base's HasApiKey: marks a Play services API client, so that
 * {@link com.google.android.gms.common.GoogleApiAvailability#checkApiAvailability} can take it.
 *
 * @param <O> the options type of the API
 */
public interface HasApiKey<O> {
}
