package com.calravik.retail.android.internal.common;

/**
 * The guard that the data updater and the external-region handler hold; Default is the only kind.
 */
public abstract class Guard {
    public static final class Default extends Guard {
    }
}
