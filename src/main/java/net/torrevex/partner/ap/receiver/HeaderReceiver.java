/*
 * Handles header messages that arrive on the header routing key. Each JSON header takes one of
 * three paths: a header already stored locally has its recipient flags synced, a message this
 * client sent earlier gets its server id by matching client params, and anything else is stored as
 * a new message with its recipients, attachments and body. The constructor registers the instance
 * with the Receiver and reads the account id that the expiry, notification and sync checks compare
 * against. After a header is handled, the latest server sync time is kept in shared preferences.
 */
package net.torrevex.partner.ap.receiver;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.ResendMessagesTaskClass;
import net.torrevex.partner.ap.activities.list.ControlMessageOptions;
import net.torrevex.partner.ap.connection.ReceipientConnection;
import net.torrevex.partner.ap.database.AttachmentStore;
import net.torrevex.partner.ap.database.BodyStore;
import net.torrevex.partner.ap.database.HeaderStore;
import net.torrevex.partner.ap.database.MessageStore;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.RecepientStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.database.mappers.DBGroupsMapper;
import net.torrevex.partner.ap.database.mappers.DBRecipientMapper;
import net.torrevex.partner.ap.database.preferences.Preferences;
import net.torrevex.partner.ap.jsonReceiverModel.Header;
import net.torrevex.partner.ap.model.BodyModel;
import net.torrevex.partner.ap.model.ContactsModel;
import net.torrevex.partner.ap.model.GroupModel;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.model.RecipientModel;
import net.torrevex.partner.ap.sender.SenderHandler;
import net.torrevex.partner.ap.util.NotificationCenter;

import org.json.JSONObject;

