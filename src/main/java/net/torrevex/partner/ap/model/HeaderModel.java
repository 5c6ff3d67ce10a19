/*
 * A plain holder for every header field of a message: ids, sender, type, folder, flags, expiry and
 * schedule, times, body-part counts, group, client parameters and send tries. Header fills most
 * fields from a push and sets sendParts equal to numberOfBodyparts. The parser leaves
 * localHeaderId, messageFolder, scheduleStatus, messageFromThisDevice and noOfTries at their
 * defaults.
 */
package net.torrevex.partner.ap.model;

/**
 * A message header (one row of message). token is not stored: the parser sets it on incoming headers.
 */
public class HeaderModel {

    /**
     * Stays 0 until assigned, since Header does not set it.
     */
    private int localHeaderId;
    /**
     * Header parses this from the push's string "id", so a non-numeric id leaves it 0.
     */
    private int serverMessageId;
    /**
     * Header presets this to "" before parsing, so on parsed headers it is non-null.
     */
    private String messageFrom;
    private int messageType;
    private String messageFolder;
    private int priority;
    private int restricted;
    private int ack;
    private int expiryMinuts;
    /**
     * Set from the push independently of expiryMinuts; this class keeps no relation between the
     * two.
     */
    private long expiryTime;
    private int scheduleStatus;
    /**
     * Header uses -1 when the push has no schedule_time.
     */
    private long scheduleTime;
    private String messageSubject;
    private long creationTime;
    private long lastUpdateTime;
    /**
     * For pushed messages Header copies numberOfBodyparts here, so a 3-part message arrives with 3
     * and 3.
     */
    private int sendParts;
    private int numberOfBodyparts;
    private int deleteStatus;
    private String messageVersion;
    private int messageFromThisDevice;
    /**
     * A String, matching GroupModel.serverGroupId rather than its int groupId.
     */
    private String groupId;
    private String groupName;
    /**
     * May hold null when set directly; getClientParams hides that by returning "".
     */
    private String clientParams;
    private int noOfTries;
    private String token;

    public int getLocalHeaderId() { return localHeaderId; }
    public void setLocalHeaderId(int localHeaderId) { this.localHeaderId = localHeaderId; }
    public int getServerMessageId() { return serverMessageId; }
    public void setServerMessageId(int serverMessageId) { this.serverMessageId = serverMessageId; }
    public String getMessageFrom() { return messageFrom; }
    public void setMessageFrom(String messageFrom) { this.messageFrom = messageFrom; }
    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
    public String getMessageFolder() { return messageFolder; }
    public void setMessageFolder(String messageFolder) { this.messageFolder = messageFolder; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public int getRestricted() { return restricted; }
    public void setRestricted(int restricted) { this.restricted = restricted; }
    public int getAck() { return ack; }
    public void setAck(int ack) { this.ack = ack; }
    public int getExpiryMinuts() { return expiryMinuts; }
    public void setExpiryMinuts(int expiryMinuts) { this.expiryMinuts = expiryMinuts; }
    public long getExpiryTime() { return expiryTime; }
    public void setExpiryTime(long expiryTime) { this.expiryTime = expiryTime; }
    public int getScheduleStatus() { return scheduleStatus; }
    public void setScheduleStatus(int scheduleStatus) { this.scheduleStatus = scheduleStatus; }
    public long getScheduleTime() { return scheduleTime; }
    public void setScheduleTime(long scheduleTime) { this.scheduleTime = scheduleTime; }
    public String getMessageSubject() { return messageSubject; }
    public void setMessageSubject(String messageSubject) { this.messageSubject = messageSubject; }
    public long getCreationTime() { return creationTime; }
    public void setCreationTime(long creationTime) { this.creationTime = creationTime; }
    public long getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(long lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
    public int getSendParts() { return sendParts; }
    public void setSendParts(int sendParts) { this.sendParts = sendParts; }
    public int getNumberOfBodyparts() { return numberOfBodyparts; }
    public void setNumberOfBodyparts(int numberOfBodyparts) { this.numberOfBodyparts = numberOfBodyparts; }
    public int getDeleteStatus() { return deleteStatus; }
    public void setDeleteStatus(int deleteStatus) { this.deleteStatus = deleteStatus; }
    public String getMessageVersion() { return messageVersion; }
    public void setMessageVersion(String messageVersion) { this.messageVersion = messageVersion; }
    public int getMessageFromThisDevice() { return messageFromThisDevice; }
    public void setMessageFromThisDevice(int messageFromThisDevice) { this.messageFromThisDevice = messageFromThisDevice; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    /** Never null: "" when unset. */
    public String getClientParams() { return clientParams == null ? "" : clientParams; }
    /**
     * Accepts null; the getter turns it into "".
     */
    public void setClientParams(String clientParams) { this.clientParams = clientParams; }
    public int getNoOfTries() { return noOfTries; }
    public void setNoOfTries(int noOfTries) { this.noOfTries = noOfTries; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
}
