/*
 * Builds one HTML table row that pairs a label with a value's text.
 */
package com.calravik.retail.android.internal.html;

import android.text.Html;

import java.util.Locale;

public final class HtmlRows {

    public static String formatRow(final String label, final Object value) {
        final String string;
        if(value != null) {
            string = value.toString();
        } else {
            // A null value renders as an empty cell.
            string = "";
        }
        // Only the value is HTML-escaped; the label is inserted raw. For example, formatRow("Id",
        // 5) gives <th>Id:</th> and <td>5</td>.
        return String.format(Locale.US, "<tr>\n" +
                "      <th>%1$s:</th>\n" +
                "      <td>%2$s</td>\n" +
                "    </tr>", label, Html.escapeHtml(string));
    }
}
