/*
 * Reads and writes the contact_suggestion rows that carry a phone number, through the queries
 * shared in SuggestionRows. A null argument gives an empty result without running a query.
 */
package net.torrevex.partner.ap.contacts.database.mapper;

import net.torrevex.partner.ap.contacts.model.ContactSuggestionsModel;

import java.util.Vector;

/**
 * The phone-number rows of contact_suggestion.
 */
public class PhoneNumberMapper {

    private static PhoneNumberMapper instance;

    private PhoneNumberMapper() {
    }

    public static synchronized PhoneNumberMapper getInstance() {
        if (instance == null) {
            instance = new PhoneNumberMapper();
        }
        return instance;
    }

    /** By device contact id. */
    public Vector<ContactSuggestionsModel> getContactFromPhoneId(String contactId) {
        return SuggestionRows.read("phone_number IS NOT NULL AND request_id=?", contactId);
    }

    public Vector<ContactSuggestionsModel> getContactFromPhoneNumber(String phone) {
        // The stored text must match exactly, so the number has to be in the same form it had when
        // it was inserted.
        return SuggestionRows.read("phone_number=?", phone);
    }

    public Vector<ContactSuggestionsModel> getContactFromCashewID(String cashewId) {
        return SuggestionRows.read("phone_number IS NOT NULL AND cashew_id=?", cashewId);
    }

    public long insert(ContactSuggestionsModel m) {
        return SuggestionRows.insert(m);
    }

    public int update(ContactSuggestionsModel m) {
        // Changes only individual_status, on the rows whose device contact id and phone number
        // both match the model.
        return SuggestionRows.updateIndividualStatus(m, "phone_number", m.getPhoneNumber());
    }
}
