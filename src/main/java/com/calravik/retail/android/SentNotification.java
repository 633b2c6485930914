/*
 * Carries one sent notification across component boundaries as a Parcelable. writeToParcel writes
 * eight strings and then two longs, and CREATOR reads them back in that same order through the
 * constructor. The two sides form one wire format, so adding or reordering a field must change
 * both, or every later field lands in the wrong slot.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification or geotrigger the SDK has sent, as recorded in the database and passed to the
 * app's plot.SentNotification and plot.OpenedNotification receivers (extra "notification").
 */
public final class SentNotification implements Parcelable {
    public final String id;
    public final String campaignId;
    public final String regionId;
    public final String matchId;
    public final String message;
    public final String data;
    public final String regionType;
    public final String trigger;
    public final long dateSent;
    /** When the notification was opened, or -1 while it hasn't been. */
    public final long dateOpened;

    public SentNotification(String id, String campaignId, String regionId, String matchId, String message, String data,
                            String regionType, String trigger, long dateSent, long dateOpened) {
        this.id = id;
        this.campaignId = campaignId;
        this.regionId = regionId;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
        this.regionType = regionType;
        this.trigger = trigger;
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
    }

    public long getDateSent() {
        return dateSent;
    }

    public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>() {
        @Override
        public SentNotification createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the readString calls fill id through
            // trigger and the readLong calls fill dateSent and then dateOpened, matching
            // writeToParcel.
            return new SentNotification(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public SentNotification[] newArray(int size) {
            // Parcel uses this to allocate typed arrays; the elements start as null.
            return new SentNotification[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(campaignId);
        out.writeString(regionId);
        out.writeString(matchId);
        out.writeString(message);
        out.writeString(data);
        out.writeString(regionType);
        out.writeString(trigger);
        // The longs go last; a dateOpened of -1 comes through unchanged, so receivers still see
        // the notification as unopened.
        out.writeLong(dateSent);
        out.writeLong(dateOpened);
    }
}
