/*
 * Reads, inserts and updates in-app purchase rows directly on the shared database, with values()
 * building the column set that both writes use.
 */
package net.torrevex.partner.ap.database;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.model.InAppBillingModel;

import java.util.ArrayList;

import static net.torrevex.partner.ap.database.helper.DatabaseHandler.*;

/**
 * Store class for in-app purchase records (in_app_purchase)
 */
public class InAppBillingStore {

    public InAppBillingStore() {
    }

    /** All purchase records, newest first. */
    public ArrayList<InAppBillingModel> getInAppBillingDataList() {
        ArrayList<InAppBillingModel> result = new ArrayList<InAppBillingModel>();
        // Columns are read by position below, so this select order and the indices 0 to 7 must
        // change together.
        Cursor c = getDatabase().rawQuery("SELECT " + KEY_INAPP_MESSAGE_ID + ", " + KEY_INAPP_STHITHI_BILL_ID + ", "
                + KEY_INAPP_STHITHI_BILL_DATE + ", " + KEY_INAPP_STHITHI_BILL_REQUEST_DETAILS + ", " + KEY_INAPP_GOOGLE_INAPP_BILL_DETAILS
                + ", " + KEY_INAPP_FINAL_BILL_DETAILS + ", " + KEY_INAPP_GOOGLE_STATUS + ", " + KEY_INAPP_STHITHI_STATUS + " FROM "
                + TABLE_INAPP_DATA + " ORDER BY " + KEY_INAPP_MESSAGE_ID + " DESC", null);
        try {
            while (c.moveToNext()) {
                InAppBillingModel m = new InAppBillingModel();
                m.setLocalMessageId(c.getInt(0));
                m.setSthithiBillId(c.getString(1));
                m.setSthithiBillDate(c.getString(2));
                m.setSthithiBillRequestDetails(c.getString(3));
                m.setGoogleInappBillDetails(c.getString(4));
                m.setSthithiInappFinalBillDetails(c.getString(5));
                m.setGoogleStatus(c.getInt(6));
                m.setSthithiStatus(c.getInt(7));
                result.add(m);
            }
        } finally {
            // Closed in finally so an exception while reading does not leave the cursor open.
            c.close();
        }
        return result;
    }

    /**
     * Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
     */
    public long saveInAppBillingData(InAppBillingModel model) {
        return getDatabase().insert(TABLE_INAPP_DATA, null, values(model));
    }

    /** Rewrites the record with the model's sthithi bill id. */
    public int updateInAppBillingData(InAppBillingModel model) {
        // Every row with this bill id is rewritten; the count is 0 when none matches, and nothing
        // is inserted in that case.
        return getDatabase().update(TABLE_INAPP_DATA, values(model), KEY_INAPP_STHITHI_BILL_ID + "=?",
                new String[]{model.getSthithiBillId()});
    }

    /**
     * Holds every column except the local message id, so an insert leaves that column to its
     * default and an update never changes it.
     */
    private ContentValues values(InAppBillingModel m) {
        ContentValues v = new ContentValues();
        v.put(KEY_INAPP_STHITHI_BILL_ID, m.getSthithiBillId());
        v.put(KEY_INAPP_STHITHI_BILL_DATE, m.getSthithiBillDate());
        v.put(KEY_INAPP_STHITHI_BILL_REQUEST_DETAILS, m.getSthithiBillRequestDetails());
        v.put(KEY_INAPP_GOOGLE_INAPP_BILL_DETAILS, m.getGoogleInappBillDetails());
        v.put(KEY_INAPP_FINAL_BILL_DETAILS, m.getSthithiInappFinalBillDetails());
        v.put(KEY_INAPP_GOOGLE_STATUS, m.getGoogleStatus());
        v.put(KEY_INAPP_STHITHI_STATUS, m.getSthithiStatus());
        return v;
    }
}
