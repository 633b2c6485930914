/*
 * Marker interface with no members, for events passed to LocationEventHandler.
 */
package com.calravik.retail.android.internal.location;

public interface LocationEvent {
}
