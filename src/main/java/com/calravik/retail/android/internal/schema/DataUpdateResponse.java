package com.calravik.retail.android.internal.schema;

import com.calravik.retail.android.internal.buffers.Table;
import com.calravik.retail.android.internal.storage.DataUpdateParser;
import com.calravik.retail.android.internal.storage.ConfigTable;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The server's answer to a data update, or a push's quick update: a FlatBuffers table.
 * <pre>
 * table DataUpdateResponse {
 *   full_update: bool;              // replaces everything held
 *   quick_update: bool;             // sent by push
 *   geohashes: [Geohash];
 *   notification_interval: int = -1;
 *   beacon_uuids: [string];
 *   reserved: int (deprecated);     // keeps store_events in slot 16
 *   store_events: bool = true;      // slot 16, read by DataUpdater
 * }
 * </pre>
 */
public final class DataUpdateResponse extends Table implements DataUpdateParser.Source {

    /** Reads the answer that starts at the buffer's position. */
    public static DataUpdateResponse getRootAsDataUpdateResponse(ByteBuffer buffer) {
        DataUpdateResponse response = new DataUpdateResponse();
        response.init(rootPosition(buffer), buffer);
        return response;
    }

    @Override
    public boolean isFullUpdate() {
        int o = offset(4);
        return o != 0 && buffer.get(position + o) != 0;
    }

    public boolean isQuickUpdate() {
        int o = offset(6);
        return o != 0 && buffer.get(position + o) != 0;
    }

    public int getGeohashCount() {
        return vectorLength(8);
    }

    public Geohash getGeohash(Geohash geohash, int i) {
        return table(geohash, 8, i);
    }

    /** Seconds between data updates that the server asks for; -1 when it names none. */
    public int getNotificationInterval() {
        int o = offset(10);
        return o == 0 ? -1 : buffer.getInt(position + o);
    }

    @Override
    public Set<String> getBeaconUuids() {
        Set<String> uuids = new LinkedHashSet<>();
        for (int i = 0; i < vectorLength(12); i++) {
            uuids.add(string(vectorElement(12, i)));
        }
        return uuids;
    }

    @Override
    public void store(ConfigTable table) {
        Geohash geohash = new Geohash();
        for (int i = 0; i < getGeohashCount(); i++) {
            getGeohash(geohash, i);
            table.replaceGeohash(geohash.getValue(), geohash.getVersion(), geohash.getCampaigns(), geohash.getRegions());
        }
    }
}
