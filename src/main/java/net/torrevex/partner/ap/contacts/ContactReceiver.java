/*
 * Handles incoming contact-request messages that the shared Receiver delivers under the
 * "contact_header" token. The constructor registers this object as a listener and loads the local
 * account id and profile credentials. listenForResponse parses each JSON message and takes one of
 * two paths: it applies a status change to a request already stored, or it stores a new incoming
 * request through saveMessage. For accepted requests, the linked phone and email suggestion
 * records are marked accepted, and the other party's details are requested when the local contact
 * lacks a name or phone. The last message sync time is kept in SharedPreferences and only moves
 * forward.
 */
package net.torrevex.partner.ap.contacts;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.connection.ReceipientConnection;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.database.mapper.ContactSuggestionsMapper;
import net.torrevex.partner.ap.contacts.database.mapper.EmailIdMapper;
import net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper;
import net.torrevex.partner.ap.contacts.jsonModel.ContactReceiverJson;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.contacts.model.ContactSuggestionsModel;
import net.torrevex.partner.ap.contacts.ui.SuggestionsFragment;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.database.preferences.Preferences;
import net.torrevex.partner.ap.jsonReceiverModel.Header;
import net.torrevex.partner.ap.model.ContactsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.receiver.ReceiveServerRespListener;
import net.torrevex.partner.ap.receiver.Receiver;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;

import org.json.JSONObject;

