package net.torrevex.partner.ap.database;

import net.torrevex.partner.ap.database.mappers.DBHeaderMapper;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.MessageModel;

/**
 * Store class for message headers
 */
public class HeaderStore {

    public HeaderStore() {
    }

    /** The header by local id (isLocalId) or server id, or null. */
    public HeaderModel getHeaderById(int id, boolean isLocalId) {
        return isLocalId ? DBHeaderMapper.getInstance().getMessageHeaderById(id) : DBHeaderMapper.getInstance().getHeaderByServerId(id);
    }

    public HeaderModel getHeaderByClientParams(String clientParams) {
        return DBHeaderMapper.getInstance().getHeaderByClientParams(clientParams);
    }

    /** Stores the header in the message's folder; returns its local id or -1. */
    public int saveHeader(MessageModel messageModel) {
        HeaderModel header = messageModel.getHeaderModel();
        header.setMessageFolder(messageModel.getBoxType());
        return (int) DBHeaderMapper.getInstance().insert(header);
    }

    public int updateHeaderById(HeaderModel header, int localId) {
        return DBHeaderMapper.getInstance().update(header, localId);
    }
}
