package com.calravik.retail.android.internal.storage;

/**
 * Drops the geohash list of schemas before version 24, which kept no versions; its areas are
 * loaded again into the geohash table.
 */
public class GeohashLegacyTable extends TableDefinition {
    public GeohashLegacyTable() {
        super("GeohashLegacy", "geohashes", null, GeohashTable.TABLE_VERSION);
    }
}