public class ContactReceiver implements ReceiveServerRespListener
{
	/**
	 * Token compared with the one passed to listenForResponse; messages under any other token are
	 * ignored.
	 */
	public static String RECEIVED_CONTACT_HEADER_TOKEN_AMQP = "contact_header";
	SuggestionsFragment suggestionsFragment = new SuggestionsFragment();
	
	
	/**
	 * Local account id, compared with a header's "to" field to tell which side of a request is the
	 * other party; stays "" if the constructor lookup throws.
	 */
	private String cashewnutId="";
	/**
	 * Credentials passed to AccountHandler when only a name is fetched for a non-accepted request.
	 */
	private String torrevexId="";
	private String password="";
	
	
	/**
	 * Registration happens first, so the listener stays registered even if the account or profile
	 * lookups throw; the fields then keep their "" defaults.
	 */
	public ContactReceiver()
    {
		try
		{
			Receiver.getInstance().addReceiverListener(this);
			cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
			TorrevexDataModel torrevexData = ProfileStore.getInstance().getTorrevexData();
			torrevexId = torrevexData.getTorrevexId();
			password = torrevexData.getPassword();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	@Override
	public void listenForResponse(String token ,String response)
	{
		if(token.equals(RECEIVED_CONTACT_HEADER_TOKEN_AMQP))
		{
			try
			{
				JSONObject responseJSON = new JSONObject(response);
				// A message without a "header" object is a bare status update using the top-level
				// "id" and "status"; it returns early, so no sync time is saved for it.
				if(!responseJSON.has("header"))
				{
					String serverId = responseJSON.getString("id");
					int status = responseJSON.getInt("status");
					//check if this message is where I am sender
					ContactMessageModel contactHeader = ContactMessageMapper.getInstance().getContactHeaderById(serverId,false);
					// A header counts as known only when it is non-null and its local id is not
					// -1; an unknown id in a bare update is dropped.
					if(contactHeader!=null&&contactHeader.getLocalId()!=-1)
					{
						updateContact(contactHeader, status);
					}	
					return;
				}
				// A "header" value that is not a JSON object throws ClassCastException, which is
				// caught below; an empty header object skips both branches but still reaches the
				// sync-time step.
				JSONObject msgBodyNull = (JSONObject) responseJSON.get("header");
				if(msgBodyNull.length() > 0)
				{
					String serverId = msgBodyNull.getString("id");
					int status = msgBodyNull.getInt("status");
					
					//check if this message is where I am sender
					ContactMessageModel contactHeader = ContactMessageMapper.getInstance().getContactHeaderById(serverId,false);
					if(contactHeader!=null&&contactHeader.getLocalId()!=-1)
					{
						// A server id not found locally is a request from someone else, so the
						// whole response is parsed and stored.
						updateContact(contactHeader, status);
					}
					else 
					{
						//saving message from the contact sender....
							saveMessage(response);
					}				
				}
				//Last message sync time!
				saveLastMessageSyncTime(response);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Status 2 stores only the rejection, status 1 stores acceptance and updates suggestions, and
	 * any other status changes nothing. The other party is "to" unless "to" equals the local id,
	 * in which case it is "from". Example: local id "A" and a header from "A" to "B" give "B".
	 */
	private void updateContact(ContactMessageModel contactHeader, int status)
	{
		try
		{
			if(status == 2) 
			{
				//rejected
				contactHeader.setStatus(2);
				ContactMessageMapper.getInstance().update(contactHeader,contactHeader.getServerId(),false);
				
			}
			else if(status == 1)
			{
				//accepted
				contactHeader.setStatus(1);				
				ContactMessageMapper.getInstance().update(contactHeader, contactHeader.getServerId(),false);
				// True when this account sent the request, so the recipient is the new contact.
				if(!cashewnutId.equals(contactHeader.getTo()))
				{
					
					String receiverFrom = contactHeader.getTo();
					getUserDetailsFromSthithi(receiverFrom);
					
					// Each phone suggestion linked to that id gets individual status 1 in the
					// phone table, then acceptance status 1 in the suggestions table keyed by its
					// request id; the same model object is written to both tables.
					Vector<ContactSuggestionsModel> phoneList = net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper.getInstance().getContactFromCashewID(receiverFrom);
					if(phoneList.size() > 0)
					{
						for(int count=0;count<phoneList.size(); count++)
						{
							ContactSuggestionsModel contactsModel = phoneList.get(count);
							contactsModel.setIndividualStatus(1);
							net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper.getInstance().update(contactsModel);
							
							String id = contactsModel.getRequestId();
							
							contactsModel.setAcceptanceStatus(1);
							net.torrevex.partner.ap.contacts.database.mapper.ContactSuggestionsMapper.getInstance().update(contactsModel,id);
							
						}
						
					}
					
					// Email suggestions for the same id get the same two writes as the phone ones.
					Vector<ContactSuggestionsModel> emailList = net.torrevex.partner.ap.contacts.database.mapper.EmailIdMapper.getInstance().getContactFromCashewID(receiverFrom);
					if(emailList.size() > 0)
					{
						for(int count=0;count<emailList.size(); count++)
						{
							ContactSuggestionsModel contactsModel = emailList.get(count);							
							contactsModel.setIndividualStatus(1);
							EmailIdMapper.getInstance().update(contactsModel);
							
							String id = contactsModel.getRequestId();
							
							contactsModel.setAcceptanceStatus(1);
							net.torrevex.partner.ap.contacts.database.mapper.ContactSuggestionsMapper.getInstance().update(contactsModel,id);
							
						}
						
					}										
				}
				else 
				{
					// This account is the recipient, so the sender is the new contact; the steps
					// below repeat the branch above for that id.
					String receiverFrom = contactHeader.getFrom();
					getUserDetailsFromSthithi(receiverFrom);
					
					
					Vector<ContactSuggestionsModel> phoneList = net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper.getInstance().getContactFromCashewID(receiverFrom);
					if(phoneList.size() > 0)
					{
						for(int count=0;count<phoneList.size(); count++)
						{
							ContactSuggestionsModel contactsModel = phoneList.get(count);							
							contactsModel.setIndividualStatus(1);
							net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper.getInstance().update(contactsModel);
							
							String id = contactsModel.getRequestId();							
							contactsModel.setAcceptanceStatus(1);
							ContactSuggestionsMapper.getInstance().update(contactsModel,id);
							
						}
						
					}
					
					Vector<ContactSuggestionsModel> emailList = net.torrevex.partner.ap.contacts.database.mapper.EmailIdMapper.getInstance().getContactFromCashewID(receiverFrom);
					if(emailList.size() > 0)
					{
						for(int count=0;count<emailList.size(); count++)
						{
							ContactSuggestionsModel contactsModel = emailList.get(count);
							
							contactsModel.setIndividualStatus(1);
							net.torrevex.partner.ap.contacts.database.mapper.EmailIdMapper.getInstance().update(contactsModel);
							
							String id = contactsModel.getRequestId();							
							contactsModel.setAcceptanceStatus(1);
							net.torrevex.partner.ap.contacts.database.mapper.ContactSuggestionsMapper.getInstance().update(contactsModel,id);
							
						}
						
					}
				}
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The name ends up as the server name of the last email suggestion for the id, or of the last
	 * phone suggestion if there are no emails, or the caller's value if both lists are empty.
	 * Example: phone names "P1", "P2" and email name "E1" give "E1". Returns the phone list, or
	 * null if its lookup threw.
	 */
	public Vector<ContactSuggestionsModel> saveContactFromSuggestions(String contactHeaderId,ContactMessageModel contactHeader, String name, String cashewnutId)
	{
		Vector<ContactSuggestionsModel> phoneList = null;
		try
		{
			
			phoneList = net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper.getInstance().getContactFromCashewID(cashewnutId);
			if(phoneList != null && phoneList.size() > 0)
			{
				for(int count=0;count<phoneList.size(); count++)
				{
					ContactSuggestionsModel contactsModel = phoneList.get(count);
					name = contactsModel.getServerName();
					
				}
			}
			Vector<ContactSuggestionsModel> emailList = net.torrevex.partner.ap.contacts.database.mapper.EmailIdMapper.getInstance().getContactFromCashewID(cashewnutId);
			if(emailList != null && emailList.size() > 0)
			{
				for(int count=0;count<emailList.size(); count++)
				{
					ContactSuggestionsModel contactsModel = emailList.get(count);
					name = contactsModel.getServerName();
					
				}
			}
			
			// A null name throws here; the exception is caught and the phone list is still
			// returned.
			if(!name.equals(""))
			{
				//save contact details in local database
				DBContactsMapper dbContactsMapper = DBContactsMapper.getInstance();
				ContactsModel contactModel = dbContactsMapper.getContact(contactHeader.getFrom());
				String firstName = contactModel.getFirstName();
				
				// A blank stored first name means no usable local contact, so a row is inserted;
				// otherwise the existing row keyed by the sender is updated.
				if(firstName == null || firstName.trim().length() < 1)
				{
					dbContactsMapper.insert(contactHeader.getFrom(),name, contactHeader.getPhoneNumber(),contactHeader.getEmailId());
				}
				else 
				{
					dbContactsMapper.update(contactHeader.getFrom(),name, contactHeader.getPhoneNumber(),contactHeader.getEmailId());
				}
			}
			else 
			{
				// With no name, when online the recipient's details are requested and the header
				// is deleted; when offline the header is written back unchanged.
				if(CashewnutApplication.isNetworkConnected())
				{
					ReceipientConnection.getInstance().get(contactHeader.getTo());
					ContactMessageMapper.getInstance().delete(contactHeaderId);
				}
				else 
				{
					ContactMessageMapper.getInstance().update(contactHeader, contactHeaderId,false);
				}
				
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return phoneList;
	}
	
	
	/**
	 * Builds a header from the raw response with the local id, inserts it, and does nothing more
	 * if the insert returns -1. Matching email and phone suggestions then take the header's
	 * status. Accepted requests fetch the other party's details. Other requests fetch the name
	 * and, when this account is the recipient, raise a notification and update the count.
	 */
	private void saveMessage(String response)
	{
		ContactReceiverJson contactReceiverJson = new ContactReceiverJson();
		ContactMessageModel contactHeader = contactReceiverJson.getHeaderDataAmqp(response, cashewnutId);
		
		ContactMessageMapper contactMessageMapper = ContactMessageMapper.getInstance();
		// The insert result is narrowed to int before the -1 check.
		int headerId = (int) contactMessageMapper.insert(contactHeader);
		
		if(headerId != -1)
		{
			try
			{
				String emailId = contactHeader.getEmailId();
				Vector<ContactSuggestionsModel> emailList;
				ContactSuggestionsMapper contactSuggestionsMapper;
				if(emailId != null)
				{
					emailList = net.torrevex.partner.ap.contacts.database.mapper.EmailIdMapper.getInstance().getContactFromEmailID(emailId);
					if(emailList.size() > 0)
					{
						for(int count=0;count<emailList.size(); count++)
						{
							ContactSuggestionsModel contactsModel = emailList.get(count);
							String id = contactsModel.getRequestId();
							
							// Each suggestion's contact id is set to its own request id.
							contactsModel.setContactId(id);
							contactsModel.setAcceptanceStatus(contactHeader.getStatus());
							
							contactSuggestionsMapper = ContactSuggestionsMapper.getInstance();
							contactSuggestionsMapper.update(contactsModel,id);
						}
					}
				}
				String phoneNumber = contactHeader.getPhoneNumber();
				if(phoneNumber != null)
				{					
					Vector<ContactSuggestionsModel> phoneList = net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper.getInstance().getContactFromPhoneNumber(phoneNumber);
					if(phoneList.size() > 0)
					{
						for(int count=0;count<phoneList.size(); count++)
						{
							ContactSuggestionsModel contactsModel = phoneList.get(count);
							String id = contactsModel.getRequestId();
							
							contactsModel.setContactId(id);
							contactsModel.setAcceptanceStatus(contactHeader.getStatus());
							
							ContactSuggestionsMapper.getInstance().update(contactsModel,id);
						}
					}
				}
				//get user details from Sthithi
				if(contactHeader.getStatus() == 1)
				{
					if(!cashewnutId.equals(contactHeader.getTo()))
					{
						getUserDetailsFromSthithi(contactHeader.getTo());
					}
					else 
					{
						getUserDetailsFromSthithi(contactHeader.getFrom());
					}
				}
				else 
				{
					try
					{
						// Has its own try block, so a failed name lookup does not block the
						// notification below; it is skipped when there is no internet.
						if(CashewnutApplication.isInternetOn())
							AccountHandler.getInstance().getOnlyNameFromSthithi(torrevexId, password, cashewnutId, contactHeader);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					// Notification and count run only for requests addressed to this account.
					if(cashewnutId.equals(contactHeader.getTo()))
					{
						CashewnutApplication.getInstance().createContactNotification(contactHeader);
						updateCount(contactHeader);
					}
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Passes the header to the activity stored in CashewnutActivity.currentActivity as a
	 * contact-request action; does nothing when that is null.
	 */
	public void updateCount(ContactMessageModel contactMessageModel)
	{
		if(!(CashewnutActivity.currentActivity == null))
		{
			try
			{
				CashewnutActivity.currentActivity.processMessage(contactMessageModel, MessageModel.ACTION_CONTACT_REQUEST);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Skips a null or blank id. It requests the contact through ReceipientConnection when the
	 * local record has no first name, or has a name but no phone; with both present nothing is
	 * sent.
	 */
	private void getUserDetailsFromSthithi(String receiver)
	{
		try
		{
			if(receiver == null||receiver.trim().equals("")) return;
			DBContactsMapper dbContactsMapper = DBContactsMapper.getInstance();
			ContactsModel contactModel = dbContactsMapper.getContact(receiver);
			String name=contactModel.getFirstName();
			String phone = contactModel.getPhone();
			if(name == null || name.trim().length() < 1)
			{
				try
				{
					ReceipientConnection.getInstance().get(receiver.trim());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(phone==null||phone.trim().equals(""))
			{
				try
				{
					ReceipientConnection.getInstance().get(receiver.trim());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    
    /**
     * Parses the incoming and stored values with "yyyy-MM-dd HH:mm:ss" and saves the raw incoming
     * string only if nothing is stored or the new time is strictly later; an equal time keeps the
     * stored value. An unparsable value throws ParseException, which is caught, and nothing is
     * saved.
     */
    private void saveLastMessageSyncTime(String response)
    {
		try
		{
			String lastMessageSyncTime = Header.getLastMessageSyncTime(response);
			if(lastMessageSyncTime==null||lastMessageSyncTime.trim().equals("")) return;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date syncDate = sdf.parse(lastMessageSyncTime);
			String lastMessageSyncTimePreferences = getLastMessageSyncTime();
			if(lastMessageSyncTimePreferences==null||lastMessageSyncTimePreferences.trim().equals("")||syncDate.compareTo(sdf.parse(lastMessageSyncTimePreferences))>0)
			{
				SharedPreferences preferences = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("lastMessageSyncTime",lastMessageSyncTime);
				// commit writes synchronously before returning.
				editor.commit();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Returns "" when no value is stored or reading the preferences throws.
     */
    public static String getLastMessageSyncTime()
    {
    	String lastMessageSyncTime = "";
		try
		{
			SharedPreferences preferences = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
			lastMessageSyncTime = preferences.getString("lastMessageSyncTime", "");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return lastMessageSyncTime;
    }
}
