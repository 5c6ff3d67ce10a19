/*
 * Keeps a persistent queue of outgoing messages that are not fully sent. It is stored in shared
 * preferences under "resendMessages" as one JSON object mapping local header ids to client params.
 * insertSendingMessages adds a header, updateSentMessages drops one once every body part has gone
 * out, and reSendMessages walks the queue on a background thread and sends unfinished messages
 * again. Each method reads the whole JSON string, rebuilds it in a map and writes it back with
 * commit(), replacing the stored queue as a whole.
 */
package net.torrevex.partner.ap;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.torrevex.partner.ap.database.HeaderStore;
import net.torrevex.partner.ap.database.mappers.DBHeaderMapper;
import net.torrevex.partner.ap.database.preferences.Preferences;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.sender.MessageSender;
import net.torrevex.partner.ap.sender.ResendMessageSender;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendMessagesTaskClass {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ResendMessagesTaskClass instance = null;
    private static TreeMap<String, String> tokenMapper = new TreeMap<String, String>();


    private ResendMessagesTaskClass() {
    }

    public static ResendMessagesTaskClass getInstance() {
        try {
            if (instance == null) {
                instance = new ResendMessagesTaskClass();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    /**
     * Copies the existing queue into a map, then adds the header under its local id, replacing any
     * entry for that id. The checks in the loop look only at the header being inserted. When it is
     * unfinished and not deleted, a null stored value falls back to its client params. Otherwise
     * entries are copied unchanged and updateSentMessages is also called for it.
     */
    public void insertSendingMessages(HeaderModel headerModel) throws JSONException {

        SharedPreferences sp = Preferences
                .getPreferences(CashewnutApplication.app)
                .getPreferences();

        TreeMap<String, String> sendingMessages = new TreeMap<String, String>();

        if (sp != null) {

            // A missing key defaults to "{}", so the first insert starts from an empty queue.
            String response = sp.getString(
                    "resendMessages",
                    new JSONObject().toString());

            JSONObject jObject = new JSONObject(response);
            Iterator<?> keys = jObject.keys();

            while (keys.hasNext()) {

                String key = (String) keys.next();
                if (headerModel != null) {
                    if (headerModel.getSendParts() != headerModel.getNumberOfBodyparts()
                            && headerModel.getDeleteStatus() < 1) {
                        String value = (String) jObject.get(key);
                        if (value == null) {
                            value = headerModel.getClientParams();
                        }
                        sendingMessages.put(key, value);

                    } else {
                        sendingMessages.put(key, (String) jObject.get(key));
                        updateSentMessages(headerModel.getLocalHeaderId(), headerModel);
                    }

                }
            }

        }

        // Insert the keys to shared preferences.

        SharedPreferences.Editor editor = sp.edit();
        // The local id becomes the key, so inserting the same header twice leaves one entry
        // holding its latest client params.
        sendingMessages.put("" + headerModel.getLocalHeaderId(), headerModel.getClientParams());
        editor.putString("resendMessages",
                new org.json.simple.JSONObject(sendingMessages)
                        .toString());
        // commit() writes synchronously on the calling thread, unlike apply().
        editor.commit();
    }


    /**
     * Removes the entry for localId only when the header's sent part count equals its number of
     * body parts; otherwise the queue is written back unchanged. For example, {"7":"p","9":"q"}
     * with localId 7 and 3 of 3 parts sent becomes {"9":"q"}, while 2 of 3 leaves both entries.
     */
    public void updateSentMessages(int localId, HeaderModel headerModel) throws JSONException {

        SharedPreferences sp = Preferences
                .getPreferences(CashewnutApplication.app)
                .getPreferences();

        LinkedHashMap<String, String> sendingMessages = new LinkedHashMap<String, String>();

        Set<String> sentMessageList = new LinkedHashSet<String>();


        if (sp != null) {

            String response = sp.getString(
                    "resendMessages",
                    new JSONObject().toString());


            JSONObject jObject = new JSONObject(response);
            Iterator<?> keys = jObject.keys();
            String index = null;
            while (keys.hasNext()) {

                String key = (String) keys.next();
                sendingMessages.put(key, (String) jObject.get(key));

                // Keys and the id are compared as text, so 7 matches "7" but not "07".
                if (key.equalsIgnoreCase("" + localId)) {
                    if (headerModel.getSendParts() == headerModel.getNumberOfBodyparts()) {

                        sentMessageList.add(key);
                        index = key;
                    }
                }
            }

            if (index != null) {
                sendingMessages.remove(index);

            }

            JSONObject jObject2 = new JSONObject(sendingMessages);

            // Insert the keys to shared preferences.

            SharedPreferences.Editor editor = sp.edit();
            editor.putString("resendMessages",
                    jObject2.toString());
            editor.commit();


        }
    }

    /**
     * The whole pass runs on a newly started thread, so the caller returns at once and database
     * and network work stay off its thread. Any exception in the pass, such as a key that is not a
     * number, is printed and ends the remaining iteration.
     */
    public void reSendMessages() {
        new Thread() {
            public void run() {

                SharedPreferences sp = Preferences
                        .getPreferences(CashewnutApplication.app)
                        .getPreferences();

                if (sp != null) {

                    try {

                        TreeMap<String, String> tokenList = new TreeMap<String, String>();

                        String response = sp.getString("resendMessages",
                                new JSONObject().toString());

                        JSONObject jObject = new JSONObject(response);
                        Iterator<?> keys = jObject.keys();

                        while (keys.hasNext()) {

                            String key = (String) keys.next();
                            tokenList.put(key, (String) jObject.get(key));

                        }

                        // Entries are visited in TreeMap order, which compares keys as strings, so
                        // "10" is handled before "9".
                        Map<String, String> messagesToResend = new TreeMap<String, String>(tokenList);

                        if (messagesToResend != null && messagesToResend.size() > 0) {

                            for (Map.Entry<String, String> entriesToken : messagesToResend
                                    .entrySet()) {

                                String messageKey = entriesToken.getKey();
                                HeaderModel messageModel = DBHeaderMapper
                                        .getInstance()
                                        .getMessageHeaderById(
                                                Integer.parseInt(messageKey));
                                if (messageModel != null) {

                                    // A header with fewer than two sent parts is reset to
                                    // MessageModel.INITIAL_SEND_STATUS and saved first, so the
                                    // check below sees the reset count.
                                    if (messageModel.getSendParts() < 2) {
                                        messageModel.setSendParts(MessageModel.INITIAL_SEND_STATUS);
                                        HeaderStore messageDatabase = new HeaderStore();
                                        messageDatabase.updateHeaderById(messageModel,
                                                messageModel.getLocalHeaderId());

                                    }
                                    // Unfinished, undeleted headers are sent again. Empty client
                                    // params restart part-by-part sending through MessageSender;
                                    // otherwise the params are wrapped as {"data": params, "cmd":
                                    // 15} for ResendMessageSender. Other headers go to
                                    // updateSentMessages, which removes only finished ones, so a
                                    // deleted but unfinished header stays queued.
                                    if (messageModel.getSendParts() != messageModel.getNumberOfBodyparts()
                                            && messageModel.getDeleteStatus() < 1) {

                                        if (messageModel.getClientParams().equalsIgnoreCase("")
                                                || messageModel.getClientParams().length() < 1) {

                                            new MessageSender().sendNextPart(messageModel.getLocalHeaderId());
                                        } else {

                                            JSONObject dataObject = new JSONObject();
                                            dataObject.put("data", messageModel.getClientParams());
                                            dataObject.put("cmd", 15);

                                            new ResendMessageSender().send(dataObject.toString(), messageModel.getLocalHeaderId());

                                        }


                                    } else {
                                        updateSentMessages(messageModel.getLocalHeaderId(), messageModel);
                                    }

                                    try {
                                        // The 1.5 second pause follows only headers found in the
                                        // database. Ids with no header are skipped at once and
                                        // stay in the queue.
                                        Thread.sleep(1500);
                                    } catch (Exception e) {

                                        e.printStackTrace();

                                    }

                                }
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }
}
