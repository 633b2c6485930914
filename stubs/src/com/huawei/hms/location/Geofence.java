/*
 * Copies every Builder value into final fields; build() rejects only a missing id, and
 * validContinueTime stays -1 unless set.
 */
package com.huawei.hms.location;

/**
 * Stand-in for HMS Location Kit's {@code Geofence}: a round area with the conversions (enter,
 * exit) to report and how long it stays registered. {@link GeofenceService} watches it.
 */
public final class Geofence {
    public static final int ENTER_GEOFENCE_CONVERSION = 1;
    public static final int EXIT_GEOFENCE_CONVERSION = 2;

    final String uniqueId;
    final double latitude;
    final double longitude;
    final float radius;
    /** Milliseconds from registration; negative for never expiring. */
    final long validContinueTime;
    final int conversions;

    private Geofence(Builder builder) {
        uniqueId = builder.uniqueId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        validContinueTime = builder.validContinueTime;
        conversions = builder.conversions;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public static final class Builder {
        private String uniqueId;
        private double latitude;
        private double longitude;
        private float radius;
        private long validContinueTime = -1;
        private int conversions;

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder setRoundArea(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setValidContinueTime(long millis) {
            validContinueTime = millis;
            return this;
        }

        public Builder setConversions(int conversions) {
            this.conversions = conversions;
            return this;
        }

        public Geofence build() {
            if (uniqueId == null) {
                throw new IllegalArgumentException("A geofence needs an id");
            }
            return new Geofence(this);
        }
    }
}
