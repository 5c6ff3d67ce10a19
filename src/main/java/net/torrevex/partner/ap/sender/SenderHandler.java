package net.torrevex.partner.ap.sender;

import net.torrevex.partner.ap.contacts.ContactSender;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.model.GroupModel;
import net.torrevex.partner.ap.util.TorrevexLog;

/**
 * Entry point for outgoing traffic: holds one sender per kind (contact, header, attachment, group), each
 * listening for its own replies.
 */
public class SenderHandler {
    private static SenderHandler instance;
    private final ContactSender contactSender = new ContactSender();
    private final HeaderSender headerSender = new HeaderSender();
    private final AttachmentSender attachmentSender = new AttachmentSender();
    private final GroupSender groupSender = new GroupSender();

    private SenderHandler() {
    }

    public static synchronized SenderHandler getInstance() {
        if (instance == null) {
            instance = new SenderHandler();
        }
        return instance;
    }

    public HeaderSender getHeaderSender() {
        return headerSender;
    }

    public AttachmentSender getAttachmentSender() {
        return attachmentSender;
    }

    public void sendContact(ContactMessageModel contactMessageModel, int localId) {
        contactSender.sendContact(contactMessageModel, localId);
    }

    /**
     * A new request (status 0) from fromId to toId, found through a phone number or an e-mail.
     */
    public ContactMessageModel constructMessage(String fromId, String toId, String phoneOrEmail, String serverName, boolean isPhone) {
        ContactMessageModel contactMessageModel = new ContactMessageModel();
        contactMessageModel.setFrom(fromId);
        contactMessageModel.setTo(toId);
        if (isPhone) {
            contactMessageModel.setPhoneNumber(phoneOrEmail);
        } else {
            contactMessageModel.setEmailId(phoneOrEmail);
        }
        contactMessageModel.setServerName(serverName);
        contactMessageModel.setStatus(0);
        return contactMessageModel;
    }

    public void sendGroup(GroupModel groupModel) {
        groupSender.send(groupModel);
    }

    /**
     * Replies of the socket path; that path is not used.
     */
    public void result(String line) {
        TorrevexLog.i(line);
    }
}
