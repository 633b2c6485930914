/*
 * Carries one beacon detection between processes as a Parcelable, with the trigger type written by
 * its enum name.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon seen or lost, as sent to the app's plot.NewBeaconDetection receiver (extra "beacon").
 */
public final class BeaconDetectionDetails implements Parcelable {
    public final TriggerType triggerType;
    public final double distance;
    public final String uuid;
    public final String major;
    public final String minor;

    public BeaconDetectionDetails(TriggerType triggerType, double distance, String uuid, String major, String minor) {
        this.triggerType = triggerType;
        this.distance = distance;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public static final Creator<BeaconDetectionDetails> CREATOR = new Creator<BeaconDetectionDetails>() {
        @Override
        public BeaconDetectionDetails createFromParcel(Parcel in) {
            // The arguments are read in the order writeToParcel wrote them, since Java evaluates
            // arguments left to right. TriggerType.valueOf throws IllegalArgumentException for a
            // name that no constant has, so both sides need the same constant names.
            return new BeaconDetectionDetails(TriggerType.valueOf(in.readString()), in.readDouble(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public BeaconDetectionDetails[] newArray(int size) {
            return new BeaconDetectionDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The enum goes by its name, which createFromParcel turns back into a constant with
        // valueOf.
        out.writeString(triggerType.name());
        out.writeDouble(distance);
        out.writeString(uuid);
        out.writeString(major);
        out.writeString(minor);
    }
}
