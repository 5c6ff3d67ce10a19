/*
 * Holds one contact request as it passes between contact_message, ContactMessageMapper and the
 * JSON reader and writer.
 */
package net.torrevex.partner.ap.contacts.model;

/**
 * A contact request (one row of contact_message). status: 0 pending, 1 accepted, 2 rejected.
 */
public class ContactMessageModel {

    /**
     * Stays -1 until ContactMessageMapper.insert stores the row and sets the new id.
     */
    private int localId = -1;
    /**
     * Assigned by the server; ContactSenderJson sends null as "", the new-request case.
     */
    private String serverId;
    private String from;
    /**
     * getRequestMessageList compares this with the account's cashewnut id to list the requests the
     * account received.
     */
    private String to;
    private int status;
    private String emailId;
    private String phoneNumber;
    private String serverName;
    /**
     * Milliseconds since the epoch; a value of 0 or less makes insert stamp the current time.
     */
    private long creationTime;

    public int getLocalId() { return localId; }
    public void setLocalId(int localId) { this.localId = localId; }
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getEmailId() { return emailId; }
    public void setEmailId(String emailId) { this.emailId = emailId; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public long getCreationTime() { return creationTime; }
    public void setCreationTime(long creationTime) { this.creationTime = creationTime; }
}
