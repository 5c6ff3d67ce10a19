/*
 * Saves an outgoing message and then drives its transmission one part at a time. SendMessage
 * stores the message either as scheduled, handing it to the scheduler, or for immediate sending.
 * With an active subscription, a background thread registers the header for resending, announces
 * it to the list and starts sendNextPart. Without one, the header's send-parts counter is set to
 * -1, and that value stops sendNextPart from sending anything. sendNextPart reads the counter: 0
 * sends the header, and values above 1 send attachments. When the counter equals the part count, a
 * copy is saved as the sender's own message.
 */
package net.torrevex.partner.ap.sender;

import java.util.TreeMap;
import java.util.Vector;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.ResendMessagesTaskClass;
import net.torrevex.partner.ap.activities.list.ControlMessageOptions;
import net.torrevex.partner.ap.connection.ReceipientConnection;
import net.torrevex.partner.ap.database.HeaderStore;
import net.torrevex.partner.ap.database.MessageStore;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.database.mappers.DBRecipientMapper;
import net.torrevex.partner.ap.model.ContactsModel;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.model.RecipientModel;
import net.torrevex.partner.ap.sthithi.connection.SubscriptionHandler;
import net.torrevex.partner.ap.util.NotificationCenter;

import org.json.JSONException;

public class MessageSender {
    private static TreeMap<String, String> tokenMapper = new TreeMap<String, String>();
    DBContactsMapper profileMapper = DBContactsMapper.getInstance();

    public MessageSender () {

    }
    public int SendMessage (MessageModel messageModel) {
        int localHeaderId;
        // A message counts as scheduled only if its time is more than 5 seconds ahead. For
        // example, with now at 1000000 ms and a schedule of 1004000, 1005000 < 1004000 is false,
        // so it takes the immediate path.
        if (System.currentTimeMillis()+(5)*1000 < messageModel.getHeaderModel().getScheduleTime()) {
            messageModel.getHeaderModel().setMessageType(MessageModel.MESSAGE_TYPE_CASHEWNUT);
            localHeaderId = new MessageStore().saveMessage(messageModel);
            ControlMessageOptions.getInstance().setSchedule(localHeaderId, messageModel.getHeaderModel().getScheduleTime());
        }
        else {
            // Immediate messages carry schedule time -1.
            messageModel.getHeaderModel().setScheduleTime(-1);
            messageModel.getHeaderModel().setMessageType(messageModel.getMessageType());
            localHeaderId = new MessageStore().saveMessage(messageModel);

        }
        // An id of -1 means the save failed: nothing is queued and -1 is returned to the caller.
        if (localHeaderId != -1) {
            try {
                if (SubscriptionHandler.getInstance().getSubscriptionStatusFromDB()) {
                    final int localHeaderIdNew = localHeaderId;
                    // Queueing and sending run on a new thread, so SendMessage returns the id
                    // without waiting for network or database work.
                    new Thread () {
                        public void run() {
                            try {
                                ResendMessagesTaskClass.getInstance().insertSendingMessages(messageModel.getHeaderModel());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (CashewnutApplication.isNetworkConnected()) {
                                addToList(messageModel.getHeaderModel());
                                sendNextPart(localHeaderIdNew);
                            } else {
                                HeaderModel headerModel = messageModel.getHeaderModel();
                                headerModel.setSendParts(-1);
                                new HeaderStore().updateHeaderById(headerModel, localHeaderIdNew);
                                sendNextPart(localHeaderIdNew);
                                addToList(headerModel);
                            }
                        }
                    }.start();
                } else {
                    // Without a subscription the message stays saved but is marked -1 and listed,
                    // and the user is told to activate the subscription.
                    HeaderModel headerModel = messageModel.getHeaderModel();
                    headerModel.setSendParts(-1);
                    new HeaderStore().updateHeaderById(headerModel, localHeaderId);
                    addToList(headerModel);
                    CashewnutApplication.showLongToast(CashewnutApplication.app, CashewnutActivity.context.getString(R.string.compose_activate_subscription));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        return localHeaderId;
    }

    /**
     * Posts the header to the message list. It then asks ReceipientConnection to fetch each
     * recipient whose stored contact has neither a first name nor a phone. An exception stops the
     * loop and is only printed.
     */
    public void addToList (HeaderModel headerModel) {
        try {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.addMessage, headerModel);
            Vector<RecipientModel> recipientModelVector =  DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(headerModel.getLocalHeaderId());
            for (int count = 0; count < recipientModelVector.size(); count++) {
                RecipientModel recipientModel = recipientModelVector.elementAt(count);
                ContactsModel profile = profileMapper.getContact(recipientModel.getRecepientCashewnutId());
                if ((profile.getFirstName() == null || profile.getFirstName().trim().length() < 1) &&
                        (profile.getPhone() == null || profile.getPhone().trim().length() < 1)) {
                    ReceipientConnection.getInstance().get(recipientModel.getRecepientCashewnutId().trim());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the next sender from the header's send-parts counter, reloaded from the store by id.
     * A counter of 0 sends the header. Any counter above 1 but below the part count is clamped to
     * 2, so all later parts go through the attachment sender. A counter of 1 matches no case and
     * sends nothing. For example, a counter of 3 with 5 parts becomes 2 and sends an attachment.
     */
    public void sendNextPart (int localHeaderId) {
        if (CashewnutApplication.isInternetOn()) {
            try {
                HeaderModel headerModel = new HeaderStore().getHeaderById(localHeaderId, true);
                if (headerModel != null) {
                    int count = headerModel.getSendParts();
                    if (count != -1 && count < headerModel.getNumberOfBodyparts()) {
                        if (count > 1) {
                            count = 2;
                        }
                        SenderHandler senderHandler = SenderHandler.getInstance();
                        switch (count) {
                            case 0:
                                senderHandler.getHeaderSender().send(localHeaderId);
                                break;

                            case 2:
                                senderHandler.getAttachmentSender().send(localHeaderId);
                                break;
                        }
                    }
                    // Clamping only happens when the counter is below the total, so this holds
                    // only when the stored counter already equals the part count. The header is
                    // then written back and the self copy saved.
                    if (count != -1 && count == headerModel.getNumberOfBodyparts()) {
                        headerModel.setSendParts(count);
                        new HeaderStore().updateHeaderById(headerModel, headerModel.getLocalHeaderId());
                        new MessageStore().saveSelfMessage(headerModel, count);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same part selection as the id-based overload, but on the given model without reloading it.
     * On completion it saves the self copy without writing the header back.
     */
    public void sendNextPart (HeaderModel headerModel) {
        if (CashewnutApplication.isInternetOn()) {
            try {
                if (headerModel != null) {
                    int count = headerModel.getSendParts();
                    if (count != -1 && count < headerModel.getNumberOfBodyparts()) {
                        if (count > 1) {
                            count = 2;
                        }
                        SenderHandler senderHandler = SenderHandler.getInstance();
                        switch (count) {
                            case 0:
                                senderHandler.getHeaderSender().send(headerModel.getLocalHeaderId());
                                break;

                            case 2:
                                senderHandler.getAttachmentSender().send(headerModel.getLocalHeaderId());
                                break;
                        }
                    }
                    if (count != -1 && count == headerModel.getNumberOfBodyparts()) {
                        new MessageStore().saveSelfMessage(headerModel, count);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
