package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A notification (or geotrigger) bound to a region, as loaded from the database for matching.
 * The constructor takes the region and notification settings; the fields set by the loader after
 * construction (match details, polygon, beacon ids, flags) are public and mutable.
 */
public class GeofenceEvent {
    public final String id;
    public final String name;
    public final Option<String> timeSpan;
    public final Option<Integer> minDistance;
    public final Option<Integer> maxDistance;
    public final String message;
    public final List<String> actions;
    public final String handlerType;
    public final String data;
    public final Option<Integer> radius;
    public final boolean triggerOnExit;
    public final int priority;
    public final List<Condition> conditions;
    public final boolean silent;
    public final boolean repeatable;
    public final boolean enabled;
    public final boolean immediate;
    public final List<String> tags;
    public final List<String> segments;
    public final int version;
    public final String campaignId;
    public final Option<Integer> cooldown;
    public final List<GeofenceProperty> properties;
    public final Map<String, String> extras;
    public final boolean testMode;

    public RegionType regionType = RegionType.GEOFENCE;
    public String regionId = "";
    public int internalId;
    public String dataType = "";
    public String matchId = "";
    public Map<String, String> matchPayload = Collections.emptyMap();
    public Map<String, String> triggerProperties = Collections.emptyMap();
    public Map<String, String> externalProperties = Collections.emptyMap();
    public Option<GeoLocation> center = None.getInstance();
    public Option<List<GeoLocation>> polygon = None.getInstance();
    public Option<Integer> matchRange = None.getInstance();
    public Option<Integer> major = None.getInstance();
    public Option<Integer> minor = None.getInstance();
    public Option<Integer> distanceLimit = None.getInstance();
    public List<Cooldown> cooldowns = Collections.emptyList();
    public List<String> trackingIds = Collections.emptyList();
    public int dwellingMinutes;
    public boolean geotrigger;
    public boolean hasContextualPage;
    public boolean isLandingPage;
    public boolean isAppLink;
    public boolean matchExitWithoutEnter;
    public boolean ignored;
    public boolean excludedFromStatus;
    public boolean excludedFromReport;

    public GeofenceEvent(String id, String name, Option<String> timeSpan, Option<Integer> minDistance,
                         Option<Integer> maxDistance, String message, List<String> actions, String handlerType,
                         String data, Option<Integer> radius, boolean triggerOnExit, int priority,
                         List<Condition> conditions, boolean silent, boolean repeatable, boolean enabled,
                         boolean immediate, List<String> tags, List<String> segments, int version,
                         String campaignId, Option<Integer> cooldown, List<GeofenceProperty> properties,
                         Map<String, String> extras, boolean testMode) {
        this.id = id;
        this.name = name;
        this.timeSpan = timeSpan;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.message = message;
        this.actions = actions;
        this.handlerType = handlerType;
        this.data = data;
        this.radius = radius;
        this.triggerOnExit = triggerOnExit;
        this.priority = priority;
        this.conditions = conditions;
        this.silent = silent;
        this.repeatable = repeatable;
        this.enabled = enabled;
        this.immediate = immediate;
        this.tags = tags;
        this.segments = segments;
        this.version = version;
        this.campaignId = campaignId;
        this.cooldown = cooldown;
        this.properties = properties;
        this.extras = extras;
        this.testMode = testMode;
    }

    public String getId() {
        return id;
    }

    public String getNotificationId() {
        return id;
    }

    /** The key the region is registered under with the OS geofence monitor. */
    public String getKey() {
        return id;
    }

    /** Identifies the region itself, shared by the notifications bound to it. */
    public String getRegionKey() {
        return regionType.key + ":" + regionId;
    }

    public RegionType getRegionType() {
        return regionType;
    }

    @Override
    public String toString() {
        return "GeofenceEvent{" + id + ", " + regionType.key + " " + regionId + '}';
    }
}
