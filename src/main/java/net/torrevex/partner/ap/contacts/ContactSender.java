/*
 * Sends outgoing contact requests and matches the server's acknowledgement back to the local
 * header. sendContact builds a token "contact-" plus a Sender token, records token → local header
 * id, and sends the JSON payload over AMQP; nothing is sent without a network connection.
 * listenForResponse handles only mapped contact tokens: a reply carrying "msg_id" marks the
 * matching email and phone suggestions as pending and stores that id as the header's server id.
 * The token mapping is dropped once the response is handled.
 */
package net.torrevex.partner.ap.contacts;

import java.util.HashMap;
import java.util.Vector;

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.database.mapper.ContactSuggestionsMapper;
import net.torrevex.partner.ap.contacts.database.mapper.EmailIdMapper;
import net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper;
import net.torrevex.partner.ap.contacts.jsonModel.ContactSenderJson;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.contacts.model.ContactSuggestionsModel;
import net.torrevex.partner.ap.sender.SendServerRespListener;
import net.torrevex.partner.ap.sender.Sender;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactSender implements SendServerRespListener
{

	/**
	 * Token → local header id; filled before the send, so a reply can always be traced back to its
	 * header.
	 */
	private HashMap<String,Integer> tokenMapper = new HashMap<String,Integer>();
	private HashMap<String,Vector<FlagsStatusModel>> tokenMapper1 = new HashMap<String,Vector<FlagsStatusModel>>();

	/**
	 * A failed listener registration is swallowed silently, leaving responses unhandled.
	 */
	public ContactSender()
	{
		try
		{
			Sender.getInstance().addSenderListener(this);
		}
		catch(Exception e)
		{
		}
		
	}

	public void  sendContact(ContactMessageModel contactData, int headerId)
	{
		if(CashewnutApplication.isNetworkConnected())
		{
			try
			{
				// The "contact" prefix is what listenForResponse checks.
				String token = "contact"+"-"+Sender.getInstance().getToken();
				ContactSenderJson contactSenderJson = new ContactSenderJson();
				String data = contactSenderJson.getContactDataAmqp(contactData,token);
				System.out.println("data="+data);
				
				//the token maps the server response back to the local header id
				tokenMapper.put(token, headerId);
				
				Sender.getInstance().sendAmqp(data, token,0,null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void listenForResponse(String token, String response)
	{
		if(!tokenMapper.containsKey(token)|| !token.startsWith("contact")) return;
		// A "-1" response returns before the removal below, so its token stays mapped and a later
		// response with that token is still processed.
		if (response != null && response.equals("-1")) return;
		
    		try
    		{
    			JSONObject responseObject=new JSONObject(response);
    			if(responseObject.has("msg_id"))
    			{
	                // The stored Integer is turned into the string key that the mapper lookup and
	                // update expect.
	                String headerId = String.valueOf(tokenMapper.get(token));
	                
	                ContactMessageMapper contactMessageMapper = ContactMessageMapper.getInstance();
	                
	                ContactMessageModel contactHeader = contactMessageMapper.getContactHeaderById(headerId,true);

	                //update the email from suggestions also if any matching object found
	                if(contactHeader.getEmailId() != null)
					{
						Vector<ContactSuggestionsModel> emailList = net.torrevex.partner.ap.contacts.database.mapper.EmailIdMapper.getInstance().getContactFromEmailID(contactHeader.getEmailId());
						if(emailList.size() > 0)
						{
							for(int count=0;count<emailList.size(); count++)
							{
								ContactSuggestionsModel contactsModel = emailList.get(count);
								String id = contactsModel.getRequestId();
								
								contactsModel.setContactId(id);
								// Acceptance status 0 marks the suggestion as sent and awaiting an
								// answer.
								contactsModel.setAcceptanceStatus(0);
								
								ContactSuggestionsMapper.getInstance().update(contactsModel,id);
								
							}
						}
					}
					if(contactHeader.getPhoneNumber() != null)
					{
						Vector<ContactSuggestionsModel> phoneList = net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper.getInstance().getContactFromPhoneNumber(contactHeader.getPhoneNumber());
						if(phoneList.size() > 0)
						{
							for(int count=0;count<phoneList.size(); count++)
							{
								ContactSuggestionsModel contactsModel = phoneList.get(count);
								String id = contactsModel.getRequestId();
								
								contactsModel.setContactId(id);
								contactsModel.setAcceptanceStatus(0);
								
								ContactSuggestionsMapper.getInstance().update(contactsModel,id);
							}
						}
					}
	                
	                // The server id is stored only after the suggestions are updated; a reply
	                // without "msg_id" changes nothing.
	                contactHeader.setServerId(responseObject.getString("msg_id"));
	                contactMessageMapper.update(contactHeader, headerId,true);
    			}
    		}
    		catch(JSONException je)
    		{
    			je.printStackTrace();
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	
    	// Reached after success, a reply without "msg_id", or a caught exception.
    	tokenMapper.remove(token);
	}
	
}
