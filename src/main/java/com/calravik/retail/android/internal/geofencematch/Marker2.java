/*
 * Declares no members, so implementing it adds no methods or fields.
 */
package com.calravik.retail.android.internal.geofencematch;

public interface Marker2 {
}
