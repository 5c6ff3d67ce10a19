package net.torrevex.partner.ap.database.mappers;

import android.database.Cursor;

import net.torrevex.partner.ap.database.helper.DatabaseHandler;
import net.torrevex.partner.ap.model.TorrevexDataModel;

/**
 * The legacy torrevex_data table, read only to move an old profile into torrevex_user_data
 * (ProfileStore). New installs do not have the table.
 */
public class DBTorrevexDataMapper {

    private static DBTorrevexDataMapper instance;

    private DBTorrevexDataMapper() {
    }

    public static synchronized DBTorrevexDataMapper getInstance() {
        if (instance == null) instance = new DBTorrevexDataMapper();
        return instance;
    }

    public boolean isTableTorrevexDataExists() {
        Cursor c = DatabaseHandler.getDatabase().rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{DatabaseHandler.TABLE_TORREVEX_DATA});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** The newest row; an empty model when there is none. */
    public TorrevexDataModel getTorrevexData() {
        TorrevexDataModel m = new TorrevexDataModel();
        if (!isTableTorrevexDataExists()) return m;
        Cursor c = DatabaseHandler.getDatabase().rawQuery("SELECT * FROM " + DatabaseHandler.TABLE_TORREVEX_DATA
                + " ORDER BY rowid DESC LIMIT 1", null);
        try {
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
        DatabaseHandler.getDatabase().delete(DatabaseHandler.TABLE_TORREVEX_DATA, null, null);
    }

    // The writers below serve only ProfileStore's unused plain-table branches (isProfileEnc is
    // always true); the legacy table is never written.
    public long insert(TorrevexDataModel model) {
        return -1;
    }

    public int updateTorrevexData(TorrevexDataModel model) {
        return -1;
    }

    public int updateTorrevexAccountPassword(TorrevexDataModel model) {
        return -1;
    }

    public int updateSubscriptionData(TorrevexDataModel model) {
        return -1;
    }
}
