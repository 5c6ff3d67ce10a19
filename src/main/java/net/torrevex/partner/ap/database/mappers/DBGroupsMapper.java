/*
 * Maps group rows to GroupModel through a lazily created singleton; values() holds the columns
 * both writes share, insert adds the creation time and update the last update time.
 */
package net.torrevex.partner.ap.database.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.model.GroupModel;

import org.json.JSONArray;
import org.json.JSONException;

import static net.torrevex.partner.ap.database.helper.DatabaseHandler.*;

/**
 * groups: group_id is the local key, server_group_id the server's id.
 */
public class DBGroupsMapper {

    private static DBGroupsMapper instance;

    private DBGroupsMapper() {
    }

    public static synchronized DBGroupsMapper getInstance() {
        if (instance == null) {
            instance = new DBGroupsMapper();
        }
        return instance;
    }

    /** The group by server id or local id; with no row, a model with groupId -1 and groupName "". */
    public GroupModel getGroup(String id, boolean isServerId) {
        // Defaults that mark not found: groupId -1 and an empty name.
        GroupModel g = new GroupModel();
        g.setGroupId(-1);
        g.setGroupName("");
        // isServerId picks the column to match; with several matches the highest local id wins.
        Cursor c = getDatabase().rawQuery("SELECT " + KEY_GROUP_ID + ", " + KEY_SERVER_GROUP_ID + ", " + KEY_GROUP_NAME + ", "
                + KEY_GROUP_CREATED_BY + ", " + KEY_GROUP_MEMBERS + ", " + KEY_CREATION_TIME + " FROM " + TABLE_GROUPS + " WHERE "
                + (isServerId ? KEY_SERVER_GROUP_ID : KEY_GROUP_ID) + "=? ORDER BY " + KEY_GROUP_ID + " DESC LIMIT 1", new String[]{id});
        try {
            if (c.moveToFirst()) {
                g.setGroupId(c.getInt(0));
                g.setServerGroupId(c.getString(1));
                // A NULL name keeps the "" default.
                if (!c.isNull(2)) {
                    g.setGroupName(c.getString(2));
                }
                g.setOwner(c.getString(3));
                if (!c.isNull(4)) {
                    // Members are stored as JSON text; if it fails to parse, the catch below
                    // returns the model with the fields set so far, leaving members and creation
                    // time unset.
                    g.setMembers(new JSONArray(c.getString(4)));
                }
                g.setCreationTime(c.getLong(5));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return g;
    }

    public long insert(GroupModel group) {
        ContentValues v = values(group);
        // Creation time is set only here; update leaves it unchanged because values() does not
        // include it.
        v.put(KEY_CREATION_TIME, System.currentTimeMillis());
        return getDatabase().insert(TABLE_GROUPS, null, v);
    }

    /** Writes the server id, name, owner and members of the row group.getGroupId(). */
    public int update(GroupModel group) {
        ContentValues v = values(group);
        v.put(KEY_LAST_UPDATE_TIME, System.currentTimeMillis());
        // The local group id is the key, so a model loaded with groupId -1 matches no row and 0 is
        // returned.
        return getDatabase().update(TABLE_GROUPS, v, KEY_GROUP_ID + "=?", new String[]{String.valueOf(group.getGroupId())});
    }

    public void deleteAll() {
        getDatabase().delete(TABLE_GROUPS, null, null);
    }

    private ContentValues values(GroupModel g) {
        ContentValues v = new ContentValues();
        v.put(KEY_SERVER_GROUP_ID, g.getServerGroupId());
        v.put(KEY_GROUP_NAME, g.getGroupName());
        v.put(KEY_GROUP_CREATED_BY, g.getOwner());
        // Null members are stored as NULL, which getGroup then leaves unset.
        v.put(KEY_GROUP_MEMBERS, g.getMembers() == null ? null : g.getMembers().toString());
        return v;
    }
}
