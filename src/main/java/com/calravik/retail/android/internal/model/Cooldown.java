package com.calravik.retail.android.internal.model;

/**
 * A cooldown group of a notification: after one notification of the group is sent, the others wait
 * this many seconds.
 */
public final class Cooldown {
    public final String id;
    public final int cooldownSeconds;

    public Cooldown(String id, int cooldownSeconds) {
        this.id = id;
        this.cooldownSeconds = cooldownSeconds;
    }
}
