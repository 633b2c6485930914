/*
 * Holds an analytics event's id, type, time and extra details, and moves the event through a
 * Parcel. Two events are equal when their ids are equal, whatever their other fields, so an event
 * and its parcelled copy count as the same in sets and maps.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An analytics event (e.g. notification_sent, enable_service) with its time and details. Queued in
 * the database and uploaded with the next data update; the app's plot.FilterEvents receiver may
 * see it first.
 */
public final class Event implements Parcelable {
    private final String id;
    private final String type;
    private final Date time;
    private final Map<String, String> extra;

    /**
     * A random UUID becomes the id, so each event built with this constructor gets its own id.
     */
    public Event(String type, Date time, Map<String, String> extra) {
        this(UUID.randomUUID().toString(), type, time, extra);
    }

    public Event(String id, String type, Date time, Map<String, String> extra) {
        this.id = id;
        this.type = type;
        this.time = time;
        // A null extra becomes an empty map. A non-null map is kept as it is, not copied, so later
        // changes the caller makes show through.
        this.extra = extra == null ? new HashMap<String, String>() : extra;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Date getTime() {
        return time;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Event && id.equals(((Event) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Event{" + type + " at " + time + ", " + extra + '}';
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            String id = in.readString();
            String type = in.readString();
            // The time was written as epoch milliseconds, so it comes back exact to the
            // millisecond.
            Date time = new Date(in.readLong());
            int size = in.readInt();
            Map<String, String> extra = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                extra.put(in.readString(), in.readString());
            }
            return new Event(id, type, time, extra);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(type);
        out.writeLong(time.getTime());
        // Writes the count, then each key and value; createFromParcel reads them back in the same
        // order.
        out.writeInt(extra.size());
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
    }
}
