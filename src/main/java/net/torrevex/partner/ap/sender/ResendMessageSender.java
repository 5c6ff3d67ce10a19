/*
 * Resends a stored message and reacts to the server's reply to it. The constructor registers the
 * instance with Sender so replies reach listenForResponse. send tags the request with a "resend-"
 * token and remembers which local header that token belongs to. Replies with unknown tokens are
 * ignored. A known reply either continues sending body parts or records the server message id and
 * marks every part as sent, after which the token is forgotten.
 */
package net.torrevex.partner.ap.sender;

import java.util.HashMap;

import net.torrevex.partner.ap.database.HeaderStore;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.util.NotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendMessageSender implements SendServerRespListener {
    /**
     * Maps each resend token to the local header id it was issued for; the entry is filled by send
     * and cleared by listenForResponse.
     */
    private HashMap<String, Integer> tokenMapper = new HashMap<>();

    public ResendMessageSender () {
        try {
            Sender.getInstance().addSenderListener(this);
        }
        catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    public void send (String email, int localHeaderId) {
        try {
            // The prefix keeps resend tokens apart from other tokens handled by the same Sender
            // listener.
            String resendMessageToken = "resend-"+Sender.getInstance().getToken();
            tokenMapper.put(resendMessageToken, localHeaderId);
            Sender.getInstance().sendAmqp(email, resendMessageToken, 0, null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void listenForResponse (String token, String message) {
        try {
            if (tokenMapper.containsKey(token)) {
                int localHeaderId = tokenMapper.get(token);

                HeaderModel headerModel = new HeaderStore().getHeaderById(localHeaderId, true);
                JSONObject json = new JSONObject(message);
                if (json.has("status")) {
                    // A status of 0 means success; any other value resends the next part.
                    int status = (Integer) json.get("status");
                    if (status == 0) { //all fine
                        if (json.has("message_id")) {
                            int messageId = Integer.parseInt(json.getString("message_id"));

                            if (headerModel != null && headerModel.getLocalHeaderId() != -1) {
                                // For example, with 4 parts and a counter of 1, the header has
                                // gone and the body parts still follow. With 2 or fewer parts, or
                                // all parts sent, the reply completes the message.
                                if (headerModel.getSendParts() != headerModel.getNumberOfBodyparts() && headerModel.getNumberOfBodyparts() > 2) { //header packet sent, now send body parts and then update the serverMessageId
                                    new MessageSender().sendNextPart(headerModel.getLocalHeaderId());
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
                                }
                                else {
                                    headerModel.setServerMessageId(messageId); //mark the server message id

                                    // Setting the counter to the part count marks the message
                                    // fully sent in the store.
                                    headerModel.setSendParts(headerModel.getNumberOfBodyparts());
                                    new HeaderStore().updateHeaderById(headerModel, headerModel.getLocalHeaderId());
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
                                }
                            }
                        }
                    }
                    else {
                        if (headerModel != null && headerModel.getLocalHeaderId() != -1) {
                            new MessageSender().sendNextPart(headerModel.getLocalHeaderId());
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
                        }
                    }
                }
                // Removal happens only after a reply was handled without a JSON error, so each
                // token answers once.
                tokenMapper.remove(token);
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
