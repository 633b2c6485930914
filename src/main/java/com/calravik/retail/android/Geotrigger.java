/*
 * Adds a name to the shared trigger data and moves the geotrigger through a Parcel, writing the
 * name after the base fields. Outside the package, the factory is the only way to build one from a
 * matched event.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.common.TriggerParser;
import com.calravik.retail.android.internal.model.GeofenceEvent;

/**
 * A trigger that shows nothing: it goes to the app's plot.HandleGeotriggers receiver, which acts
 * on it itself.
 */
public final class Geotrigger extends BaseTrigger {
    /**
     * A shared instance: the factory has no fields, so one instance serves every caller.
     */
    public static final GeotriggerFactory PARSER = new GeotriggerFactory();

    public final String name;

    Geotrigger(GeofenceEvent event, String matchId) {
        super(event, matchId);
        name = event.name;
    }

    /**
     * Reads the base fields first and then the name, matching writeToParcel.
     */
    Geotrigger(Parcel in) {
        super(in);
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(name);
    }

    public static final Parcelable.Creator<Geotrigger> CREATOR = new Parcelable.Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            return new Geotrigger(in);
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };

    public String getName() {
        return name;
    }

    /**
     * Makes geotriggers from matched regions.
     */
    public static final class GeotriggerFactory implements TriggerParser {
        public Geotrigger create(GeofenceEvent event, String matchId) {
            return new Geotrigger(event, matchId);
        }

        /**
         * Returns the same object as create, typed as Parcelable.
         */
        public Parcelable convert(GeofenceEvent event, String matchId) {
            return create(event, matchId);
        }
    }
}
