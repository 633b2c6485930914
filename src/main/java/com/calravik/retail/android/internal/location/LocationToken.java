package com.calravik.retail.android.internal.location;

/**
 * Marker interface with no methods; instances go to LocationDelivery.registerToken.
 */
public interface LocationToken {
}