public class HeaderReceiver implements ReceiveServerRespListener{
	/**
	 * Routing key that listenForResponse acts on; messages with any other key are ignored.
	 */
	public static String RECEIVED_HEADER_TOKEN_AMQP = "cashew_header";
	public static String RECIVED_WELCOME_MESSAGE = "cashew_welcome_message";
	private HashMap<String, String> tokenMapper = new HashMap<String, String>();
	/**
	 * Id of the local account, read in the constructor. If that read fails it stays empty, so no
	 * recipient or sender comparison matches this account.
	 */
	private String cashewnutId = "";
	ProfileStore torrevexDataMapper = ProfileStore.getInstance();
	TorrevexDataModel torrevexDataModel = torrevexDataMapper.getTorrevexData();
	String torrevexId = torrevexDataModel.getTorrevexId();
	String password = torrevexDataModel.getPassword();
	/**
	 * Used to look up contacts when deciding whether recipient or sender details must be
	 * requested.
	 */
	DBContactsMapper profileMapper = DBContactsMapper.getInstance();
	public HeaderReceiver() {
		try {
			// Registration happens before the account read, so a failure in the account read still
			// leaves this listener registered.
			Receiver.getInstance().addReceiverListener(this);
			cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void listenForResponse(String routinKey, String response) {
		if (routinKey.equals(RECEIVED_HEADER_TOKEN_AMQP)) {
			try {
				JSONObject jObj = new JSONObject(response);
				JSONObject jHeaderObj;
				// A missing or empty header returns before the sync time is saved.
				if (!jObj.has("header")) {
					return;
				} else {
					jHeaderObj = (JSONObject) jObj.get("header");
					if (jHeaderObj.length() <= 0) {
						return;
					}
				}
				// The server sends the id as a string; a non-numeric value throws and is caught
				// below, which also skips saving the sync time.
				int serverHeaderId = Integer.parseInt(jHeaderObj.getString("id"));
				HeaderStore headerStore = new HeaderStore();
				HeaderModel headerModel = headerStore.getHeaderById(serverHeaderId,
						false);
				// A local id of -1 is treated as not stored locally.
				if (headerModel != null && headerModel.getLocalHeaderId() != -1) {
					// Header is already stored locally: update its flags
					updateMessage(headerModel, response);
				} else {
					// It is new message from other account or same account or earlier sent message
					// or self sent message on some other client
					if(jHeaderObj.has("client_params") && jHeaderObj.get("client_params") != null &&
							!jHeaderObj.get("client_params").toString().trim().equals("") && 
							!jHeaderObj.get("client_params").toString().trim().equals("null")){
						// Once the string checks pass, client_params must be a JSON object, or the
						// cast throws into the outer catch. Its trimmed text is matched against
						// stored headers to find a message this client sent before the server
						// assigned it an id.
						JSONObject jclientParams = (JSONObject)jHeaderObj.get("client_params");
						HeaderStore hStore = new HeaderStore();
						HeaderModel hModel = hStore.getHeaderByClientParams(jclientParams.toString().trim());
						if(hModel!=null && hModel.getLocalHeaderId() != -1){
							hModel.setServerMessageId(serverHeaderId);
							// Setting the sent-part count equal to the body-part count records
							// every part as sent, and the resend task is updated with the same
							// model.
							hModel.setSendParts(hModel.getNumberOfBodyparts());
							new HeaderStore().updateHeaderById(
									hModel, hModel.getLocalHeaderId());
							ResendMessagesTaskClass.getInstance().updateSentMessages(hModel.getLocalHeaderId(), hModel);
							NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, hModel);
						}else{
							saveMessage(response);
						}
					}else{
						saveMessage(response);
					}
				}
				// This runs after any of the three paths, but an exception above skips it.
				saveLastMessageSyncTime(response);
				// Pauses the receiving thread for 100 ms after each handled header.
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Moves the stored sync time forward only. An incoming time that is earlier than or equal to
	 * the stored one leaves the preference unchanged, and an empty stored value accepts the first
	 * time seen.
	 */
	private void saveLastMessageSyncTime(String response){
		try{
			String lastMessageSyncTime = Header.getLastMessageSyncTime(response);
			if(lastMessageSyncTime == null || lastMessageSyncTime.trim().equals("")) 
				return;
			// Both the incoming and the stored value must match this pattern; a parse failure is
			// caught and nothing is written.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date lastMessageSyncTmDt = formatter.parse(lastMessageSyncTime);
			String currSync = getLastMessageSyncTime();
			if(currSync == null || currSync.trim().equals("") || lastMessageSyncTmDt.compareTo(formatter.parse(currSync)) > 0){
				SharedPreferences prefs = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("lastMessageSyncTime", lastMessageSyncTime);
				edit.commit();
			}
		}catch(Exception appe){
			appe.printStackTrace();
		}
	}
	/**
	 * Returns an empty string when no time has been stored yet or the preferences cannot be read.
	 */
	public static String getLastMessageSyncTime(){
		try{
			SharedPreferences prefs = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
			return prefs.getString("lastMessageSyncTime", "");
		}catch(Exception appe){
			appe.printStackTrace();
			return "";
		}
	}
	/**
	 * The expired and self-sent checks run before any database write. The header is saved first
	 * because its local id links the recipients, attachments and body.
	 */
	private void saveMessage(String response){
		Header header = new Header();
		MessageModel messageModel = header.getHeaderDataAmqp(response,
				cashewnutId);
		if(isExpiredMessage(messageModel)) {return;}
		if(isSelfSentMessage(messageModel)) return;
		HeaderModel hModel = null;
		// -1 means the header was not saved, so nothing else is stored or announced.
		int headerId = new HeaderStore().saveHeader(messageModel);
		if (headerId != -1) {
			try {
				hModel = messageModel.getHeaderModel();
				RecepientStore recepientStore = new RecepientStore();
				BodyStore bodyStore = new BodyStore();
				AttachmentStore attachStore = new AttachmentStore();
				recepientStore.saveRecepients(messageModel, headerId);
				attachStore.saveAttachments(messageModel, headerId);
				// If no body can be parsed, none is saved. Welcome messages pass false to saveBody
				// and all other types pass true.
				BodyModel bModel = header.getBodyDataAmqp(response, messageModel, "" + messageModel.getHeaderModel().getServerMessageId());
				if (bModel != null) {
					bModel.setLocalHeaderId(headerId);
					if (hModel.getMessageType() == MessageModel.MESSAGE_TYPE_WELCOME) {
						bodyStore.saveBody(messageModel, headerId, false);
					}
					else {
						bodyStore.saveBody(messageModel, headerId, true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// This is reached even when storing recipients, attachments or body failed inside the
			// try above.
			hModel.setLocalHeaderId(headerId);
			getGroupDetailsFromServer(hModel);
			try{
				// A message with a positive schedule time is only handed to the scheduler.
				// Notification, contact lookup and the addMessage event happen only for
				// unscheduled messages.
				if(hModel.getScheduleTime() > 0){
					ControlMessageOptions.getInstance().setSchedule(headerId,hModel.getScheduleTime());
				}else{
					notification(messageModel);
					getRecepientNameFromSthithiIfNotExists(hModel);
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.addMessage, hModel);
				}
			}catch(Exception appe){
				appe.printStackTrace();
			}
		}
	}
	/**
	 * True only when the header carries a non-blank token that the header sender still holds,
	 * which marks the message as coming from this client.
	 */
	private boolean isSelfSentMessage(MessageModel messageModel){
		if(messageModel != null){
			try{
				String token = messageModel.getHeaderModel().getToken();
				if(token != null && token.trim().length() > 0){
					return SenderHandler.getInstance().getHeaderSender().isTokenContains(token);
				}
			}catch(Exception appe){
				appe.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * For a message sent by this account, expired means its delete status is above zero. For a
	 * received message, expired means this account's recipient entry has a delete status above
	 * zero. Errors while checking count as not expired.
	 */
	private boolean isExpiredMessage(MessageModel messageModel){
		if(messageModel.getHeaderModel().getMessageFrom().equals(cashewnutId)){
			try{
				if(messageModel.getHeaderModel().getDeleteStatus() > 0) return true;
			}catch(Exception appe){
				appe.printStackTrace();
			}
		}else{
			// A received message is expired once this account has deleted it
			try{
				Vector<RecipientModel> receipientsVec = messageModel.getReceipient();
				for(int i = 0; i < receipientsVec.size(); i++){
					RecipientModel recModel = receipientsVec.get(i);
					if(recModel.getRecepientCashewnutId().equals(cashewnutId) && recModel.getReceipientDeleteStatus() > 0) return true;
				}
			}catch(Exception appe){
				appe.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Creates one notification for each recipient entry of this account that is not yet read.
	 */
	private void notification(MessageModel messageModel) {
		try{
		if(cashewnutId == null){
			cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
		}
		Vector<RecipientModel> receipientsVec = messageModel.getReceipient();
		for(int i = 0; i < receipientsVec.size(); i++){
			RecipientModel recModel = receipientsVec.elementAt(i);
			if(cashewnutId.equals(recModel.getRecepientCashewnutId())){
				if(recModel.getReceipientReadStatus() != MessageModel.RECIPIENT_STATUS_READ){
					CashewnutApplication.getInstance().createNotification(messageModel, 1);
				}
			}
		}
	 }catch(Exception appe){
		 appe.printStackTrace();
	 }
	}
	/**
	 * Syncs the flags of a header already stored locally. Expired messages are removed, and
	 * otherwise recipient read and ack states are merged by box type.
	 */
	private void updateMessage(HeaderModel headerModel, String response) {
		// This is a SYNC
		if (headerModel.getLocalHeaderId() != -1) {
			Header header = new Header();
			MessageModel messageModel = header.getHeaderUpdatedFlagsData(
					response, cashewnutId);
			try{
				// On expiry, the local message is removed and a delete event is posted before
				// returning, so no flag merge happens.
				if(isExpiredMessage(messageModel)){
					new MessageStore().removeMessageByHeaderId(headerModel);
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.deleteMessage, headerModel);
					getGroupDetailsFromServer(headerModel);
					return;
				}
			}catch(Exception appe){
				appe.printStackTrace();
			}
			
			// Inbox: only this account's own recipient row is updated. Read and ack take the
			// server value only while the local value is below the read or ack constant, so once a
			// local value reaches it, it is kept. The break stops after the first matching local
			// row.
			if(messageModel.getBoxType().equals(MessageModel.MESSAGE_FOLDER_TYPE_INBOX)){
				try {
					Vector<RecipientModel> receipientsVec = messageModel.getReceipient();
					Vector<RecipientModel> receipients = 
							DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(headerModel.getLocalHeaderId());
					for(int i = 0; i < receipientsVec.size(); i++){
						RecipientModel recServerModel = receipientsVec.get(i);
						for(int j = 0; j < receipients.size() ; j++){
							RecipientModel recLocalModel = receipients.get(j);
							if(recServerModel.getRecepientCashewnutId().equals(recLocalModel.getRecepientCashewnutId()) &&
									recLocalModel.getRecepientCashewnutId().equals(cashewnutId)){
								if(recLocalModel.getReceipientReadStatus() < MessageModel.RECIPIENT_STATUS_READ){
									recLocalModel.setReceipientReadStatus(recServerModel.getReceipientReadStatus());
								}
								if(recLocalModel.getReceipientAck() < MessageModel.RECIPIENT_STATUS_ACK){
									recLocalModel.setReceipientAck(recServerModel.getReceipientAck());
								}
								DBRecipientMapper.getInstance().update(recLocalModel,
										recLocalModel.getRecepientLocalId());
								break;
							}
						}
					}
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(messageModel.getBoxType().equals(MessageModel.MESSAGE_FOLDER_TYPE_SENTBOX)){
				try {
					Vector<RecipientModel> receipientsVec = messageModel.getReceipient();
					Vector<RecipientModel> receipients = 
							DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(headerModel.getLocalHeaderId());
					for(int i = 0; i < receipientsVec.size(); i++){
						RecipientModel recServerModel = receipientsVec.get(i);
						for(int j = 0; j < receipients.size() ; j++){
							RecipientModel recLocalModel = receipients.get(j);
							if(recServerModel.getRecepientCashewnutId().equals(recLocalModel.getRecepientCashewnutId())){
								recLocalModel.setReceipientReadStatus(recServerModel.getReceipientReadStatus());
								recLocalModel.setReceipientAck(recServerModel.getReceipientAck());
								DBRecipientMapper.getInstance().update(recLocalModel,
										recLocalModel.getRecepientLocalId());
							}
						}
					}
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Acts only when the header names a group whose local copy has no name or no members and the
	 * network is connected. A background thread then stores the group if needed and sends it with
	 * operation 1.
	 */
	private void getGroupDetailsFromServer(final HeaderModel headerModel){
		try{
			final String groupId = headerModel.getGroupId();
			if(groupId != null && !groupId.trim().equalsIgnoreCase("")){
				final GroupModel gModel = DBGroupsMapper.getInstance().
						getGroup(groupId, true); 
				if(gModel.getGroupName().equals("") || gModel.getMembers() == null ||
						gModel.getMembers().length() == 0){
					if(!CashewnutApplication.isNetworkConnected()) return;
					new Thread(new Runnable() {						
						@Override
						public void run() {
							// A negative id means the group is not yet in the local database, so
							// it is inserted and given the new row id before sending.
							if(gModel.getGroupId() < 0){
								gModel.setServerGroupId(groupId);
								int dbId = (int)DBGroupsMapper.getInstance().insert(gModel);
								gModel.setGroupId(dbId);
							}
							gModel.setOperation(1);
							SenderHandler.getInstance().sendGroup(gModel);
						}
					}).start();
				}
			}
		}catch(Exception appe){
			appe.printStackTrace();
		}
	}
	
	/**
	 * Requests details for any recipient or sender whose local contact has neither a first name
	 * nor a phone.
	 */
	public void getRecepientNameFromSthithiIfNotExists(HeaderModel hModel) {
		Vector<RecipientModel> recipientList = null;
		recipientList = DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(hModel.getLocalHeaderId());
		// The size check skips the loop entirely for messages with one recipient; for example, a
		// single-recipient message only has its sender checked below.
		for (int i = 0; i < recipientList.size() && recipientList.size() > 1; i++) {
			RecipientModel recipient = recipientList.elementAt(i);
			ContactsModel contact = profileMapper.getContact(recipient.getRecepientCashewnutId());
			if ((contact.getFirstName() == null || contact.getFirstName().trim().length() < 1) &&
					(contact.getPhone() == null || contact.getPhone().trim().length() < 1)) {
				// need to get details from sthithi for the recipient
				ReceipientConnection.getInstance().get(recipient.getRecepientCashewnutId().trim());

			}
		}
		// The sender is checked regardless of how many recipients there are.
		ContactsModel sentByContact = profileMapper.getContact(hModel.getMessageFrom());
		if ((sentByContact.getFirstName() == null || sentByContact.getFirstName().trim().length() < 1) &&
				(sentByContact.getPhone() == null || sentByContact.getPhone().trim().length() < 1))
		{
			ReceipientConnection.getInstance().get(hModel.getMessageFrom().trim());
		}

	}
	
}
