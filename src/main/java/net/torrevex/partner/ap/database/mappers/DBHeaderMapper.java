/*
 * Maps message header rows to HeaderModel through a lazily created singleton. Every read goes
 * through list(), which loads full rows ordered by creation time and then local id, and first()
 * takes the earliest of them; values() builds the columns that both insert and update write.
 * getConversationViewHeaders groups headers into conversations in Java, joining each header's
 * recipients from DBRecipientMapper.
 */
package net.torrevex.partner.ap.database.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.RecipientModel;
import net.torrevex.partner.ap.util.ThreadIdGenerator;

import java.util.ArrayList;
import java.util.List;

import static net.torrevex.partner.ap.database.helper.DatabaseHandler.*;

/**
 * message: the message headers.
 */
public class DBHeaderMapper {

    private static DBHeaderMapper instance;

    private DBHeaderMapper() {
    }

    public static synchronized DBHeaderMapper getInstance() {
        if (instance == null) {
            instance = new DBHeaderMapper();
        }
        return instance;
    }

    public List<Integer> getMessageHeaderIDs() {
        List<Integer> ids = new ArrayList<Integer>();
        // All headers, deleted or not, in no set order.
        Cursor c = getDatabase().rawQuery("SELECT " + KEY_LOCAL_HEADER_ID + " FROM " + TABLE_MESSAGE, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** The header, or null. */
    public HeaderModel getMessageHeaderById(int localId) {
        return first(KEY_LOCAL_HEADER_ID + "=?", String.valueOf(localId));
    }

    /**
     * With several headers sharing a server id, the earliest by creation time is returned; none
     * gives null.
     */
    public HeaderModel getHeaderByServerId(int serverId) {
        return first(KEY_SERVER_MSGID + "=?", String.valueOf(serverId));
    }

    public HeaderModel getHeaderByClientParams(String clientParams) {
        return first(KEY_CLIENT_PARAMS + "=?", clientParams);
    }

    /**
     * The undeleted headers of one conversation, oldest first. A header's thread is its group id, or
     * else the thread id of its sender and recipients.
     */
    public List<HeaderModel> getConversationViewHeaders(String threadId) {
        List<HeaderModel> result = new ArrayList<HeaderModel>();
        // Reads every undeleted header (delete status NULL or not above 0) and filters here, since
        // the thread is not stored; each header without a group costs one recipient query.
        for (HeaderModel h : list("IFNULL(" + KEY_DELETE_STATUS + ",0) <= 0", null)) {
            String thread = h.getGroupId();
            // A blank group id such as "  " counts as none.
            if (thread == null || thread.trim().equals("")) {
                List<String> to = new ArrayList<String>();
                for (RecipientModel r : DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(h.getLocalHeaderId())) {
                    to.add(r.getRecepientCashewnutId());
                }
                // A null sender is passed as "" so a thread id is still computed.
                thread = ThreadIdGenerator.getThreadId(h.getMessageFrom() == null ? "" : h.getMessageFrom(), to);
            }
            if (thread.equals(threadId)) {
                result.add(h);
            }
        }
        return result;
    }

    /** Headers whose expiry time has passed. */
    public List<HeaderModel> getExpiredHeaders(long now) {
        // 0 means no expiry and is left out; e.g. with now 1000, expiry 900 is returned, while
        // 1500 and 0 are not.
        return list(KEY_EXPIRY_TIME + " > 0 AND " + KEY_EXPIRY_TIME + " <= ?", new String[]{String.valueOf(now)});
    }

    /** Headers scheduled for later than now. */
    public List<HeaderModel> getScheduledHeaders(long now) {
        // Strictly later: a schedule time equal to now is not returned.
        return list(KEY_SCHEDULE_TIME + " > ?", new String[]{String.valueOf(now)});
    }

    public long insert(HeaderModel header) {
        // Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
        return getDatabase().insert(TABLE_MESSAGE, null, values(header));
    }

    public int update(HeaderModel header, int localId) {
        ContentValues values = values(header);
        // A null folder keeps the stored one; every other field, null or not, overwrites its
        // column.
        if (header.getMessageFolder() == null) {
            values.remove(KEY_MSG_FOLDER);
        }
        return getDatabase().update(TABLE_MESSAGE, values, KEY_LOCAL_HEADER_ID + "=?", new String[]{String.valueOf(localId)});
    }

    public int delete(int localId) {
        return getDatabase().delete(TABLE_MESSAGE, KEY_LOCAL_HEADER_ID + "=?", new String[]{String.valueOf(localId)});
    }

    public void deleteAll() {
        getDatabase().delete(TABLE_MESSAGE, null, null);
    }

    private HeaderModel first(String where, String arg) {
        List<HeaderModel> l = list(where, new String[]{arg});
        return l.isEmpty() ? null : l.get(0);
    }

    private List<HeaderModel> list(String where, String[] args) {
        List<HeaderModel> result = new ArrayList<HeaderModel>();
        // A null projection selects every column, read by name below. The order makes first()
        // return the oldest match, with the local id breaking ties.
        Cursor c = getDatabase().query(TABLE_MESSAGE, null, where, args, null, null,
                KEY_CREATION_TIME + ", " + KEY_LOCAL_HEADER_ID);
        try {
            while (c.moveToNext()) {
                HeaderModel h = new HeaderModel();
                h.setLocalHeaderId(c.getInt(c.getColumnIndexOrThrow(KEY_LOCAL_HEADER_ID)));
                h.setServerMessageId(c.getInt(c.getColumnIndexOrThrow(KEY_SERVER_MSGID)));
                h.setMessageFrom(c.getString(c.getColumnIndexOrThrow(KEY_FROM)));
                h.setMessageType(c.getInt(c.getColumnIndexOrThrow(KEY_MSG_TYPE)));
                h.setMessageFolder(c.getString(c.getColumnIndexOrThrow(KEY_MSG_FOLDER)));
                h.setPriority(c.getInt(c.getColumnIndexOrThrow(KEY_PRIORITY)));
                h.setRestricted(c.getInt(c.getColumnIndexOrThrow(KEY_RESTRICTED)));
                h.setAck(c.getInt(c.getColumnIndexOrThrow(KEY_MSG_ACK)));
                h.setExpiryMinuts(c.getInt(c.getColumnIndexOrThrow(KEY_EXPIRY_MINUTS)));
                h.setExpiryTime(c.getLong(c.getColumnIndexOrThrow(KEY_EXPIRY_TIME)));
                h.setScheduleStatus(c.getInt(c.getColumnIndexOrThrow(KEY_SCHEDULE_STATUS)));
                h.setScheduleTime(c.getLong(c.getColumnIndexOrThrow(KEY_SCHEDULE_TIME)));
                h.setMessageSubject(c.getString(c.getColumnIndexOrThrow(KEY_SUBJECT)));
                h.setCreationTime(c.getLong(c.getColumnIndexOrThrow(KEY_CREATION_TIME)));
                h.setLastUpdateTime(c.getLong(c.getColumnIndexOrThrow(KEY_LAST_UPDATE_TIME)));
                h.setSendParts(c.getInt(c.getColumnIndexOrThrow(KEY_SEND_STATUS)));
                h.setNumberOfBodyparts(c.getInt(c.getColumnIndexOrThrow(KEY_NUMBER_OF_BODYPARTS)));
                h.setDeleteStatus(c.getInt(c.getColumnIndexOrThrow(KEY_DELETE_STATUS)));
                h.setMessageVersion(c.getString(c.getColumnIndexOrThrow(KEY_VERSION)));
                h.setMessageFromThisDevice(c.getInt(c.getColumnIndexOrThrow(KEY_MSG_FROM_THIS_DEVICE)));
                h.setGroupId(c.getString(c.getColumnIndexOrThrow(KEY_GROUP_ID)));
                h.setGroupName(c.getString(c.getColumnIndexOrThrow(KEY_GROUP_NAME)));
                h.setClientParams(c.getString(c.getColumnIndexOrThrow(KEY_CLIENT_PARAMS)));
                h.setNoOfTries(c.getInt(c.getColumnIndexOrThrow(KEY_NO_OF_TRIES)));
                result.add(h);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * The local header id is not among the values, so insert leaves it to the database and update
     * matches on it separately.
     */
    private ContentValues values(HeaderModel h) {
        ContentValues v = new ContentValues();
        v.put(KEY_SERVER_MSGID, h.getServerMessageId());
        v.put(KEY_FROM, h.getMessageFrom());
        v.put(KEY_MSG_TYPE, h.getMessageType());
        v.put(KEY_MSG_FOLDER, h.getMessageFolder());
        v.put(KEY_PRIORITY, h.getPriority());
        v.put(KEY_RESTRICTED, h.getRestricted());
        v.put(KEY_MSG_ACK, h.getAck());
        v.put(KEY_EXPIRY_MINUTS, h.getExpiryMinuts());
        v.put(KEY_EXPIRY_TIME, h.getExpiryTime());
        v.put(KEY_SCHEDULE_STATUS, h.getScheduleStatus());
        v.put(KEY_SCHEDULE_TIME, h.getScheduleTime());
        v.put(KEY_SUBJECT, h.getMessageSubject());
        v.put(KEY_CREATION_TIME, h.getCreationTime());
        v.put(KEY_LAST_UPDATE_TIME, h.getLastUpdateTime());
        v.put(KEY_SEND_STATUS, h.getSendParts());
        v.put(KEY_NUMBER_OF_BODYPARTS, h.getNumberOfBodyparts());
        v.put(KEY_DELETE_STATUS, h.getDeleteStatus());
        v.put(KEY_VERSION, h.getMessageVersion());
        v.put(KEY_MSG_FROM_THIS_DEVICE, h.getMessageFromThisDevice());
        v.put(KEY_GROUP_ID, h.getGroupId());
        v.put(KEY_GROUP_NAME, h.getGroupName());
        v.put(KEY_CLIENT_PARAMS, h.getClientParams());
        v.put(KEY_NO_OF_TRIES, h.getNoOfTries());
        return v;
    }
}
