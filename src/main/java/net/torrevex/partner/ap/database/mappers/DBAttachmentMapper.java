/*
 * Maps attachment rows to AttachmentModel through a lazily created singleton. Rows are keyed by
 * attachment id and linked to a message by local header id; callers list a message's ids with
 * getAttachmentIdsByHeaderId, load each one with getAttachment and drop them all with
 * deleteByHeaderId.
 */
package net.torrevex.partner.ap.database.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import net.torrevex.partner.ap.model.AttachmentModel;

import java.util.Vector;

import static net.torrevex.partner.ap.database.helper.DatabaseHandler.*;

/**
 * attachment: the attachments of each message.
 */
public class DBAttachmentMapper {

    private static DBAttachmentMapper instance;

    private DBAttachmentMapper() {
    }

    public static synchronized DBAttachmentMapper getInstance() {
        if (instance == null) {
            instance = new DBAttachmentMapper();
        }
        return instance;
    }

    /**
     * The header id comes from the argument, not from the model, so the row is linked to
     * localHeaderId whatever header id the model holds.
     */
    public long insert(AttachmentModel a, int localHeaderId) {
        ContentValues v = new ContentValues();
        v.put(KEY_LOCAL_HEADER_ID, localHeaderId);
        v.put(KEY_ATTACHMENT_NAME, a.getAttachmentName());
        v.put(KEY_ATTACHMENT_PATH, a.getAttachmentPath());
        v.put(KEY_ATTACHMENT_TYPE, a.getAttachmentType());
        v.put(KEY_ATTACHMENT_SIZE, a.getAttachmentSize());
        v.put(KEY_ATTACHMENT_PADDING, a.getAttachmentPadding());
        v.put(KEY_ATTACHMENT_ORIGINAL_PATH, a.getAttachmentOriginalFilePath());
        return getDatabase().insert(TABLE_ATTACHMENT, null, v);
    }

    /**
     * Ids come back in ascending order; an unknown header gives an empty vector, never null.
     */
    public Vector<Integer> getAttachmentIdsByHeaderId(int localHeaderId) {
        Vector<Integer> ids = new Vector<Integer>();
        Cursor c = getDatabase().rawQuery("SELECT " + KEY_ATTACHMENT_ID + " FROM " + TABLE_ATTACHMENT + " WHERE "
                + KEY_LOCAL_HEADER_ID + "=? ORDER BY " + KEY_ATTACHMENT_ID, new String[]{String.valueOf(localHeaderId)});
        try {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** The attachment, or null. */
    public AttachmentModel getAttachment(int attachmentLocalId) {
        // Selects every column and reads them by name below, so the table's column order does not
        // matter; a missing column throws.
        Cursor c = getDatabase().query(TABLE_ATTACHMENT, null, KEY_ATTACHMENT_ID + "=?",
                new String[]{String.valueOf(attachmentLocalId)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            AttachmentModel a = new AttachmentModel();
            // The attachment id itself is not copied into the model.
            a.setLocalHeaderId(c.getInt(c.getColumnIndexOrThrow(KEY_LOCAL_HEADER_ID)));
            a.setAttachmentName(c.getString(c.getColumnIndexOrThrow(KEY_ATTACHMENT_NAME)));
            a.setAttachmentPath(c.getString(c.getColumnIndexOrThrow(KEY_ATTACHMENT_PATH)));
            a.setAttachmentType(c.getString(c.getColumnIndexOrThrow(KEY_ATTACHMENT_TYPE)));
            a.setAttachmentSize(c.getLong(c.getColumnIndexOrThrow(KEY_ATTACHMENT_SIZE)));
            a.setAttachmentPadding(c.getInt(c.getColumnIndexOrThrow(KEY_ATTACHMENT_PADDING)));
            a.setAttachmentOriginalFilePath(c.getString(c.getColumnIndexOrThrow(KEY_ATTACHMENT_ORIGINAL_PATH)));
            return a;
        } finally {
            c.close();
        }
    }

    /**
     * Deletes rows only; files on disk stay, which is why removeMessageByHeaderId deletes each
     * attachment file before calling this. Returns the number of rows removed.
     */
    public int deleteByHeaderId(int localHeaderId) {
        return getDatabase().delete(TABLE_ATTACHMENT, KEY_LOCAL_HEADER_ID + "=?", new String[]{String.valueOf(localHeaderId)});
    }

    public void deleteAll() {
        getDatabase().delete(TABLE_ATTACHMENT, null, null);
    }
}
