/*
 * Inserts one recipient row per recipient of a message, each linked to the given local header id.
 */
package net.torrevex.partner.ap.database;

import net.torrevex.partner.ap.database.mappers.DBRecipientMapper;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.model.RecipientModel;

/**
 * Store class for message recipients
 */
public class RecepientStore {

    public RecepientStore() {
    }

    public void saveRecepients(MessageModel messageModel, int headerId) {
        // No duplicate check; a recipient listed twice gets two rows.
        for (RecipientModel recipient : messageModel.getReceipient()) {
            DBRecipientMapper.getInstance().insert(recipient, headerId);
        }
    }
}
