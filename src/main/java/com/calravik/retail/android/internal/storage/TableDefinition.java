package com.calravik.retail.android.internal.storage;

/**
 * A table of the SDK database: its CREATE statement and the schema version it belongs to.
 */
public class TableDefinition {
    public final String tag;
    public final String name;
    public final String createSql;
    public final int version;

    public TableDefinition(String tag, String name, String createSql, int version) {
        this.tag = tag;
        this.name = name;
        this.createSql = createSql;
        this.version = version;
    }
}
