/*
 * Reads and writes the recipient table through the shared database that the statically imported
 * getDatabase supplies. A single lazily created instance serves all callers. A header's recipients
 * are read back ordered by local id. Inserts add the header id and cashewnut id to the three
 * status columns; updates rewrite only those status columns. Deletes work either per header or
 * across the whole table.
 */
package net.torrevex.partner.ap.database.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.model.RecipientModel;

import java.util.Vector;

import static net.torrevex.partner.ap.database.helper.DatabaseHandler.*;

/**
 * recipient: the recipients of each message.
 */
public class DBRecipientMapper {

    /**
     * Created on the first getInstance call and then reused.
     */
    private static DBRecipientMapper instance;

    private DBRecipientMapper() {
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance.
     */
    public static synchronized DBRecipientMapper getInstance() {
        if (instance == null) {
            instance = new DBRecipientMapper();
        }
        return instance;
    }

    public Vector<RecipientModel> getReceipientsModelByHeaderId(int localHeaderId) {
        Vector<RecipientModel> result = new Vector<RecipientModel>();
        // Yields an empty vector when the header has no recipients. The getInt and getString
        // indexes 0-4 below follow the order of this SELECT list, so reordering the columns means
        // changing those indexes too.
        Cursor c = getDatabase().rawQuery("SELECT " + KEY_RECIPIENT_LOCAL_ID + ", " + KEY_RECIPIENT_CASHEWNUT_ID + ", "
                + KEY_REC_READ_STATUS + ", " + KEY_REC_ACK_STATUS + ", " + KEY_REC_DELETE_STATUS + " FROM " + TABLE_RECIPIENT
                + " WHERE " + KEY_LOCAL_HEADER_ID + "=? ORDER BY " + KEY_RECIPIENT_LOCAL_ID, new String[]{String.valueOf(localHeaderId)});
        try {
            while (c.moveToNext()) {
                RecipientModel r = new RecipientModel();
                r.setRecepientLocalId(c.getInt(0));
                // The header id is not selected; the WHERE clause fixes it, so the argument is
                // copied in.
                r.setLocalHeaderId(localHeaderId);
                // A NULL cashewnut id comes back as "" rather than null.
                r.setRecepientCashewnutId(c.isNull(1) ? "" : c.getString(1));
                r.setReceipientReadStatus(c.getInt(2));
                r.setReceipientAck(c.getInt(3));
                r.setReceipientDeleteStatus(c.getInt(4));
                result.add(r);
            }
        } finally {
            // Closed in finally so the cursor is released even when a getter throws.
            c.close();
        }
        return result;
    }

    public long insert(RecipientModel recipient, int localHeaderId) {
        // values() holds only the three status columns, so the header id and cashewnut id are
        // written here and nowhere else; update never changes them.
        ContentValues v = values(recipient);
        v.put(KEY_LOCAL_HEADER_ID, localHeaderId);
        v.put(KEY_RECIPIENT_CASHEWNUT_ID, recipient.getRecepientCashewnutId());
        // SQLiteDatabase.insert gives the new row id, or -1 on error.
        return getDatabase().insert(TABLE_RECIPIENT, null, v);
    }

    /**
     * Rewrites only the three status columns of the row with this local id. Returns the number of
     * rows changed, which is 0 when no row has that id.
     */
    public int update(RecipientModel recipient, int recLocalId) {
        return getDatabase().update(TABLE_RECIPIENT, values(recipient), KEY_RECIPIENT_LOCAL_ID + "=?",
                new String[]{String.valueOf(recLocalId)});
    }

    public int deleteByHeaderId(int localHeaderId) {
        // Returns how many rows were removed, which is 0 for a header with no recipients.
        return getDatabase().delete(TABLE_RECIPIENT, KEY_LOCAL_HEADER_ID + "=?", new String[]{String.valueOf(localHeaderId)});
    }

    public void deleteAll() {
        // A null where clause removes every row.
        getDatabase().delete(TABLE_RECIPIENT, null, null);
    }

    /**
     * Shared by insert and update, so both write the same status columns.
     */
    private ContentValues values(RecipientModel r) {
        ContentValues v = new ContentValues();
        v.put(KEY_REC_READ_STATUS, r.getReceipientReadStatus());
        v.put(KEY_REC_ACK_STATUS, r.getReceipientAck());
        v.put(KEY_REC_DELETE_STATUS, r.getReceipientDeleteStatus());
        return v;
    }
}
