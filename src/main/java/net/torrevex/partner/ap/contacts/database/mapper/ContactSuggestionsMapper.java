package net.torrevex.partner.ap.contacts.database.mapper;

import android.content.ContentValues;

import net.torrevex.partner.ap.contacts.model.ContactSuggestionsModel;

import java.util.Vector;

import static net.torrevex.partner.ap.database.helper.DatabaseHandler.getDatabase;

/**
 * contact_suggestion: phone-book matches, one row per phone number or e-mail of a device contact.
 */
public class ContactSuggestionsMapper {

    private static ContactSuggestionsMapper instance;

    private ContactSuggestionsMapper() {
    }

    public static synchronized ContactSuggestionsMapper getInstance() {
        if (instance == null) {
            instance = new ContactSuggestionsMapper();
        }
        return instance;
    }

    /** Every row, in the order stored. */
    public Vector<ContactSuggestionsModel> getSuggestions() {
        return SuggestionRows.read("1");
    }

    /** Sets the acceptance status of every row of the device contact contactId. */
    public int update(ContactSuggestionsModel m, String contactId) {
        ContentValues v = new ContentValues();
        v.put("acceptance_status", m.getAcceptanceStatus());
        return getDatabase().update("contact_suggestion", v, "request_id=?", new String[]{contactId});
    }
}
