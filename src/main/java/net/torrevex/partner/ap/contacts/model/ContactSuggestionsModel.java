/*
 * Carries one contact_suggestion row between SuggestionRows and the mappers built on it.
 */
package net.torrevex.partner.ap.contacts.model;

/**
 * One phone-book match (a phone number or an e-mail of one device contact) of contact_suggestion.
 * requestId and contactId both hold the device contact id.
 */
public class ContactSuggestionsModel {

    /**
     * Together with the phone number or e-mail, this is the row key used when individual_status is
     * updated.
     */
    private String requestId;
    private String contactId;
    /**
     * Both the phone mapper and the e-mail mapper match on this in getContactFromCashewID.
     */
    private String cashewId;
    private String serverName;
    /**
     * The phone mapper's reads by id return only rows where this is not null, and the e-mail
     * mapper's only rows where emailId is not null.
     */
    private String phoneNumber;
    private String emailId;
    /**
     * Stays -1 until set; ContactSuggestionsMapper.update writes it to every row of one device
     * contact.
     */
    private int acceptanceStatus = -1;
    /**
     * Stays 0 until set; the mappers' update writes it per row, one phone number or e-mail at a
     * time.
     */
    private int individualStatus;

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getContactId() { return contactId; }
    public void setContactId(String contactId) { this.contactId = contactId; }
    public String getCashewId() { return cashewId; }
    public void setCashewId(String cashewId) { this.cashewId = cashewId; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getEmailId() { return emailId; }
    public void setEmailId(String emailId) { this.emailId = emailId; }
    public int getAcceptanceStatus() { return acceptanceStatus; }
    public void setAcceptanceStatus(int acceptanceStatus) { this.acceptanceStatus = acceptanceStatus; }
    public int getIndividualStatus() { return individualStatus; }
    public void setIndividualStatus(int individualStatus) { this.individualStatus = individualStatus; }
}
