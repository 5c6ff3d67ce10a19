/*
 * Holds one recipient row of a message as plain mutable state: two local ids, the recipient's
 * cashewnut id and three integer statuses. Each has a getter and a setter, with no checks.
 */
package net.torrevex.partner.ap.model;

/**
 * One recipient of a message (one row of recipient).
 */
public class RecipientModel {

    private int recepientLocalId;
    private int localHeaderId;
    /**
     * Starts as "" rather than null, so HeaderSender's rec_cashewnut_id entry still gets a key
     * when the id was never set. The int fields start at 0.
     */
    private String recepientCashewnutId = "";
    /**
     * The statuses are raw ints with no range check. Any value a caller writes is kept as given.
     */
    private int receipientReadStatus;
    private int receipientAck;
    private int receipientDeleteStatus;

    public int getRecepientLocalId() { return recepientLocalId; }
    public void setRecepientLocalId(int recepientLocalId) { this.recepientLocalId = recepientLocalId; }
    public int getLocalHeaderId() { return localHeaderId; }
    public void setLocalHeaderId(int localHeaderId) { this.localHeaderId = localHeaderId; }
    public String getRecepientCashewnutId() { return recepientCashewnutId; }
    public void setRecepientCashewnutId(String recepientCashewnutId) { this.recepientCashewnutId = recepientCashewnutId; }
    public int getReceipientReadStatus() { return receipientReadStatus; }
    public void setReceipientReadStatus(int receipientReadStatus) { this.receipientReadStatus = receipientReadStatus; }
    public int getReceipientAck() { return receipientAck; }
    public void setReceipientAck(int receipientAck) { this.receipientAck = receipientAck; }
    public int getReceipientDeleteStatus() { return receipientDeleteStatus; }
    public void setReceipientDeleteStatus(int receipientDeleteStatus) { this.receipientDeleteStatus = receipientDeleteStatus; }
}
