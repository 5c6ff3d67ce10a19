/*
 * Saves, lists and fetches message attachments through DBAttachmentMapper; saving also moves each
 * attachment's data file into the attachment folder under a name built from the header id and the
 * attachment's index.
 */
package net.torrevex.partner.ap.database;

import net.torrevex.partner.ap.database.mappers.DBAttachmentMapper;
import net.torrevex.partner.ap.model.AttachmentModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.util.Helper;

import java.io.File;
import java.util.Vector;

/**
 * Store class for message attachments. The data file of attachment n of a message becomes
 * &lt;attachment folder&gt;/&lt;local header id&gt;_&lt;n&gt;.txt.
 */
public class AttachmentStore {

    public AttachmentStore() {
    }

    public void saveAttachments(MessageModel messageModel, int headerId) {
        Vector<AttachmentModel> attachments = messageModel.getAttachments();
        // Index n is the attachment's position in the message, e.g. header id 12 and the second
        // attachment give 12_1.txt.
        for (int n = 0; n < attachments.size(); n++) {
            AttachmentModel attachment = attachments.get(n);
            if (attachment.getAttachmentPath() != null) {
                File data = new File(attachment.getAttachmentPath());
                // The folder path and the file name are joined directly; no separator is added
                // here.
                File target = new File(Helper.getCashewnutFolderPath("attachment") + headerId + "_" + n + ".txt");
                // If the source file is missing or the rename fails, the old path is kept; the row
                // is inserted either way.
                if (data.exists() && data.renameTo(target)) {
                    attachment.setAttachmentPath(target.getPath());
                }
            }
            attachment.setLocalHeaderId(headerId);
            DBAttachmentMapper.getInstance().insert(attachment, headerId);
        }
    }

    public Vector<Integer> getAttachmentsByHeaderLocalId(int headerId) {
        return DBAttachmentMapper.getInstance().getAttachmentIdsByHeaderId(headerId);
    }

    /** The attachment, or null. */
    public AttachmentModel getAttachmentByAttachmentLocalId(int attachmentId) {
        return DBAttachmentMapper.getInstance().getAttachment(attachmentId);
    }
}
