/*
 * Holds a name, an int acceptance status and a contact id string. The constructor sets only the
 * name, so the status starts at 0 and the contact id at null until the setters run.
 */
package net.torrevex.partner.ap.contacts;

public class ContactsRecord
{
	private String cashewName="";
	private int acceptanceStatus;
	private String contactId;
	
	

	public ContactsRecord(String name)
	{
		this.cashewName = name;
	}
	
	public String getCashewName()
	{
		return cashewName;
	}
	public void setCashewName(String cashewName)
	{
		this.cashewName = cashewName;
	}
	
	public int getAcceptanceStatus()
	{
		return acceptanceStatus;
	}
	
	public void setAcceptanceStatus(int status)
	{
		this.acceptanceStatus = status;
	}
	
	public String getContactId()
	{
		return contactId;
	}
	
	public void setContactId(String id)
	{
		this.contactId = id;
	}
	
	
}
