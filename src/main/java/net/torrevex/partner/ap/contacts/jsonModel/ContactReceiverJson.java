/*
 * Parses the JSON text of a contact_header push into a ContactMessageModel. A parse failure is
 * printed, and the model comes back with whatever fields were set before the failure.
 */
package net.torrevex.partner.ap.contacts.jsonModel;

import net.torrevex.partner.ap.contacts.model.ContactMessageModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "header" of a "contact_header" push into a model with no local id.
 */
public class ContactReceiverJson {

    public ContactMessageModel getHeaderDataAmqp(String response, String ownId) {
        ContactMessageModel contactMessageModel = new ContactMessageModel();
        try {
            JSONObject header = new JSONObject(response).getJSONObject("header");
            // id is required: if it or the header is missing, the JSONException skips every field
            // below.
            contactMessageModel.setServerId(header.getString("id"));
            // A missing status becomes 0 and a missing text field becomes null.
            contactMessageModel.setStatus(header.optInt("status"));
            contactMessageModel.setFrom(header.optString("from", null));
            contactMessageModel.setTo(header.optString("to", null));
            contactMessageModel.setPhoneNumber(header.optString("phone", null));
            contactMessageModel.setEmailId(header.optString("email", null));
            contactMessageModel.setServerName(header.optString("name", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contactMessageModel;
    }
}
