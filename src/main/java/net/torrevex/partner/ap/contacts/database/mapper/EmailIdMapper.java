/*
 * Reads and writes the contact_suggestion rows that carry an e-mail, through the queries shared in
 * SuggestionRows. A null argument gives an empty result without running a query.
 */
package net.torrevex.partner.ap.contacts.database.mapper;

import net.torrevex.partner.ap.contacts.model.ContactSuggestionsModel;

import java.util.Vector;

/**
 * The e-mail rows of contact_suggestion.
 */
public class EmailIdMapper {

    private static EmailIdMapper instance;

    private EmailIdMapper() {
    }

    public static synchronized EmailIdMapper getInstance() {
        if (instance == null) {
            instance = new EmailIdMapper();
        }
        return instance;
    }

    public Vector<ContactSuggestionsModel> getContactFromEmailID(String email) {
        return SuggestionRows.read("email_id=?", email);
    }

    public Vector<ContactSuggestionsModel> getContactFromCashewID(String cashewId) {
        // The IS NOT NULL test keeps out rows of that cashew id whose email_id is null.
        return SuggestionRows.read("email_id IS NOT NULL AND cashew_id=?", cashewId);
    }

    /** By device contact id. */
    public Vector<ContactSuggestionsModel> getContactFromPhoneID(String contactId) {
        return SuggestionRows.read("email_id IS NOT NULL AND request_id=?", contactId);
    }

    public long insert(ContactSuggestionsModel m) {
        return SuggestionRows.insert(m);
    }

    public int update(ContactSuggestionsModel m) {
        // Changes only individual_status, on the rows whose device contact id and e-mail both
        // match the model.
        return SuggestionRows.updateIndividualStatus(m, "email_id", m.getEmailId());
    }
}
