/*
 * Stores profile JSON strings keyed by torrevex id in torrevex_user_data. Inserts append rows, and
 * getTorrevexData returns the JSON of the newest row by rowid, whatever its id. Updates replace
 * the JSON for a given id. deleteAll empties the table.
 */
package net.torrevex.partner.ap.database.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.database.helper.DatabaseHandler;

/**
 * torrevex_user_data: one row per profile, record1 = torrevex id, record2 = the profile JSON.
 */
public class DBTorrevexUserDataMapper {

    /**
     * Single shared instance, created lazily.
     */
    private static DBTorrevexUserDataMapper instance;

    private DBTorrevexUserDataMapper() {
    }

    public static synchronized DBTorrevexUserDataMapper getInstance() {
        if (instance == null) {
            instance = new DBTorrevexUserDataMapper();
        }
        return instance;
    }

    /**
     * Nothing checks for an existing row with this id, so repeated inserts add more rows. Returns
     * the row id, or -1 on error.
     */
    public long insert(String torrevexId, String json) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHandler.KEY_TORREVEX_ID, torrevexId);
        values.put(DatabaseHandler.KEY_PROFILE_DATA, json);
        return DatabaseHandler.getDatabase().insert(DatabaseHandler.TABLE_TORREVEX_USER_DATA, null, values);
    }

    /** record2 of the newest row; "" when there is none. */
    public String getTorrevexData() {
        Cursor c = DatabaseHandler.getDatabase().rawQuery("SELECT " + DatabaseHandler.KEY_PROFILE_DATA + " FROM "
                + DatabaseHandler.TABLE_TORREVEX_USER_DATA + " ORDER BY rowid DESC LIMIT 1", null);
        try {
            // A NULL profile column is treated like an empty table and gives "".
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /**
     * Replaces only the JSON column of rows matching the id. Returns 0 and inserts nothing when no
     * row matches.
     */
    public int updateTorrevexData(String torrevexId, String json) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHandler.KEY_PROFILE_DATA, json);
        return DatabaseHandler.getDatabase().update(DatabaseHandler.TABLE_TORREVEX_USER_DATA, values,
                DatabaseHandler.KEY_TORREVEX_ID + "=?", new String[]{torrevexId});
    }

    public void deleteAll() {
        // A null where clause removes every row.
        DatabaseHandler.getDatabase().delete(DatabaseHandler.TABLE_TORREVEX_USER_DATA, null, null);
    }
}
