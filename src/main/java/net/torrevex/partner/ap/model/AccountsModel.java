/*
 * A plain holder for one account's id, creation date, status and starting message id, accessed
 * through getters and setters.
 */
package net.torrevex.partner.ap.model;

/**
 * The messenger account of this device (one row of accounts).
 */
public class AccountsModel {

    /**
     * Public and also wrapped by accessors, so a direct write and setCashewnutId have the same
     * effect.
     */
    public String cashewnutId;
    private String creationDate;
    private String status;
    private int startMsgId;

    public String getCashewnutId() { return cashewnutId; }
    public void setCashewnutId(String cashewnutId) { this.cashewnutId = cashewnutId; }
    public String getCreationDate() { return creationDate; }
    public void setCreationDate(String creationDate) { this.creationDate = creationDate; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getStartMsgId() { return startMsgId; }
    public void setStartMsgId(int startMsgId) { this.startMsgId = startMsgId; }
}
