/*
 * Names the geofence transitions, each with a string name and an integer code.
 */
package com.calravik.retail.android.internal.location;

public enum GeofenceTransition {
  ENTER("ENTER", 0),
  EXIT("EXIT", 1),
  EMPTY("EMPTY", 999);

  public final String name;
  public final int code;

  GeofenceTransition(final String name, final int code) {
    this.name = name;
    this.code = code;
  }
}
