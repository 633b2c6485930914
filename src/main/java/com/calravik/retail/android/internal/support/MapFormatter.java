/*
 * Turns a value into log text: a Map as its entries in iteration order, anything else (null too)
 * via String.valueOf.
 */
package com.calravik.retail.android.internal.support;

import java.util.Map;

/**
 * Writes a map as "{key=value,...}" for the log.
 */
public final class MapFormatter {
    private MapFormatter() {
    }

    public static String format(Object map) {
        if (!(map instanceof Map)) {
            return String.valueOf(map);
        }
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
            // A length above one means an entry precedes, so commas only separate entries:
            // {a=1,b=2}.
            if (text.length() > 1) {
                text.append(',');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.append('}').toString();
    }
}
