package com.calravik.retail.android.internal.request;

/**
 * The state a data update is made in: what triggered it, and the device's battery and network
 * (connectivity is WIFI or NONE; cellular and roaming are told apart).
 */
public final class RequestOptions {
    public final boolean cellular;
    public final String connectivity;
    public final boolean charging;
    public final String trigger;
    public final int batteryLevel;
    public final boolean roaming;

    public RequestOptions(boolean cellular, String connectivity, boolean charging, String trigger, int batteryLevel, boolean roaming) {
        this.cellular = cellular;
        this.connectivity = connectivity;
        this.charging = charging;
        this.trigger = trigger;
        this.batteryLevel = batteryLevel;
        this.roaming = roaming;
    }
}
