package com.calravik.retail.android.internal.storage;

import java.util.Set;

/**
 * Applies a data update to the database and gives the beacon UUIDs it names.
 */
public interface DataUpdateParser {
    Result parse(Source response);

    /** The parts of a data update that the database keeps. */
    interface Source {
        boolean isFullUpdate();

        /** The beacon UUIDs the server asks to monitor. */
        Set<String> getBeaconUuids();

        /** Hands each geohash of the update to the table (ConfigTable.replaceGeohash). */
        void store(ConfigTable table);
    }

    final class Result {
        public final Set<String> uuids;

        public Result(Set<String> uuids) {
            this.uuids = uuids;
        }
    }
}
