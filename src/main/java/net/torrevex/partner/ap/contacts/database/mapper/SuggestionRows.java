/*
 * Runs the SELECT, INSERT and UPDATE on contact_suggestion for the suggestion mappers. Callers
 * pass a fixed WHERE text with ? placeholders and pass the values separately. Each row comes back
 * as a model, in ascending rowid order.
 */
package net.torrevex.partner.ap.contacts.database.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.contacts.model.ContactSuggestionsModel;

import java.util.Vector;

import static net.torrevex.partner.ap.database.helper.DatabaseHandler.getDatabase;

/**
 * The reads and writes PhoneNumberMapper and EmailIdMapper share on contact_suggestion.
 */
class SuggestionRows {

    /** Rows matching where; none when an argument is null. */
    static Vector<ContactSuggestionsModel> read(String where, String... args) {
        Vector<ContactSuggestionsModel> result = new Vector<ContactSuggestionsModel>();
        // In SQL, = never matches NULL, so the result would be empty anyway; returning here skips
        // the query.
        for (String arg : args) {
            if (arg == null) {
                return result;
            }
        }
        Cursor c = getDatabase().rawQuery("SELECT request_id, cashew_id, server_name, phone_number, email_id, acceptance_status,"
                + " individual_status FROM contact_suggestion WHERE " + where + " ORDER BY rowid", args);
        try {
            while (c.moveToNext()) {
                ContactSuggestionsModel m = new ContactSuggestionsModel();
                m.setRequestId(c.getString(0));
                // Column 0 fills both ids, so requestId and contactId come back equal.
                m.setContactId(c.getString(0));
                m.setCashewId(c.getString(1));
                m.setServerName(c.getString(2));
                m.setPhoneNumber(c.getString(3));
                m.setEmailId(c.getString(4));
                m.setAcceptanceStatus(c.getInt(5));
                m.setIndividualStatus(c.getInt(6));
                result.add(m);
            }
        } finally {
            c.close();
        }
        return result;
    }

    static long insert(ContactSuggestionsModel m) {
        ContentValues v = new ContentValues();
        v.put("request_id", m.getRequestId());
        v.put("cashew_id", m.getCashewId());
        v.put("server_name", m.getServerName());
        v.put("phone_number", m.getPhoneNumber());
        v.put("email_id", m.getEmailId());
        v.put("acceptance_status", m.getAcceptanceStatus());
        v.put("individual_status", m.getIndividualStatus());
        // Returns the new row id, or -1 when the insert fails.
        return getDatabase().insert("contact_suggestion", null, v);
    }

    static int updateIndividualStatus(ContactSuggestionsModel m, String kind, String value) {
        ContentValues v = new ContentValues();
        v.put("individual_status", m.getIndividualStatus());
        // kind is the column name, phone_number or email_id; only individual_status is written,
        // and the number of changed rows is returned.
        return getDatabase().update("contact_suggestion", v, "request_id=? AND " + kind + "=?",
                new String[]{m.getRequestId(), value});
    }
}
