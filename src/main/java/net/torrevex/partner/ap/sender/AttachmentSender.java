/*
 * Sends a message's attachments one at a time, driven by the stored sendParts counter on its
 * header. send reads the counter and picks the attachment at index sendParts minus 2. It then
 * reads that attachment's file as UTF-8 text and publishes it with cmd 2, recording the token
 * against the header id. A status 0 reply for that token raises the counter by one and saves it.
 * HeaderSender.partSent then sends the next part or completes the message.
 */
package net.torrevex.partner.ap.sender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import net.torrevex.partner.ap.database.AttachmentStore;
import net.torrevex.partner.ap.database.HeaderStore;
import net.torrevex.partner.ap.jsonReceiverModel.Header;
import net.torrevex.partner.ap.model.AttachmentModel;
import net.torrevex.partner.ap.model.HeaderModel;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Sends the attachment that a message's sendParts points at (part 2 is the first attachment, cmd 2), one
 * part after the previous one's reply.
 */
public class AttachmentSender implements SendServerRespListener {
    /**
     * Maps each pending token to its local header id. HeaderSender.accepted removes the entry when
     * the reply comes in.
     */
    private final Map<String, Integer> tokenMapper = new ConcurrentHashMap<String, Integer>();

    AttachmentSender() {
        Sender.getInstance().addSenderListener(this);
    }

    public void send(int localHeaderId) {
        try {
            HeaderModel headerModel = new HeaderStore().getHeaderById(localHeaderId, true);
            int part = headerModel.getSendParts();
            AttachmentStore attachmentStore = new AttachmentStore();
            Vector<Integer> attachmentIds = attachmentStore.getAttachmentsByHeaderLocalId(localHeaderId);
            // Example: with sendParts at 3, index 1 picks this header's second attachment id, in
            // the order getAttachmentsByHeaderLocalId returns them. A sendParts below 2 or past
            // the list throws, and the catch only logs it.
            AttachmentModel attachmentModel = attachmentStore.getAttachmentByAttachmentLocalId(attachmentIds.get(part - 2));
            String token = "attach-" + Sender.getInstance().getToken();
            JSONObject data = new JSONObject();
            data.put("cmd", 2);
            data.put("token", token);
            data.put("message_id", "" + headerModel.getServerMessageId());
            // client_params is parsed back into an object, so it must hold JSON object text. An
            // empty string leaves the key out.
            if (headerModel.getClientParams().length() > 0) {
                data.put("client_params", new JSONObject(headerModel.getClientParams()));
            }
            data.put("part", part);
            data.put("attchment_name", attachmentModel.getAttachmentName());
            data.put("attachment_type", attachmentModel.getAttachmentType());
            data.put("attchment_size", attachmentModel.getAttachmentSize());
            data.put("attchment_padding", attachmentModel.getAttachmentPadding());
            // The whole file is read into memory as text. An unreadable path throws, and this part
            // is not published.
            data.put(Header.ATT_DATA, FileUtils.readFileToString(new File(attachmentModel.getAttachmentPath()), StandardCharsets.UTF_8));
            // The token is recorded before queuing, so the reply can never arrive for a token the
            // map does not hold.
            tokenMapper.put(token, localHeaderId);
            Sender.getInstance().sendAmqp(data.toString(), token, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void listenForResponse(String token, String message) {
        try {
            HeaderModel headerModel = HeaderSender.accepted(tokenMapper, token, new JSONObject(message));
            if (headerModel != null) {
                // The counter is raised on the header just reread from the store, so each accepted
                // reply moves it by exactly one; for example, the first attachment's reply takes
                // it from 2 to 3.
                headerModel.setSendParts(headerModel.getSendParts() + 1);
                new HeaderStore().updateHeaderById(headerModel, headerModel.getLocalHeaderId());
                HeaderSender.partSent(headerModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
