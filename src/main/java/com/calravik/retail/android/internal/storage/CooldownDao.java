package com.calravik.retail.android.internal.storage;

/**
 * The cooldown store as clearing the account reaches its database.
 */
public abstract class CooldownDao extends CooldownTable {
    public final DatabaseConnection dbHelper;

    CooldownDao(DatabaseConnection dbHelper) {
        super(dbHelper);
        this.dbHelper = dbHelper;
    }
}
