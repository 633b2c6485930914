package com.huawei.hms.location;

/**
 * Stand-in for HMS Location Kit's {@code ActivityConversionInfo}: one activity type and the
 * conversion (0: entering it, 1: leaving it) to be told about.
 */
public class ActivityConversionInfo {
    public static final int ENTER_ACTIVITY_CONVERSION = 0;
    public static final int EXIT_ACTIVITY_CONVERSION = 1;
    final int activityType;
    final int conversionType;

    private ActivityConversionInfo(int activityType, int conversionType) {
        this.activityType = activityType;
        this.conversionType = conversionType;
    }

    public static final class Builder {
        private int activityType;
        private int conversionType;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setConversionType(int conversionType) {
            this.conversionType = conversionType;
            return this;
        }

        public ActivityConversionInfo build() {
            return new ActivityConversionInfo(activityType, conversionType);
        }
    }
}
