/*
 * Holds the data shared by notifications and geotriggers, taken from a matched GeofenceEvent or
 * read back from a Parcel. The event constructor flattens the event: missing options become NaN or
 * -1, the exit flag becomes a word, and both maps are copied. writeToParcel and the Parcel
 * constructor move the same fields in the same order, and subclasses write their own fields after
 * these, so the two must change together.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.model.GeofenceEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * What notifications and geotriggers share: the matched region and campaign, the match details and
 * the app's data. Handed to the app as a Parcelable.
 */
public abstract class BaseTrigger implements Parcelable {
    public final String id;
    public final int internalId;
    public final String matchId;
    public final Map<String, String> matchPayload;
    public final String data;
    public final String campaignId;
    public final String regionId;
    public final String regionType;
    public final String trigger;
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    public final int matchRange;
    public final int dwellingMinutes;
    public final Map<String, String> triggerProperties;
    /** Set by the app's filter to keep this one from being shown or handled. */
    public boolean disabled;

    /**
     * A non-null matchId replaces the event's own; with null, the event's matchId is kept.
     */
    protected BaseTrigger(GeofenceEvent event, String matchId) {
        id = event.getId();
        internalId = event.internalId;
        this.matchId = matchId != null ? matchId : event.matchId;
        matchPayload = new HashMap<>(event.matchPayload);
        data = event.data;
        campaignId = event.campaignId;
        regionId = event.regionId;
        regionType = event.getRegionType().value;
        // triggerOnExit true gives "exit" and false gives "enter", so no other value can appear
        // here.
        trigger = event.triggerOnExit ? "exit" : "enter";
        // With no center both coordinates are NaN, so test them with Double.isNaN, because NaN
        // never equals itself.
        geofenceLatitude = event.center.isDefined() ? event.center.get().latitude : Double.NaN;
        geofenceLongitude = event.center.isDefined() ? event.center.get().longitude : Double.NaN;
        matchRange = event.matchRange.getOrElse(-1);
        dwellingMinutes = event.dwellingMinutes;
        triggerProperties = new HashMap<>(event.triggerProperties);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; disabled is the last base
     * field, read back from 0 or 1.
     */
    protected BaseTrigger(Parcel in) {
        id = in.readString();
        internalId = in.readInt();
        matchId = in.readString();
        matchPayload = readMap(in);
        data = in.readString();
        campaignId = in.readString();
        regionId = in.readString();
        regionType = in.readString();
        trigger = in.readString();
        geofenceLatitude = in.readDouble();
        geofenceLongitude = in.readDouble();
        matchRange = in.readInt();
        dwellingMinutes = in.readInt();
        triggerProperties = readMap(in);
        disabled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(internalId);
        out.writeString(matchId);
        writeMap(out, matchPayload);
        out.writeString(data);
        out.writeString(campaignId);
        out.writeString(regionId);
        out.writeString(regionType);
        out.writeString(trigger);
        out.writeDouble(geofenceLatitude);
        out.writeDouble(geofenceLongitude);
        out.writeInt(matchRange);
        out.writeInt(dwellingMinutes);
        writeMap(out, triggerProperties);
        out.writeInt(disabled ? 1 : 0);
    }

    /**
     * Writes the count, then each key and value in turn, so {"a": "1"} becomes 1, "a", "1"; the
     * pairs follow the map's iteration order.
     */
    private static void writeMap(Parcel out, Map<String, String> map) {
        out.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
    }

    /**
     * Presizes the map to the count just read, then reads that many key and value pairs.
     */
    private static Map<String, String> readMap(Parcel in) {
        int size = in.readInt();
        Map<String, String> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            map.put(in.readString(), in.readString());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getMatchId() {
        return matchId;
    }

    /**
     * Returns the map this trigger holds, so changes the caller makes also change the trigger.
     */
    public Map<String, String> getMatchPayload() {
        return matchPayload;
    }

    /** The app's data for this notification or geotrigger, e.g. a deep link. */
    public String getData() {
        return data;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getRegionId() {
        return regionId;
    }

    /** "geofence", "beacon" or "external". */
    public String getRegionType() {
        return regionType;
    }

    /** "enter" or "exit". */
    public String getTrigger() {
        return trigger;
    }

    public double getGeofenceLatitude() {
        return geofenceLatitude;
    }

    public double getGeofenceLongitude() {
        return geofenceLongitude;
    }

    /** The match range in metres, or -1 when the region has none. */
    public int getMatchRange() {
        return matchRange;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    /**
     * As with the payload, the caller gets the trigger's own map and not a copy.
     */
    public Map<String, String> getTriggerProperties() {
        return triggerProperties;
    }
}
