/*
 * Keeps SDK settings in shared preferences and the app's segmentation properties in a SQLite table
 * named properties. Every read fetches the whole preference map with getAll() and converts the
 * value it finds: the exact strings "true"/"false" become booleans, and numeric strings are parsed
 * through Double. So "42" reads as int 42, and "4.7" read as an int gives 4. Writes go through
 * edit().apply(). Dates pass through a single shared SimpleDateFormat, and every parse or format
 * synchronizes on it.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.contract.SettingsStorage;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.PreferencesStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The settings store: PLOT_* keys in the SDK's shared preferences, and the app's segmentation
 * properties in the database table "properties". Flags are often written as the strings
 * "true"/"false" and numbers as strings, so every reader converts whatever type it finds.
 */
public class PreferenceSettings implements SettingsStore {
    /** Dates are stored as UTC strings in this format. */
    public final SimpleDateFormat dateFormat;
    public final DatabaseConnection dbHelper;
    public final SettingsStorage storage;
    public final Context context;
    public final String name;

    public PreferenceSettings(DatabaseConnection dbHelper, SettingsStorage storage, Context context, String name) {
        this.dbHelper = dbHelper;
        this.storage = storage;
        this.context = context;
        this.name = name;
        // The 'Z' is a literal, so only the UTC time zone set below makes the stored text mean
        // UTC. Text without the milliseconds part fails to parse.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Resolved again on every read and write, so nothing is cached. The storage's own preferences
     * are used when it is a PreferencesStore.
     */
    private SharedPreferences prefs() {
        if (storage instanceof PreferencesStore) {
            return ((PreferencesStore) storage).getPreferences();
        }
        // MODE_MULTI_PROCESS makes Android reload the file on this call if another process changed
        // it.
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    // Readers: each accepts the stored type or its string form.

    @Override
    public Option<Object> get(String key) {
        // Only lowercase "true"/"false" strings are converted; "TRUE" comes back as a String.
        Object value = prefs().getAll().get(key);
        if ("true".equals(value) || "false".equals(value)) {
            value = Boolean.valueOf((String) value);
        }
        return value == null ? None.getInstance() : new Some<>(value);
    }

    public Option<Object> getOption(String key) {
        return get(key);
    }

    @Override
    public Option<Object> getSetting(String key) {
        return get(key);
    }

    @Override
    public Option<String> getString(String key) {
        Object value = prefs().getAll().get(key);
        // Any stored type is turned into text, so a stored boolean reads as "true" and an int 5
        // reads as "5".
        return value == null ? None.<String>getInstance() : new Some<>(String.valueOf(value));
    }

    @Override
    public Option<Boolean> getBoolean(String key) {
        Object value = prefs().getAll().get(key);
        // Numbers such as 1 or 0 are not taken as flags and give None.
        if (value instanceof Boolean) {
            return new Some<>((Boolean) value);
        }
        if ("true".equals(value) || "false".equals(value)) {
            return new Some<>(Boolean.valueOf((String) value));
        }
        return None.getInstance();
    }

    @Override
    public Option<Integer> getInt(String key) {
        // intValue truncates, so "4.7" gives 4. A long beyond the int range wraps.
        Number number = number(key);
        return number == null ? None.<Integer>getInstance() : new Some<>(number.intValue());
    }

    @Override
    public Option<Long> getLong(String key) {
        Number number = number(key);
        return number == null ? None.<Long>getInstance() : new Some<>(number.longValue());
    }

    public Option<Double> getDouble(String key) {
        Number number = number(key);
        return number == null ? None.<Double>getInstance() : new Some<>(number.doubleValue());
    }

    /**
     * Because strings pass through Double, a large long string loses precision: "9007199254740993"
     * reads back as 9007199254740992. Booleans, sets and unparseable strings give null, which the
     * callers turn into None.
     */
    private Number number(String key) {
        Object value = prefs().getAll().get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public Option<Boolean> getBooleanSetting(String key) {
        return getBoolean(key);
    }

    @Override
    public Option<Boolean> findBoolean(String key) {
        return getBoolean(key);
    }

    @Override
    public Option<Integer> findInt(String key) {
        return getInt(key);
    }

    @Override
    public Option<String> findString(String key) {
        return getString(key);
    }

    /**
     * Any stored value is read through its string form. Text the format cannot parse gives None.
     */
    public Option<Date> getDate(String key) {
        Option<String> value = getString(key);
        if (value.isEmpty()) {
            return None.getInstance();
        }
        try {
            // SimpleDateFormat keeps mutable state while it works. putDate holds this same lock.
            synchronized (dateFormat) {
                return new Some<>(dateFormat.parse(value.get()));
            }
        } catch (ParseException e) {
            return None.getInstance();
        }
    }

    // Writers.

    @Override
    public void putString(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so later
        // reads in this process already see the value.
        prefs().edit().putString(key, value).apply();
    }

    /** The flag is accepted for the callers that pass one; the value is always stored. */
    public void putString(String key, String value, boolean unused) {
        putString(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    @Override
    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** SharedPreferences has no double, so it is kept as its string form. */
    @Override
    public void putDouble(String key, double value) {
        // Read back through number(), so the value round-trips exactly. NaN is stored as "NaN",
        // which Double.valueOf also accepts.
        putString(key, String.valueOf(value));
    }

    public void putDate(String key, Date date) {
        synchronized (dateFormat) {
            putString(key, dateFormat.format(date));
        }
    }

    @Override
    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    // Named settings.

    @Override
    public void setServiceEnabled(boolean enabled) {
        // Stored as a real boolean: PreferencesStore.isServiceEnabled reads it with getBoolean.
        prefs().edit().putBoolean("PLOT_SERVICE_ENABLED", enabled).apply();
    }

    @Override
    public void setForceUpdate(boolean forceUpdate) {
        // Stored as text; getBoolean still accepts it because it matches the exact "true"/"false"
        // strings.
        putString("PLOT_NOTIFICATIONS_FORCE_UPDATE", String.valueOf(forceUpdate));
    }

    /** A data update is due at the next chance, as after clearing the account. */
    public void setUpdateRequired(boolean required) {
        setForceUpdate(required);
    }

    @Override
    public void setSettingsChanged(boolean changed) {
        putString("PLOT_SETTINGS_CHANGED", String.valueOf(changed));
    }

    /** The server's interval between data updates, in seconds; None clears it. */
    public void putNotificationInterval(Option<Integer> interval) {
        // Removing the key, rather than writing a placeholder, makes getInt return None
        // afterwards.
        if (interval.isEmpty()) {
            remove("PLOT_SUSPEND_INTERVAL");
        } else {
            putInt("PLOT_SUSPEND_INTERVAL", interval.get());
        }
    }

    /** The location set for testing (debug mode), if any. */
    @Override
    public Option<LocationFix> getTestLocation() {
        Option<Double> latitude = getDouble("PLOT_TEST_LOCATION_LATITUDE");
        Option<Double> longitude = getDouble("PLOT_TEST_LOCATION_LONGITUDE");
        // Both coordinates are required. A missing or unparseable accuracy falls back to 0.
        if (latitude.isEmpty() || longitude.isEmpty()) {
            return None.getInstance();
        }
        float accuracy = getDouble("PLOT_TEST_LOCATION_ACCURACY").getOrElse(0d).floatValue();
        return new Some<>(new LocationFix(latitude.get(), longitude.get(), accuracy));
    }

    public Option<LocationFix> getDebugLocation() {
        return getTestLocation();
    }

    /** The location of the last data update. */
    @Override
    public Option<LocationUpdate> getLastLocationUpdate() {
        Option<Double> latitude = getDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE");
        Option<Double> longitude = getDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE");
        if (latitude.isEmpty() || longitude.isEmpty()) {
            return None.getInstance();
        }
        return new Some<>(new LocationUpdate(latitude.get(), longitude.get()));
    }

    public Option<LocationUpdate> getLastLocation() {
        return getLastLocationUpdate();
    }

    public Option<Date> getLastMatchRun(RegionType regionType) {
        // There is one key per region type, suffixed with the type's key, and it is parsed with
        // dateFormat.
        return getDate("PLOT_LAST_MATCH_RUN_REGION_" + regionType.key);
    }

    /** The beacon UUIDs the server asked to monitor. */
    public Set<String> getBeaconUuids() {
        // The set returned by getStringSet must not be modified, so a copy is handed out.
        return new HashSet<>(prefs().getStringSet("PLOT_BEACON_UUIDS", new HashSet<String>()));
    }

    public Set<String> getMonitoredBeaconUuids() {
        return getBeaconUuids();
    }

    public void setBeaconUuids(Set<String> uuids) {
        // A copy is stored so that later changes to the caller's set do not reach the preferences.
        prefs().edit().putStringSet("PLOT_BEACON_UUIDS", new HashSet<>(uuids)).apply();
    }

    // Segmentation properties, kept in the database.

    private SQLiteDatabase properties() {
        // The table is created on first use here, and every access runs this statement, so reads
        // never fail on a missing table.
        SQLiteDatabase database = dbHelper.getDatabase();
        database.execSQL("CREATE TABLE IF NOT EXISTS properties (\"key\" varchar(255) NOT NULL PRIMARY KEY, value varchar(255))");
        return database;
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> result = new HashMap<>();
        // key is the primary key, so the map holds each table row exactly once.
        try (Cursor cursor = properties().query("properties", new String[]{"key", "value"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return result;
    }

    public Map<String, String> getAll() {
        return getProperties();
    }

    /** Stores the property, or deletes it when remove is set. */
    @Override
    public void putProperty(String key, String value, boolean remove) {
        // When remove is set the value is ignored. Otherwise CONFLICT_REPLACE overwrites an
        // existing key's row, and a null value is stored as NULL.
        SQLiteDatabase database = properties();
        if (remove) {
            database.delete("properties", "\"key\" = ?", new String[]{key});
        } else {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            database.insertWithOnConflict("properties", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
