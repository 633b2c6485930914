package com.calravik.retail.android.internal.storage;

/**
 * Indexes custom_region_fields by notification, which the cascade on deleting a notification
 * and the loaders look up.
 */
public class CustomRegionFieldsMigration extends TableDefinition {
    public CustomRegionFieldsMigration() {
        super("CustomRegionFieldsMigration", null,
                "CREATE INDEX IF NOT EXISTS custom_region_fields_notificationid ON custom_region_fields(notificationid)", 24);
    }
}
