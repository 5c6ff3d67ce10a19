/*
 * A plain holder for an attachment's metadata and file paths. Header fills name, type, size,
 * padding and path from a push, and the path points at the file holding the received data.
 */
package net.torrevex.partner.ap.model;

/**
 * One attachment of a message (one row of attachment).
 */
public class AttachmentModel {

    /**
     * Local id of the owning message header; it stays 0 until set, and Header does not set it.
     */
    private int localHeaderId;
    private String attachmentName;
    /**
     * For pushed attachments this is the temp file Header creates in the attachment folder.
     */
    private String attachmentPath;
    private String attachmentType;
    /**
     * A long, so sizes beyond the int range fit.
     */
    private long attachmentSize;
    private int attachmentPadding;
    /**
     * Kept apart from attachmentPath; Header never sets it, so it stays null for pushed
     * attachments.
     */
    private String attachmentOriginalFilePath;

    public int getLocalHeaderId() { return localHeaderId; }
    public void setLocalHeaderId(int localHeaderId) { this.localHeaderId = localHeaderId; }
    public String getAttachmentName() { return attachmentName; }
    public void setAttachmentName(String attachmentName) { this.attachmentName = attachmentName; }
    public String getAttachmentPath() { return attachmentPath; }
    public void setAttachmentPath(String attachmentPath) { this.attachmentPath = attachmentPath; }
    public String getAttachmentType() { return attachmentType; }
    public void setAttachmentType(String attachmentType) { this.attachmentType = attachmentType; }
    public long getAttachmentSize() { return attachmentSize; }
    public void setAttachmentSize(long attachmentSize) { this.attachmentSize = attachmentSize; }
    public int getAttachmentPadding() { return attachmentPadding; }
    public void setAttachmentPadding(int attachmentPadding) { this.attachmentPadding = attachmentPadding; }
    public String getAttachmentOriginalFilePath() { return attachmentOriginalFilePath; }
    public void setAttachmentOriginalFilePath(String attachmentOriginalFilePath) { this.attachmentOriginalFilePath = attachmentOriginalFilePath; }
}
