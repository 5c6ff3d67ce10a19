/*
 * Stores contact requests in the contact_message table of the shared database and reads them back
 * by local id or server id. insert and update write the columns from values() and then post the
 * request to NotificationCenter, even when the write matched nothing. getContactHeaderById closes
 * its own cursor, while the request list is handed to the caller still open.
 */
package net.torrevex.partner.ap.contacts.database.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.util.NotificationCenter;

import static net.torrevex.partner.ap.database.helper.DatabaseHandler.getDatabase;

/**
 * contact_message: the contact requests, sent and received. Every insert and update posts
 * NotificationCenter.updateRequests with the request.
 */
public class ContactMessageMapper {

    private static ContactMessageMapper instance;

    private ContactMessageMapper() {
    }

    public static synchronized ContactMessageMapper getInstance() {
        if (instance == null) {
            instance = new ContactMessageMapper();
        }
        return instance;
    }

    public long insert(ContactMessageModel model) {
        ContentValues v = values(model);
        // A creation time of 0 or less is replaced by the current time in milliseconds.
        v.put("creation_time", model.getCreationTime() > 0 ? model.getCreationTime() : System.currentTimeMillis());
        long id = getDatabase().insert("contact_message", null, v);
        // -1 means the insert failed; the model then keeps the local id it had, which is -1 for a
        // new model.
        if (id != -1) {
            model.setLocalId((int) id);
        }
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateRequests, model);
        return id;
    }

    public int update(ContactMessageModel model, String id, boolean isLocalId) {
        // Every column from values() is written, so a null field in the model clears that column.
        // Returns the number of rows changed.
        int n = getDatabase().update("contact_message", values(model), (isLocalId ? "local_id" : "server_id") + "=?", new String[]{id});
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateRequests, model);
        return n;
    }

    /** The request by local id or server id, or null. */
    public ContactMessageModel getContactHeaderById(String id, boolean isLocalId) {
        // Several rows can share a server id; ORDER BY local_id DESC LIMIT 1 picks the one
        // inserted last.
        Cursor c = getDatabase().rawQuery("SELECT local_id, server_id, msg_from, msg_to, status, email_id, phone_number, server_name,"
                + " creation_time FROM contact_message WHERE " + (isLocalId ? "local_id" : "server_id") + "=? ORDER BY local_id DESC LIMIT 1",
                new String[]{id});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ContactMessageModel m = new ContactMessageModel();
            m.setLocalId(c.getInt(0));
            m.setServerId(c.getString(1));
            m.setFrom(c.getString(2));
            m.setTo(c.getString(3));
            m.setStatus(c.getInt(4));
            m.setEmailId(c.getString(5));
            m.setPhoneNumber(c.getString(6));
            m.setServerName(c.getString(7));
            m.setCreationTime(c.getLong(8));
            return m;
        } finally {
            c.close();
        }
    }

    /**
     * Removes every row with that server id, and posts no notification.
     */
    public void delete(String serverId) {
        getDatabase().delete("contact_message", "server_id=?", new String[]{serverId});
    }

    /** The requests sent to this account with the given status, newest first; the caller closes it. */
    public Cursor getRequestMessageList(int status) {
        return getDatabase().rawQuery("SELECT * FROM contact_message WHERE status=? AND msg_to=? ORDER BY local_id DESC",
                new String[]{String.valueOf(status), DBAccountsMapper.getInstance().getAccount().getCashewnutId()});
    }

    public void deleteAll() {
        getDatabase().delete("contact_message", null, null);
    }

    /**
     * local_id and creation_time are not included, so an update changes neither.
     */
    private ContentValues values(ContactMessageModel m) {
        ContentValues v = new ContentValues();
        v.put("server_id", m.getServerId());
        v.put("msg_from", m.getFrom());
        v.put("msg_to", m.getTo());
        v.put("status", m.getStatus());
        v.put("email_id", m.getEmailId());
        v.put("phone_number", m.getPhoneNumber());
        v.put("server_name", m.getServerName());
        return v;
    }
}
