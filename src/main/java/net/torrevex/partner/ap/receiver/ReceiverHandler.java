/*
 * Keeps one shared pair of header and contact receivers and sends the sync request. reset removes
 * both receivers from Receiver's listener list and drops the instance, so the next getInstance
 * builds fresh ones. syncMessages does nothing while offline. Otherwise it publishes a cmd 5
 * request carrying the last message sync time.
 */
package net.torrevex.partner.ap.receiver;

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.contacts.ContactReceiver;
import net.torrevex.partner.ap.sender.Sender;

import org.json.JSONObject;

/**
 * Owns the receivers of the signed-in account (create it only after login) and asks the server for
 * everything newer than the last sync time.
 */
public class ReceiverHandler {
    private static ReceiverHandler instance;
    private final HeaderReceiver headerReceiver;
    private final ContactReceiver contactReceiver;

    private ReceiverHandler() {
        headerReceiver = new HeaderReceiver();
        contactReceiver = new ContactReceiver();
    }

    public static synchronized ReceiverHandler getInstance() {
        if (instance == null) {
            instance = new ReceiverHandler();
        }
        return instance;
    }

    public static synchronized void reset() {
        if (instance != null) {
            // Removing the old receivers before clearing the instance stops them from still
            // getting pushes next to the new pair that the next getInstance builds.
            Receiver.getInstance().removeReceiverListener(instance.headerReceiver);
            Receiver.getInstance().removeReceiverListener(instance.contactReceiver);
            instance = null;
        }
    }

    public void syncMessages() {
        if (CashewnutApplication.isInternetOn()) {
            try {
                // The sync- prefix on a fresh Sender token gives each request its own token, which
                // goes both into the JSON and into the publish call.
                String token = "sync-" + Sender.getInstance().getToken();
                JSONObject data = new JSONObject();
                data.put("cmd", 5);
                data.put("token", token);
                data.put("since", HeaderReceiver.getLastMessageSyncTime());
                // The request is queued on Sender's single thread, so this returns before it is
                // published, and publish errors there are only logged.
                Sender.getInstance().sendAmqp(data.toString(), token, 0, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
