/*
 * Reads device contacts through the ContentResolver and returns phone numbers and e-mail ids that
 * are not yet stored locally, each mapped to its device contact id. Both collection methods walk
 * the caller's contacts cursor and query the detail rows for each contact id. They close each
 * inner cursor and close the caller's cursor in finally. Only NumberFormatException is caught;
 * other exceptions propagate after the finally step.
 */
package net.torrevex.partner.ap.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.List;

import net.torrevex.partner.ap.database.mappers.DBContactsMapper;

 public class ContactsDataReceiver
{
     
     /**
      * Matches when either trimmed value contains the other. Example: "5550100" matches stored
      * "15550100". An empty list gives false; an empty number matches any entry, because every
      * string contains "".
      */
     public boolean phoneContains(String phoneNumber, List<String> phoneNumbers)
     {
    	 
    	 for(String phone : phoneNumbers)
    	 {
    		if(phone.trim().contains(phoneNumber) || phoneNumber.trim().contains(phone))
    			return true;
    	 }
    	 
    	 return false;
     }
     
     @SuppressLint("NewApi")
	public  HashMap<String, String> getContactPhoneNumbers(ContentResolver cr, Cursor cur)
     {
    	 HashMap<String, String> contactPhones = new HashMap<String, String>();
    	 
    	 try 
    	 {
    		 // Local numbers used to skip device numbers already known.
    		 List<String> phoneNumbers = DBContactsMapper.getInstance().getPhoneList();
    		 
	    	 // Unlike the email method, cur is not null-checked here, so a null cursor throws.
	    	 if (cur.getCount() > 0)
	    	 {
	    		 while (cur.moveToNext()) 
	    		 {
		    		 String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
		    		 cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		    		 
		    		 if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) >= 0)
		    		 {
		    			 Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
		    					 null, 
		    					 ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
		    					 new String[]{id}, 
		    					 null);
		    			 
		 			   	if(pCur != null)
		 				   	{
		 				   		int len = pCur.getCount();
				    			
		 				   		while (pCur.moveToNext()) 
		 				   		{
			    					// Non-digits are stripped before comparing: "(555) 010"
			    					// becomes "555010".
			    					String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9]+", "").trim();
			    					
			    					// len stays the contact's number count for every row, so each number is checked
			    					for(int i = 0; i < len; i++)
			    					{
			    						// The first contact id seen for a number is kept, and
			    						// numbers overlapping a local one are skipped.
			    						if(!phoneContains(phoneNumber, phoneNumbers) && !contactPhones.containsKey(phoneNumber))
			    						{
				    						contactPhones.put(phoneNumber, id);
			    						}
			    					}		    					
			    				}
			    			  pCur.close();
		 				   	}
		    		 }
	    		 }
	    	 }
    	 }
    	 catch(NumberFormatException nfe)
    	 {
    		 nfe.printStackTrace();
    	 }
    	finally
    	 {
       		 // The caller's cursor is always closed here, so the caller must not reuse it.
       		 if(cur != null)
    		 {
    		 	try
    		 	{
    		 		cur.close();
    		 	}
    		 	catch(Exception e)
    		 	{
    		 		e.printStackTrace();
    		 	}
    		 }
    	 }
    	 
    	 return contactPhones;
     }
     
     /**
      * Collects the e-mail ids of the device contacts that are not stored locally yet, mapped to their contact id.
      */
    
	public  HashMap<String, String> getContactsEmailIds(ContentResolver cr, Cursor cur)
	{
    	 HashMap<String, String> contactEmails = new HashMap<String, String>();
    	 
    	 try {	    	
    		 // Local e-mail ids; the match below is exact and case-sensitive after trimming.
    		 List<String> emailList = DBContactsMapper.getInstance().getEmailList();
    		 
    		 if (cur != null && cur.getCount() > 0)
    		 {
	    		 while (cur.moveToNext()) 
	    		 {
		    		 String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
		    		 cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		    		 
		    		 // A non-numeric HAS_PHONE_NUMBER value throws NumberFormatException, which is
		    		 // caught, so the ids gathered so far are returned.
		    		 if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) >= 0)
		    		 {
		    			 Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
		    					 null, 
		    					 ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
		    					 new String[]{id}, 
		    					 null);
		    			 
		    			 if(pCur != null)
		    			 {
		    				 int len = pCur.getCount();
			    				
				    			while (pCur.moveToNext()) 
				    			{
				    				
				    				String iEmail_First = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)).trim();
				    				
				    				// len stays the contact's address count for every row, so each address is checked
				    				for(int i = 0; i < len; i++)
				    				{
				    					// The first contact id seen for an address is kept, and
				    					// addresses already stored locally are skipped.
				    					if(!contactEmails.containsKey(iEmail_First) && !emailList.contains(iEmail_First))
				    					{
				    						contactEmails.put(iEmail_First, id);
				    					}
				    				}
				    			
				    			}

				    			// Each per-contact cursor is closed before the next contact is
				    			// read.
				    			pCur.close();
		    			 }
		    		 }
	    		 }
    		 }
    	 }
    	 catch(NumberFormatException nfe)
    	 {
    		 nfe.printStackTrace();
    	 }
    	 finally
    	 {
       		 if(cur != null)
    		 {
    		 	try
    		 	{
    		 		cur.close();	
    		 	}
    		 	catch(Exception e)
    		 	{
    		 		e.printStackTrace();
    		 	}
    		     		 	
    		 }
    	 }
    	 	    	 
    	 return contactEmails;
	}
}
