/*
 * Holds one message as plain mutable state: a header, its recipients, a type, a box type, a body
 * and its attachments. Each field has one getter and one setter, and nothing links the fields to
 * each other. The recipient and attachment vectors start empty rather than null. Their getters
 * return the live vectors, so callers can add to them in place, while the setters replace the
 * whole vector.
 */
package net.torrevex.partner.ap.model;

import java.util.Vector;

/**
 * One message: its header, recipients, body and attachments.
 */
public class MessageModel {

    public static final int INITIAL_SEND_STATUS = 0;
    public static final int MESSAGE_TYPE_CASHEWNUT = 1;
    public static final int MESSAGE_TYPE_WELCOME = 2;
    /**
     * Box types are strings compared by value. boxType has no initializer, so it stays null until
     * setBoxType is called.
     */
    public static final String MESSAGE_FOLDER_TYPE_INBOX = "inbox";
    public static final String MESSAGE_FOLDER_TYPE_SENTBOX = "sentbox";
    /**
     * RECIPIENT_STATUS_READ and RECIPIENT_STATUS_ACK both equal 1, so a compared int alone cannot
     * tell which of the two was meant.
     */
    public static final int RECIPIENT_STATUS_READ = 1;
    public static final int RECIPIENT_STATUS_ACK = 1;
    public static final int ACTION_CONTACT_REQUEST = 1;

    private HeaderModel headerModel;
    /**
     * Vector locks each single call, but a loop over it while another thread adds still needs a
     * lock held around the whole loop.
     */
    private Vector<RecipientModel> receipient = new Vector<RecipientModel>();
    private int messageType;
    private String boxType;
    private BodyModel bodyModel;
    private Vector<AttachmentModel> attachments = new Vector<AttachmentModel>();

    public HeaderModel getHeaderModel() { return headerModel; }
    public void setHeaderModel(HeaderModel headerModel) { this.headerModel = headerModel; }
    public Vector<RecipientModel> getReceipient() { return receipient; }
    public void setReceipient(Vector<RecipientModel> receipient) { this.receipient = receipient; }
    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
    public String getBoxType() { return boxType; }
    public void setBoxType(String boxType) { this.boxType = boxType; }
    public BodyModel getBodyModel() { return bodyModel; }
    public void setBodyModel(BodyModel bodyModel) { this.bodyModel = bodyModel; }
    public Vector<AttachmentModel> getAttachments() { return attachments; }
    public void setAttachments(Vector<AttachmentModel> attachments) { this.attachments = attachments; }
}
