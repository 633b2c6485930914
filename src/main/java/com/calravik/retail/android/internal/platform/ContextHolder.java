/*
 * Holds a single Android Context so it can be passed to objects that need it.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;

public final class ContextHolder{

    public final Context context;

    public ContextHolder(Context context){
        this.context = context;
    }
}
