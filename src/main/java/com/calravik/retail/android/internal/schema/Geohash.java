package com.calravik.retail.android.internal.schema;

import android.content.ContentValues;

import com.calravik.retail.android.internal.buffers.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * One geohash area of a data update, with the campaigns and regions it holds.
 * <pre>
 * table Geohash { value: string; version: int; campaigns: [Row]; regions: [Row]; }
 * </pre>
 * Campaigns carry campaign columns (server_id first of all), and optionally segmentation_properties
 * and timespans; regions carry notification columns
 * plus campaign_server_id, and optionally polygon, trigger_properties and custom_region_fields.
 */
public final class Geohash extends Table {

    public String getValue() {
        int o = offset(4);
        return o == 0 ? null : string(position + o);
    }

    public int getVersion() {
        int o = offset(6);
        return o == 0 ? 0 : buffer.getInt(position + o);
    }

    /** The number of regions in this area. */
    public int getCount() {
        return vectorLength(10);
    }

    public List<ContentValues> getCampaigns() {
        return rows(8);
    }

    public List<ContentValues> getRegions() {
        return rows(10);
    }

    private List<ContentValues> rows(int vtableOffset) {
        List<ContentValues> rows = new ArrayList<>();
        Row row = new Row();
        for (int i = 0; i < vectorLength(vtableOffset); i++) {
            rows.add(table(row, vtableOffset, i).toContentValues());
        }
        return rows;
    }
}
