/*
 * A plain holder for a contact's id, name, phone, email and picture, plus list-row state: the row
 * type and a checked flag.
 */
package net.torrevex.partner.ap.model;

import android.graphics.Bitmap;

/**
 * A messenger contact (one row of contacts), also used for the fixed rows of the contacts list
 * (listItemType 0 = contact).
 */
public class ContactsModel {

    /**
     * Starts as "" rather than null, so comparisons on the id work before it is set.
     */
    private String cashewnutId = "";
    private String firstName;
    private String phone;
    private String emailId;
    /**
     * A decoded image kept in memory with the model.
     */
    private Bitmap contactPicture;
    /**
     * Defaults to 0, so a new model is a contact row unless set otherwise.
     */
    public int listItemType;
    /**
     * Selection state for the list; it has no accessors and is read and written directly.
     */
    public boolean ischeckedflag;

    public String getCashewnutId() { return cashewnutId; }
    public void setCashewnutId(String cashewnutId) { this.cashewnutId = cashewnutId; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmailId() { return emailId; }
    public void setEmailId(String emailId) { this.emailId = emailId; }
    public Bitmap getContactPicture() { return contactPicture; }
    public void setContactPicture(Bitmap contactPicture) { this.contactPicture = contactPicture; }
    public int getListItemType() { return listItemType; }
    public void setListItemType(int listItemType) { this.listItemType = listItemType; }
}
