/*
 * Receives Firebase push traffic and turns it into a message sync through ReceiverHandler.
 * Data-bearing messages and every intent passed to `handleIntent` start a sync; notification
 * content is only logged.
 */
package net.torrevex.partner.ap.connection.amqp;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.torrevex.partner.ap.receiver.ReceiverHandler;
import net.torrevex.partner.ap.util.TorrevexLog;

public class CashewMessagingService extends FirebaseMessagingService {

        @Override
        public void onMessageReceived(RemoteMessage message) {
            TorrevexLog.i("From: " + message.getFrom());
            if (message != null) {
                if (message.getNotification() != null)
                    TorrevexLog.i("Notification Body: " + message.getNotification().getBody());
                // A message with only a notification and no data entries is logged but starts no
                // sync.
                if (message.getData().size() > 0) {
                    TorrevexLog.i("Data Payload: " + message.getData().toString());
                    ReceiverHandler.getInstance().syncMessages();
                }
            } else
                TorrevexLog.i("Remote Message is null ");
        }

        @Override
        public void handleIntent(Intent intent){
            TorrevexLog.i("Intent handler: "+intent.getDataString());
            ReceiverHandler.getInstance().syncMessages();

        }

    }
