/*
 * Sends one group operation per call as a cmd 4 request and keeps the GroupModel under its token.
 * When the reply carries a group object, the server's id, name, owner and members are copied into
 * that same model. The model is then written with DBGroupsMapper and updateGroup is posted. A
 * reply without a group object only clears the token.
 */
package net.torrevex.partner.ap.sender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.torrevex.partner.ap.database.mappers.DBGroupsMapper;
import net.torrevex.partner.ap.model.GroupModel;
import net.torrevex.partner.ap.util.NotificationCenter;

import org.json.JSONObject;

/**
 * Sends group operations (cmd 4: 0 create, 1 details, 5 rename) and stores the server's group from the reply
 * in the local row, then posts updateGroup.
 */
public class GroupSender implements SendServerRespListener {
    /**
     * Holds the caller's own GroupModel, so the reply's values are written into the object that
     * was passed to send.
     */
    private final Map<String, GroupModel> tokenMapper = new ConcurrentHashMap<String, GroupModel>();

    GroupSender() {
        Sender.getInstance().addSenderListener(this);
    }

    public void send(GroupModel groupModel) {
        try {
            String token = "group-" + Sender.getInstance().getToken();
            JSONObject data = new JSONObject();
            data.put("cmd", 4);
            data.put("token", token);
            data.put("operation", groupModel.getOperation());
            data.put("group_id", groupModel.getGroupId());
            data.put("server_group_id", groupModel.getServerGroupId());
            data.put("group_name", groupModel.getGroupName());
            data.put("group_created_by", groupModel.getOwner());
            data.put("from", groupModel.getFrom());
            data.put("group_members", groupModel.getMembers());
            // The token is recorded before queuing, so a reply cannot arrive ahead of the entry.
            tokenMapper.put(token, groupModel);
            Sender.getInstance().sendAmqp(data.toString(), token, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void listenForResponse(String token, String message) {
        // Removing first handles each token at most once. Sender hands every reply to all
        // listeners, so another sender's token finds nothing here and is ignored.
        GroupModel groupModel = tokenMapper.remove(token);
        if (groupModel == null) {
            return;
        }
        try {
            JSONObject group = new JSONObject(message).optJSONObject("group");
            if (group != null) {
                // getString throws when server_group_id is missing, which skips the update and the
                // notification. The other fields use opt calls and become "" or null.
                groupModel.setServerGroupId(group.getString("server_group_id"));
                groupModel.setGroupName(group.optString("group_name"));
                groupModel.setOwner(group.optString("group_created_by"));
                groupModel.setMembers(group.optJSONArray("group_members"));
                DBGroupsMapper.getInstance().update(groupModel);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGroup, groupModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
