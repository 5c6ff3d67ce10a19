/*
 * Sends one stored message's header, recipients and body as a cmd 1 request, tracking the reply by
 * its token. A status 0 reply supplies the server message id. That id is saved, with sendParts set
 * to the lesser of 2 and the number of body parts. partSent then asks MessageSender for the next
 * part. Once sendParts equals the part count, it also records the message as sent and posts
 * updateMessage. accepted and partSent are static, so AttachmentSender reuses the same acceptance
 * and completion step for its own replies.
 */
package net.torrevex.partner.ap.sender;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import net.torrevex.partner.ap.ResendMessagesTaskClass;
import net.torrevex.partner.ap.database.BodyStore;
import net.torrevex.partner.ap.database.HeaderStore;
import net.torrevex.partner.ap.database.mappers.DBRecipientMapper;
import net.torrevex.partner.ap.jsonReceiverModel.Header;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.RecipientModel;
import net.torrevex.partner.ap.util.NotificationCenter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a stored message's header and body (cmd 1). The reply's id becomes the server message id; then the
 * attachments follow, or the message is complete.
 */
public class HeaderSender implements SendServerRespListener {
    /**
     * Maps each request still waiting for a reply to its local header id. accepted removes the
     * entry.
     */
    private final Map<String, Integer> tokenMapper = new ConcurrentHashMap<String, Integer>();
    /** Tokens of headers sent from here, kept so the server's echo is known as this client's own. */
    private final Set<String> sentTokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    HeaderSender() {
        Sender.getInstance().addSenderListener(this);
    }

    public void send(int localHeaderId) {
        try {
            HeaderModel headerModel = new HeaderStore().getHeaderById(localHeaderId, true);
            String token = "header-" + Sender.getInstance().getToken();
            JSONObject header = new JSONObject();
            header.put("msg_from", headerModel.getMessageFrom());
            header.put("msg_subject", headerModel.getMessageSubject());
            header.put("msg_type", headerModel.getMessageType());
            header.put("priority", headerModel.getPriority());
            header.put("restricted", headerModel.getRestricted());
            header.put("ack", headerModel.getAck());
            header.put("expiry_minuts", headerModel.getExpiryMinuts());
            header.put("expiry_time", headerModel.getExpiryTime());
            header.put("schedule_time", headerModel.getScheduleTime());
            header.put("creation_time", headerModel.getCreationTime());
            header.put("number_of_bodyParts", headerModel.getNumberOfBodyparts());
            header.put("message_version", headerModel.getMessageVersion());
            header.put("group_id", headerModel.getGroupId());
            header.put("group_name", headerModel.getGroupName());
            // client_params is parsed back into an object, so the stored text must be a JSON
            // object. An empty string leaves the key out.
            if (headerModel.getClientParams().length() > 0) {
                header.put("client_params", new JSONObject(headerModel.getClientParams()));
            }
            header.put("token", token);
            JSONArray recipients = new JSONArray();
            // Each recipient becomes one object with a rec_cashewnut_id. An empty recipient list
            // sends an empty array.
            Vector<RecipientModel> recipientModels = DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(localHeaderId);
            for (RecipientModel recipientModel : recipientModels) {
                recipients.put(new JSONObject().put("rec_cashewnut_id", recipientModel.getRecepientCashewnutId()));
            }
            JSONObject data = new JSONObject();
            data.put("cmd", 1);
            data.put("token", token);
            data.put("header", header);
            data.put("recipients", recipients);
            data.put(Header.BODY_DATA, new BodyStore().getBody(localHeaderId));
            // Nothing shown removes tokens from sentTokens, whereas tokenMapper drops each one on
            // reply. isTokenContains therefore still returns true after the reply has been
            // handled.
            sentTokens.add(token);
            tokenMapper.put(token, localHeaderId);
            Sender.getInstance().sendAmqp(data.toString(), token, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isTokenContains(String token) {
        return sentTokens.contains(token);
    }

    @Override
    public void listenForResponse(String token, String message) {
        try {
            JSONObject json = new JSONObject(message);
            HeaderModel headerModel = accepted(tokenMapper, token, json);
            if (headerModel != null) {
                // msg_id arrives as a string and is parsed to an int. A missing or non-numeric
                // value throws, which is only logged, and the stored header stays as it was.
                headerModel.setServerMessageId(Integer.parseInt(json.getString("msg_id")));
                // header and body are parts 0 and 1; attachments start at 2
                headerModel.setSendParts(Math.min(2, headerModel.getNumberOfBodyparts()));
                // Saving before partSent matters because AttachmentSender.send rereads sendParts
                // from the store. Example: with 4 body parts the counter becomes 2, the first
                // attachment. With 1 part it becomes 1, equal to the count, so partSent completes
                // the message at once.
                new HeaderStore().updateHeaderById(headerModel, headerModel.getLocalHeaderId());
                partSent(headerModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored header of the message that this reply answers, when its status is 0; null for another sender's
     * token, and for any other status, which leaves the message to the resend job.
     */
    static HeaderModel accepted(Map<String, Integer> tokenMapper, String token, JSONObject reply) {
        // Removing the token first means a repeated or late reply for the same token returns null.
        Integer localHeaderId = tokenMapper.remove(token);
        // optInt with a default of -1 treats a missing status as a rejection.
        if (localHeaderId == null || reply.optInt("status", -1) != 0) {
            return null;
        }
        return new HeaderStore().getHeaderById(localHeaderId, true);
    }

    /**
     * Sends the next part, or completes the message once sendParts reaches the number of parts.
     */
    static void partSent(HeaderModel headerModel) throws Exception {
        // sendNextPart runs on every accepted reply, including the last one, and the completion
        // check follows it.
        new MessageSender().sendNextPart(headerModel.getLocalHeaderId());
        // Example: with 4 body parts, the header reply sets 2 and the two attachment replies move
        // it to 3 and then 4. The second of those matches the count and completes the message.
        if (headerModel.getSendParts() == headerModel.getNumberOfBodyparts()) {
            ResendMessagesTaskClass.getInstance().updateSentMessages(headerModel.getLocalHeaderId(), headerModel);
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
        }
    }
}
