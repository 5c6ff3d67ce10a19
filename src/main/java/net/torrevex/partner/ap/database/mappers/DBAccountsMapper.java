/*
 * Reads and writes the accounts table through a lazily created singleton. insert appends a row
 * rather than replacing one, and getAccount reads the row with the highest rowid, so the last
 * inserted account is the current one.
 */
package net.torrevex.partner.ap.database.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.database.helper.DatabaseHandler;
import net.torrevex.partner.ap.model.AccountsModel;

/**
 * accounts: the messenger account; the newest row is the current one.
 */
public class DBAccountsMapper {

    private static DBAccountsMapper instance;

    private DBAccountsMapper() {
    }

    /**
     * synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized DBAccountsMapper getInstance() {
        if (instance == null) {
            instance = new DBAccountsMapper();
        }
        return instance;
    }

    /** The newest row; with none, a model whose cashewnutId is "". */
    public AccountsModel getAccount() {
        // Preset so callers get a non-null id even when the table is empty.
        AccountsModel m = new AccountsModel();
        m.setCashewnutId("");
        Cursor c = DatabaseHandler.getDatabase().rawQuery("SELECT " + DatabaseHandler.KEY_CASHEWNUT_ID + ", "
                + DatabaseHandler.KEY_CREATATION_DATE + ", " + DatabaseHandler.KEY_STATUS + ", " + DatabaseHandler.KEY_START_MSG_ID
                + " FROM " + DatabaseHandler.TABLE_ACCOUNTS + " ORDER BY rowid DESC LIMIT 1", null);
        try {
            if (c.moveToFirst()) {
                // A NULL id column keeps the "" default instead of setting null.
                if (!c.isNull(0)) {
                    m.setCashewnutId(c.getString(0));
                }
                m.setCreationDate(c.getString(1));
                m.setStatus(c.getString(2));
                m.setStartMsgId(c.getInt(3));
            }
        } finally {
            c.close();
        }
        return m;
    }

    public long insert(AccountsModel model) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHandler.KEY_CASHEWNUT_ID, model.getCashewnutId());
        values.put(DatabaseHandler.KEY_CREATATION_DATE, model.getCreationDate());
        values.put(DatabaseHandler.KEY_STATUS, model.getStatus());
        values.put(DatabaseHandler.KEY_START_MSG_ID, model.getStartMsgId());
        return DatabaseHandler.getDatabase().insert(DatabaseHandler.TABLE_ACCOUNTS, null, values);
    }

    /**
     * Clears all rows; getAccount then returns the empty default.
     */
    public void deleteAll() {
        DatabaseHandler.getDatabase().delete(DatabaseHandler.TABLE_ACCOUNTS, null, null);
    }
}
