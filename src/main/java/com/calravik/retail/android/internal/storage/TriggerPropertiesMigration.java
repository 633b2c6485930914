package com.calravik.retail.android.internal.storage;

/**
 * Indexes trigger_properties by notification, as CustomRegionFieldsMigration does for its table.
 */
public class TriggerPropertiesMigration extends TableDefinition {
    public TriggerPropertiesMigration() {
        super("TriggerPropertiesMigration", null,
                "CREATE INDEX IF NOT EXISTS trigger_properties_notificationid ON trigger_properties(notificationid)", 24);
    }
}
