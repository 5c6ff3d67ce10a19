/*
 * Keeps the app settings as rows of a keyless table. getMainSettingData returns an open cursor
 * over the twelve setting columns. insert appends a row built by values(), and update overwrites
 * every row with those same twelve values. Because neither method targets a single row, the
 * newest-first ordering decides which row a reader sees when several exist.
 */
package net.torrevex.partner.ap.database.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.database.helper.DatabaseHandler;
import net.torrevex.partner.ap.model.SettingsModel;

/**
 * settings: one row, no key.
 */
public class DBSettingsMapper {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static DBSettingsMapper instance;

    private DBSettingsMapper() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized DBSettingsMapper getInstance() {
        if (instance == null) {
            instance = new DBSettingsMapper();
        }
        return instance;
    }

    /** The 12 columns in the order SettingsStore reads them (0-11), newest row first. */
    public Cursor getMainSettingData() {
        // The caller receives the open cursor and must close it. The SELECT list order here and
        // the column set in values() must stay the same twelve columns.
        return DatabaseHandler.getDatabase().rawQuery("SELECT " + DatabaseHandler.KEY_SETTINGS_PRIORITY + ", "
                + DatabaseHandler.KEY_SETTINGS_RESTRICTED + ", " + DatabaseHandler.KEY_SETTINGS_EXPIRY_MINUTS + ", "
                + DatabaseHandler.KEY_SETTINGS_EXPIRY_STATUS + ", " + DatabaseHandler.KEY_SETTINGS_ACK + ", "
                + DatabaseHandler.KEY_SETTINGS_LANGUAGE + ", " + DatabaseHandler.KEY_HIBERNATION_TIME + ", "
                + DatabaseHandler.KEY_REMEMBER_ME_STATUS + ", " + DatabaseHandler.KEY_PLAY_NOTIFICATION + ", "
                + DatabaseHandler.KEY_SIGNATURE + ", " + DatabaseHandler.KEY_AUTORESPONSE_MESSAGE + ", "
                + DatabaseHandler.KEY_AUTORESPONSE_STATUS + " FROM " + DatabaseHandler.TABLE_SETTINGS + " ORDER BY rowid DESC", null);
    }

    public long insert(SettingsModel model) {
        // Appends a new row instead of replacing the existing one. Returns the row id, or -1 on
        // error.
        return DatabaseHandler.getDatabase().insert(DatabaseHandler.TABLE_SETTINGS, null, values(model));
    }

    public int update(SettingsModel model) {
        // A null where clause writes these values into every row. On an empty table nothing
        // changes and 0 is returned.
        return DatabaseHandler.getDatabase().update(DatabaseHandler.TABLE_SETTINGS, values(model), null, null);
    }

    /**
     * Builds all twelve columns from the model, so insert and update always write complete
     * settings.
     */
    private ContentValues values(SettingsModel m) {
        ContentValues v = new ContentValues();
        v.put(DatabaseHandler.KEY_SETTINGS_PRIORITY, m.getPriority());
        v.put(DatabaseHandler.KEY_SETTINGS_RESTRICTED, m.getRestricted());
        v.put(DatabaseHandler.KEY_SETTINGS_EXPIRY_MINUTS, m.getExpiryMinuts());
        v.put(DatabaseHandler.KEY_SETTINGS_EXPIRY_STATUS, m.getExpiryStatus());
        v.put(DatabaseHandler.KEY_SETTINGS_ACK, m.getAcknowledge());
        v.put(DatabaseHandler.KEY_SETTINGS_LANGUAGE, m.getLanguage());
        v.put(DatabaseHandler.KEY_HIBERNATION_TIME, m.getHibernationTime());
        v.put(DatabaseHandler.KEY_REMEMBER_ME_STATUS, m.getRememberStatus());
        v.put(DatabaseHandler.KEY_PLAY_NOTIFICATION, m.getPlaySound());
        v.put(DatabaseHandler.KEY_SIGNATURE, m.getSignature());
        v.put(DatabaseHandler.KEY_AUTORESPONSE_MESSAGE, m.getAutoResponseMessage());
        v.put(DatabaseHandler.KEY_AUTORESPONSE_STATUS, m.getAutoResponseStatus());
        return v;
    }
}
