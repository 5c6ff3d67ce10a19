/*
 * Runs messaging between this Robolectric process, signed in as a, and a second user b driven as a
 * bare AMQP client through RawDevice. Before each test signIn stores a's profile and account;
 * after it, signOut resets the RPC reply queue and closes b's connection if one was made. The
 * tests cover a contact request and its acceptance, a resend by CashewService that must not
 * duplicate a lost message, and a push that makes the app sync and store a message. They also
 * cover CashewService stopping itself on a network change and the resend queue kept in
 * preferences. Sending and receiving happen off the test thread, so most checks poll with await.
 */
package net.torrevex.partner.ap.messaging;

import static net.torrevex.partner.ap.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.ResendMessagesTaskClass;
import net.torrevex.partner.ap.connection.amqp.CashewMessagingService;
import net.torrevex.partner.ap.connection.amqp.CashewService;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.database.BodyStore;
import net.torrevex.partner.ap.database.HeaderStore;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.preferences.Preferences;
import net.torrevex.partner.ap.jsonReceiverModel.Header;
import net.torrevex.partner.ap.model.BodyModel;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.model.RecipientModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sender.MessageSender;
import net.torrevex.partner.ap.sender.SenderHandler;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.NotificationCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * This process is device A, signed in as a; the other user b is a bare AMQP client (RawDevice).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * The first eight characters of a random UUID, which puts a per-instance suffix into user
     * names and message texts so pushes from other runs do not match.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private final String a = "a" + tag;
    private final String b = "b" + tag;
    /**
     * Assigned only by tests that need b; it stays null otherwise, and signOut then skips closing
     * it.
     */
    private RawDevice deviceB;

    @Before
    public void signIn() {
        RawDevice.signIn(a);
    }

    @After
    public void signOut() throws Exception {
        RawDevice.signOut(deviceB);
    }

    @Test
    public void contactRequestReachesBAndBsAcceptanceReachesA() throws Exception {
        deviceB = new RawDevice(b);
        // The request is stored before sending so that sendContact gets its local id, which the
        // later checks use to read the row back.
        ContactMessageModel request = SenderHandler.getInstance().constructMessage(a, b, "+15550100", "Bee", true);
        final int id = (int) ContactMessageMapper.getInstance().insert(request);
        SenderHandler.getInstance().sendContact(request, id);

        // b waits up to 30 s for a contact_header push containing a; if none comes, push returns
        // null and getJSONObject throws.
        JSONObject header = deviceB.push("contact_header", a).getJSONObject("header");
        assertEquals(0, header.getInt("status"));
        // Passes once a's row holds, as its server id, the same id that b received in the header.
        await(() -> header.optString("id").equals(ContactMessageMapper.getInstance().getContactHeaderById("" + id, true).getServerId()));

        // b answers with command 3, the header id and status 1; the test then expects a's own row
        // to read status 1.
        deviceB.request(new JSONObject().put("cmd", 3).put("id", header.getString("id")).put("from", a).put("to", b).put("status", 1));
        await(() -> ContactMessageMapper.getInstance().getContactHeaderById("" + id, true).getStatus() == 1);
    }

    @Test
    public void cashewServiceResendsWithoutStoringTwice() throws Exception {
        // Sends once and waits for a server id, then rolls the header back to unsent to imitate a
        // reply that never arrived.
        final int lost = send("once " + tag);
        await(() -> new HeaderStore().getHeaderById(lost, true).getServerMessageId() > 0);
        final HeaderModel lostHeader = new HeaderStore().getHeaderById(lost, true);
        final int serverId = lostHeader.getServerMessageId();
        // as if the reply never came: the message is still unsent here
        lostHeader.setServerMessageId(0);
        // Zero sent parts plus an entry in the resend queue make the message pending again, while
        // the server already holds it under serverId.
        lostHeader.setSendParts(0);
        new HeaderStore().updateHeaderById(lostHeader, lost);
        ResendMessagesTaskClass.getInstance().insertSendingMessages(lostHeader);
        // Removes the active network so the next send cannot go out; the test waits for its
        // sendParts to read -1 before restoring the network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        final int offline = send("later " + tag);
        await(() -> new HeaderStore().getHeaderById(offline, true).getSendParts() == -1);
        shadowOf(cm).setActiveNetworkInfo(network);

        // A single CashewService start must resend both: the lost message must end with its old
        // server id and 2 sent parts, and the offline one with 2 sent parts.
        Robolectric.buildService(CashewService.class).create().startCommand(0, 1);

        await(() -> new HeaderStore().getHeaderById(lost, true).getServerMessageId() == serverId
                && new HeaderStore().getHeaderById(lost, true).getSendParts() == 2
                && new HeaderStore().getHeaderById(offline, true).getSendParts() == 2);
        deviceB = new RawDevice(b);
        // b connects only now and counts the cashew_header pushes carrying the first text that
        // arrive within 3 s; exactly one is expected.
        assertEquals(1, deviceB.count("cashew_header", "once " + tag));
    }

    @Test
    public void pushMakesThisDeviceSyncAndStoreTheMessage() throws Exception {
        // signed in on the server too, so the app's start registers this device's push token
        AccountHandler handler = AccountHandler.getInstance();
        Context app = RuntimeEnvironment.getApplication();
        // Gives this run its own device id, built from the tag, before the account is registered
        // and the device added.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("imei" + tag);
        assertEquals(0, handler.register("A", "pw", "IN", "+919876543210", a + "@example.org"));
        assertEquals(0, handler.isValidUser(a + "@example.org", "pw"));
        assertTrue(handler.addDevice(a + "@example.org") && handler.addAccount(a, a + "@example.org"));
        // Launching LauncherActivity should register the push token; the test waits until the
        // token appears in the FirebaseToken preferences.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        await(() -> app.getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE).getString("FirebaseToken", null) != null);
        deviceB = new RawDevice(b);
        JSONObject header = new JSONObject().put("msg_from", b).put("number_of_bodyParts", 2).put("msg_type", 1)
                .put("client_params", new JSONObject().put("client_id", tag));
        // b sends a two-part message to a with command 1; the msg_id in the reply is the server id
        // that a's HeaderStore must later hold.
        JSONObject reply = deviceB.request(new JSONObject().put("cmd", 1).put("header", header)
                .put("recipients", new JSONArray().put(new JSONObject().put("rec_cashewnut_id", a)))
                .put(Header.BODY_DATA, "while away " + tag));
        final int serverId = Integer.parseInt(reply.getString("msg_id"));

        // Takes the push the backend queued for a's token and replays its from and type as the
        // messaging intent that CashewMessagingService is started with.
        JSONObject push = deviceB.pendingPush(FirebaseInstanceId.getInstance().getToken());
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", push.getString("from"))
                .putExtra("type", push.getJSONObject("data").getString("type"));
        Robolectric.buildService(CashewMessagingService.class, intent).create().startCommand(0, 1);

        // the header is stored before its body
        await(() -> new HeaderStore().getHeaderById(serverId, false) != null
                && ("while away " + tag).equals(new BodyStore().getBody(new HeaderStore().getHeaderById(serverId, false).getLocalHeaderId())));
        assertEquals(b, new HeaderStore().getHeaderById(serverId, false).getMessageFrom());
    }

    /** Sends text from a to b, as the compose screen does. */
    private int send(String text) throws Exception {
        TorrevexDataModel subscription = new TorrevexDataModel();
        subscription.setTorrevexId(a + "@example.org");
        subscription.setSubscriptionStatus("Active");
        // Stores an Active subscription whose end date is tomorrow, 86,400,000 ms being one day,
        // formatted as yyyy-MM-dd.
        subscription.setEndDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)));
        ProfileStore.getInstance().updateSubscriptionData(subscription);
        HeaderModel header = new HeaderModel();
        header.setMessageFrom(a);
        header.setCreationTime(System.currentTimeMillis());
        // Each send gets a new random client_id in its client params.
        header.setClientParams(new JSONObject().put("client_id", UUID.randomUUID().toString()).toString());
        header.setNumberOfBodyparts(2);
        RecipientModel recipient = new RecipientModel();
        recipient.setRecepientCashewnutId(b);
        BodyModel body = new BodyModel();
        body.setBody(text);
        MessageModel message = new MessageModel();
        message.setMessageType(MessageModel.MESSAGE_TYPE_CASHEWNUT);
        message.setHeaderModel(header);
        message.setReceipient(new Vector<>(List.of(recipient)));
        message.setBodyModel(body);
        // SendMessage returns the local header id, which callers then look up with
        // getHeaderById(id, true).
        int id = new MessageSender().SendMessage(message);
        assertNotNull(new HeaderStore().getHeaderById(id, true));
        return id;
    }

    @Test
    public void cashewServiceJobRunsUntilTheNetworkChanges() {
        // After startCommand the service must still be running, and it must stop itself once a
        // networkUpdate notification is posted.
        CashewService service = Robolectric.buildService(CashewService.class).create().startCommand(0, 1).get();
        assertFalse(shadowOf(service).isStoppedBySelf());
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.networkUpdate, true);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aDestroyedCashewServiceNoLongerHearsNetworkChanges() {
        ServiceController<CashewService> job = Robolectric.buildService(CashewService.class).create().startCommand(0, 1);
        // Once the service is destroyed, the same notification must leave it not stopped by
        // itself.
        job.destroy();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.networkUpdate, true);
        assertFalse(shadowOf(job.get()).isStoppedBySelf());
    }

    @Test
    public void queuingASentHeaderKeepsTheOtherMessagesQueuedForResend() throws Exception {
        // Header 901 has two parts and none sent, while 902 has both sent. Queuing 902 second
        // checks that 901 is still in the resendMessages JSON, where the assertion looks it up by
        // the key "901".
        HeaderModel pending = new HeaderModel();
        pending.setLocalHeaderId(901);
        pending.setNumberOfBodyparts(2);
        ResendMessagesTaskClass.getInstance().insertSendingMessages(pending);
        HeaderModel sent = new HeaderModel();
        sent.setLocalHeaderId(902);
        sent.setNumberOfBodyparts(2);
        sent.setSendParts(2);
        ResendMessagesTaskClass.getInstance().insertSendingMessages(sent);
        String queued = Preferences.getPreferences(CashewnutApplication.app).getPreferences().getString("resendMessages", "{}");
        assertTrue(new JSONObject(queued).has("901"));
    }
}
