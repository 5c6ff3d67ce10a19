package net.torrevex.partner.ap.database;

import net.torrevex.partner.ap.database.mappers.DBAttachmentMapper;
import net.torrevex.partner.ap.database.mappers.DBHeaderMapper;
import net.torrevex.partner.ap.database.mappers.DBRecipientMapper;
import net.torrevex.partner.ap.model.AttachmentModel;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.MessageModel;

import java.io.File;

/**
 * Store class for whole messages: header, recipients, body and attachments.
 */
public class MessageStore {

    public MessageStore() {
    }

    /** Stores an outgoing message in the sent box; returns the new local header id (also set on the header) or -1. */
    public int saveMessage(MessageModel messageModel) {
        messageModel.setBoxType(MessageModel.MESSAGE_FOLDER_TYPE_SENTBOX);
        int headerId = new HeaderStore().saveHeader(messageModel);
        if (headerId != -1) {
            messageModel.getHeaderModel().setLocalHeaderId(headerId);
            new RecepientStore().saveRecepients(messageModel, headerId);
            new BodyStore().saveBody(messageModel, headerId, true);
            new AttachmentStore().saveAttachments(messageModel, headerId);
        }
        return headerId;
    }

    /**
     * Called once every part of a message is sent. The sent copy is already stored by saveMessage
     * and listed in its conversation, so nothing more is stored.
     */
    public void saveSelfMessage(HeaderModel header, int partsSent) {
    }

    /** Removes the message with its recipients, attachments (and their files) and body. */
    public void removeMessageByHeaderId(HeaderModel header) {
        int headerId = header.getLocalHeaderId();
        AttachmentStore attachmentStore = new AttachmentStore();
        for (Integer id : attachmentStore.getAttachmentsByHeaderLocalId(headerId)) {
            AttachmentModel attachment = attachmentStore.getAttachmentByAttachmentLocalId(id);
            if (attachment != null && attachment.getAttachmentPath() != null) {
                new File(attachment.getAttachmentPath()).delete();
            }
        }
        DBAttachmentMapper.getInstance().deleteByHeaderId(headerId);
        DBRecipientMapper.getInstance().deleteByHeaderId(headerId);
        new BodyStore().deleteBody(headerId);
        DBHeaderMapper.getInstance().delete(headerId);
    }
}
