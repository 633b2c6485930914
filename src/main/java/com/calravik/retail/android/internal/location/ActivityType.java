/*
 * Enumerates motion activity kinds, each with a label, a one-letter short code and a numeric id,
 * and maps integer activity codes back to a kind.
 */
package com.calravik.retail.android.internal.location;

public enum ActivityType {
  VEHICLE("VEHICLE", "a", 0),
  BICYCLE("BICYCLE", "c", 1),
  STILL("STILL", "s", 3),
  WALKING("WALKING", "w", 7),
  RUNNING("RUNNING", "r", 8),
  UNKNOWN("UNKNOWN", "u", 999);

  public final String label;
  public final String shortCode;
  public final int id;

  ActivityType(final String label, final String shortCode, final int id) {
    this.label = label;
    this.shortCode = shortCode;
    this.id = id;
  }

  /**
   * Accepts both the plain ids and the same ids plus 100, so 7 and 107 both give WALKING; any
   * other value, such as 2, gives UNKNOWN.
   */
  public static ActivityType fromCode(int activityType) {
    switch (activityType) {
      case 0: return VEHICLE;
      case 1: return BICYCLE;
      case 3: return STILL;
      case 7: return WALKING;
      case 8: return RUNNING;
      case 100: return VEHICLE;
      case 101: return BICYCLE;
      case 107: return WALKING;
      case 108: return RUNNING;
      case 103: return STILL;
      default: return UNKNOWN;
    }
  }
}
