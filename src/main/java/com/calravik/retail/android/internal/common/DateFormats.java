package com.calravik.retail.android.internal.common;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats with a fixed locale, so that logs and reports read the same on every device.
 */
public final class DateFormats {
    private DateFormats() {
    }

    public static SimpleDateFormat create(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }
}
