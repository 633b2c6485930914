package it.melleren.loquis.utils;

import android.content.Context;

/**
 * Turns server error codes into user-facing text by using them as string-resource names.
 */
public class StringHelper {

    /**
     * Returns the string resource called name in the app's package. A name without a resource is
     * returned unchanged, so an unknown code is still shown to the user.
     */
    public static String getStringResourceByName(Context context, String name) {
        if (name == null)
            return null;
        try {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id != 0)
                return context.getString(id);
        } catch (Exception ignored) {
        }
        return name;
    }
}
