/*
 * Serializes a ContactMessageModel and the sender's token into the JSON text of a contact request
 * or answer.
 */
package net.torrevex.partner.ap.contacts.jsonModel;

import net.torrevex.partner.ap.contacts.model.ContactMessageModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a contact request or answer (cmd 3); an empty id means a new request.
 */
public class ContactSenderJson {

    public String getContactDataAmqp(ContactMessageModel contactMessageModel, String token) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("cmd", 3);
        data.put("token", token);
        data.put("id", contactMessageModel.getServerId() == null ? "" : contactMessageModel.getServerId());
        // org.json drops a key whose value is null, so unset text fields are left out of the
        // message, while the integer status is always sent.
        data.put("from", contactMessageModel.getFrom());
        data.put("to", contactMessageModel.getTo());
        data.put("phone", contactMessageModel.getPhoneNumber());
        data.put("email", contactMessageModel.getEmailId());
        data.put("name", contactMessageModel.getServerName());
        data.put("status", contactMessageModel.getStatus());
        return data.toString();
    }
}
