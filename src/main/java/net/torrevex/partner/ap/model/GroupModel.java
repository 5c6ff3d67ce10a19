/*
 * A plain holder for a group: local and server ids, name, members as a JSON array, owner and
 * creation time, plus two request-only fields.
 */
package net.torrevex.partner.ap.model;

import org.json.JSONArray;

/**
 * A group conversation (one row of groups). from and operation are not stored: they go with a group
 * request to the server.
 */
public class GroupModel {

    /**
     * The local id is an int and the server id a String; HeaderModel.groupId is also a String.
     */
    private int groupId;
    private String serverGroupId;
    private String groupName;
    /**
     * setMembers keeps the given array itself without copying, so later changes to that array show
     * up here.
     */
    private JSONArray members;
    private String owner;
    private long creationTime;
    private String from;
    private int operation;

    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }
    public String getServerGroupId() { return serverGroupId; }
    public void setServerGroupId(String serverGroupId) { this.serverGroupId = serverGroupId; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public JSONArray getMembers() { return members; }
    public void setMembers(JSONArray members) { this.members = members; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public long getCreationTime() { return creationTime; }
    public void setCreationTime(long creationTime) { this.creationTime = creationTime; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public int getOperation() { return operation; }
    public void setOperation(int operation) { this.operation = operation; }
}
