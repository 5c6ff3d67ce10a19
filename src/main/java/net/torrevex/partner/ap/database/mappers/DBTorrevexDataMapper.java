/*
 * Maps the torrevex_data table, which may be missing. Reads and updates first ask sqlite_master
 * whether the table exists, then return an empty model or 0 rather than querying it. insert runs
 * the create statement before writing, so the first insert makes the table. Three update methods
 * each build a different column set. All of them pass through the private update, which matches
 * rows on the torrevex id. subscription() supplies the five subscription columns that insert,
 * updateTorrevexData and updateSubscriptionData share.
 */
package net.torrevex.partner.ap.database.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.database.helper.DatabaseHandler;
import net.torrevex.partner.ap.model.TorrevexDataModel;

/**
 * The plain torrevex_data table: ProfileStore moves an old profile from it into torrevex_user_data,
 * and writes it when profiles are not kept encrypted. New installs do not have the table until
 * the first insert.
 */
public class DBTorrevexDataMapper {

    /**
     * Single shared instance, created lazily.
     */
    private static DBTorrevexDataMapper instance;

    private DBTorrevexDataMapper() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized DBTorrevexDataMapper getInstance() {
        if (instance == null) {
            instance = new DBTorrevexDataMapper();
        }
        return instance;
    }

    public boolean isTableTorrevexDataExists() {
        // The table name is bound as a parameter. moveToFirst is true only when sqlite_master has
        // a table row with that name.
        Cursor c = DatabaseHandler.getDatabase().rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{DatabaseHandler.TABLE_TORREVEX_DATA});
        try {
            return c.moveToFirst();
        } finally {
            // Closed in finally so the cursor is released whichever way the method returns.
            c.close();
        }
    }

    /** The newest row; an empty model when there is none. */
    public TorrevexDataModel getTorrevexData() {
        TorrevexDataModel m = new TorrevexDataModel();
        // Skips the query when the table is absent, since a query on a missing table throws
        // SQLiteException.
        if (!isTableTorrevexDataExists()) {
            return m;
        }
        // SELECT * is used, so every field below is found by column name. getColumnIndexOrThrow
        // throws IllegalArgumentException if a named column is missing.
        Cursor c = DatabaseHandler.getDatabase().rawQuery("SELECT * FROM " + DatabaseHandler.TABLE_TORREVEX_DATA
                + " ORDER BY rowid DESC LIMIT 1", null);
        try {
            // With no row, the model keeps the defaults from its constructor.
            if (c.moveToFirst()) {
                m.setUsername(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_USERNAME)));
                m.setPassword(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_PASSWORD)));
                m.setTorrevexId(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_TORREVEX_ID)));
                m.setEmail(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_EMAIL)));
                m.setMobileNumber(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_MOBILE_NUMBER)));
                m.setCountryCode(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_COUNTRY_CODE)));
                m.setCountryAbbr(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_COUNTRY_ABBR)));
                m.setDeviceName(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_DEVICE_NAME)));
                m.setDeviceId(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_DEVICE_ID)));
                m.setSubscriptionId(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_SUBSCRIPTION_ID)));
                m.setSubscriptionType(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_SUBSCRIPTION_TYPE)));
                m.setSubscriptionStatus(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_SUBSCRIPTION_STATUS)));
                m.setStartDate(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_START_DATE)));
                m.setEndDate(c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_END_DATE)));
            }
        } finally {
            c.close();
        }
        return m;
    }

    public void deleteAll() {
        // A null where clause removes every row; the table itself is kept.
        DatabaseHandler.getDatabase().delete(DatabaseHandler.TABLE_TORREVEX_DATA, null, null);
    }

    /** Creates the table if needed and stores the model as a new row. */
    public long insert(TorrevexDataModel model) {
        // Runs before every insert, so writing works on installs where the table does not exist
        // yet.
        DatabaseHandler.getDatabase().execSQL(DatabaseHandler.CREATE_TORREVEX_DATA_TABLE);
        // Starts from the five subscription columns, then adds identity, contact and device
        // columns, so the stored row is complete.
        ContentValues v = subscription(model);
        v.put(DatabaseHandler.KEY_USERNAME, model.getUsername());
        v.put(DatabaseHandler.KEY_PASSWORD, model.getPassword());
        v.put(DatabaseHandler.KEY_TORREVEX_ID, model.getTorrevexId());
        v.put(DatabaseHandler.KEY_EMAIL, model.getEmail());
        v.put(DatabaseHandler.KEY_MOBILE_NUMBER, model.getMobileNumber());
        v.put(DatabaseHandler.KEY_COUNTRY_CODE, model.getCountryCode());
        v.put(DatabaseHandler.KEY_COUNTRY_ABBR, model.getCountryAbbr());
        v.put(DatabaseHandler.KEY_DEVICE_NAME, model.getDeviceName());
        v.put(DatabaseHandler.KEY_DEVICE_ID, model.getDeviceId());
        // Returns the new row id, or -1 on error. Each call adds a row, and getTorrevexData reads
        // the newest one by rowid.
        return DatabaseHandler.getDatabase().insert(DatabaseHandler.TABLE_TORREVEX_DATA, null, v);
    }

    /** The device and subscription columns of the model's Torrevex id. */
    public int updateTorrevexData(TorrevexDataModel model) {
        // Username, password, email, mobile number and country fields are left unchanged.
        ContentValues v = subscription(model);
        v.put(DatabaseHandler.KEY_DEVICE_NAME, model.getDeviceName());
        v.put(DatabaseHandler.KEY_DEVICE_ID, model.getDeviceId());
        return update(model, v);
    }

    public int updateTorrevexAccountPassword(TorrevexDataModel model) {
        // Only the password column is written, for rows whose torrevex id equals the model's.
        ContentValues v = new ContentValues();
        v.put(DatabaseHandler.KEY_PASSWORD, model.getPassword());
        return update(model, v);
    }

    public int updateSubscriptionData(TorrevexDataModel model) {
        // Writes only the five subscription columns, matched by the model's torrevex id.
        return update(model, subscription(model));
    }

    /**
     * Static helper that builds a fresh ContentValues, which callers then extend with their own
     * columns.
     */
    private static ContentValues subscription(TorrevexDataModel model) {
        ContentValues v = new ContentValues();
        v.put(DatabaseHandler.KEY_SUBSCRIPTION_ID, model.getSubscriptionId());
        v.put(DatabaseHandler.KEY_SUBSCRIPTION_TYPE, model.getSubscriptionType());
        v.put(DatabaseHandler.KEY_SUBSCRIPTION_STATUS, model.getSubscriptionStatus());
        v.put(DatabaseHandler.KEY_START_DATE, model.getStartDate());
        v.put(DatabaseHandler.KEY_END_DATE, model.getEndDate());
        return v;
    }

    /** Rows changed; 0 when the table does not exist. */
    private int update(TorrevexDataModel model, ContentValues v) {
        // The existence check keeps updates from failing on installs that never inserted a row.
        if (!isTableTorrevexDataExists()) {
            return 0;
        }
        // Every row whose torrevex id equals the model's is changed. For example, a model with id
        // "a" rewrites all rows stored under "a", and the method returns 0 when there are none.
        return DatabaseHandler.getDatabase().update(DatabaseHandler.TABLE_TORREVEX_DATA, v,
                DatabaseHandler.KEY_TORREVEX_ID + "=?", new String[]{model.getTorrevexId()});
    }
}
