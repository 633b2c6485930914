package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import java.lang.reflect.Field;

/**
 * Resolves resource ids at runtime by reflecting on generated R classes by name.
 */
public class ResourceResolver {

    /**
     * resourceClass is a binary name with '$' for the nested class, such as "android.R$drawable".
     * Returns 0 when the class or field cannot be loaded or read, and callers treat 0 as not
     * found.
     */
    public static int findResourceId(Context context, String resourceClass, String resourceName){
        try {
            Class<?> clazz = context.getClassLoader().loadClass(resourceClass);
            Field field = clazz.getField(resourceName);
            return field.getInt(null);
        } catch (Exception ignored) {
            // Did not find it
            return 0;
        }
    }

    /**
     * An app drawable takes precedence over a platform drawable with the same name.
     */
    public static int findDrawableId(Context context, String resourceName){
        // check if its defined in the apps drawable folder
        int resourceId = findResourceId(context, context.getPackageName() + ".R$drawable", resourceName);

        // if not found look in the android drawables
        if(resourceId == 0){
            resourceId = findResourceId(context, "android.R$drawable", resourceName);
        }

        return resourceId;
    }

    /**
     * Tries, in order: a string Color.parseColor accepts such as "#FF0000", an app color resource,
     * a platform color resource, then defaultColor. A resource that is found but cannot be read
     * falls through to the next step.
     */
    public static int resolveColor(Context context, String color, int defaultColor){
        try{
            return Color.parseColor(color);
        } catch (IllegalArgumentException e){
            //not a web color, continue with this
        }
        int resourceId = findResourceId(context, context.getPackageName() + ".R$color", color);

        // check if its defined in the apps color resources
        if(resourceId != 0){
            try{
                Resources res = context.getResources();
                Resources.Theme currentThemeName = res.newTheme();
                return res.getColor(resourceId, currentThemeName);
            } catch (Exception ignored) {

            }
        }

        // if not found look in the android colors
        resourceId = findResourceId(context, "android.R$color", color);

        if(resourceId != 0){
            try{
                Resources res = context.getResources();
                Resources.Theme currentThemeName = res.newTheme();
                return context.getResources().getColor(resourceId, currentThemeName);
            } catch (Exception ex){

            }
        }

        //color not found, use default
        return defaultColor;
    }
}
