package net.torrevex.partner.ap.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import net.torrevex.partner.ap.ResendMessagesTaskClass;
import net.torrevex.partner.ap.StandIn;
import net.torrevex.partner.ap.connection.amqp.CashewMessagingService;
import net.torrevex.partner.ap.connection.amqp.CashewService;
import net.torrevex.partner.ap.connection.amqp.RPCClientReceiver;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.database.BodyStore;
import net.torrevex.partner.ap.database.HeaderStore;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.database.mappers.DBGroupsMapper;
import net.torrevex.partner.ap.database.mappers.DBRecipientMapper;
import net.torrevex.partner.ap.jsonReceiverModel.Header;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.AttachmentModel;
import net.torrevex.partner.ap.model.BodyModel;
import net.torrevex.partner.ap.model.GroupModel;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.model.RecipientModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sender.MessageSender;
import net.torrevex.partner.ap.sender.SenderHandler;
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

/**
 * This process is device A, signed in as a; the other user b is a bare AMQP client (RawDevice).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private final String a = "a" + tag;
    private final String b = "b" + tag;
    private RawDevice deviceB;

    @Before
    public void signIn() {
        StandIn.point();
        ProfileStore.getInstance().insert(new TorrevexDataModel("A", "pw", "t" + a, "t" + a, "", "", "", ""));
        AccountsModel account = new AccountsModel();
        account.setCashewnutId(a);
        DBAccountsMapper.getInstance().insert(account);
    }

    @After
    public void signOut() throws Exception {
        RPCClientReceiver.setReplyQueueName("");
        RPCClientReceiver.getInstance().reSetMessageQueuse();
        if (deviceB != null) {
            deviceB.close();
        }
    }

    @Test
    public void contactRequestReachesBAndBsAcceptanceReachesA() throws Exception {
        deviceB = new RawDevice(b);
        ContactMessageModel request = SenderHandler.getInstance().constructMessage(a, b, "+15550100", "Bee", true);
        final int id = (int) ContactMessageMapper.getInstance().insert(request);
        SenderHandler.getInstance().sendContact(request, id);

        JSONObject header = deviceB.push("contact_header", a).getJSONObject("header");
        assertEquals(0, header.getInt("status"));
        await(() -> header.optString("id").equals(ContactMessageMapper.getInstance().getContactHeaderById("" + id, true).getServerId()));

        deviceB.request(new JSONObject().put("cmd", 3).put("id", header.getString("id")).put("from", a).put("to", b).put("status", 1));
        await(() -> ContactMessageMapper.getInstance().getContactHeaderById("" + id, true).getStatus() == 1);
    }

    @Test
    public void messageReachesBWithItsBodyAndAGetsTheServerIdAndBsDelivery() throws Exception {
        deviceB = new RawDevice(b);
        final int id = send("hello " + tag, null);

        JSONObject push = deviceB.push("cashew_header", "hello " + tag);
        assertEquals("hello " + tag, push.getString(Header.BODY_DATA));
        final int serverId = Integer.parseInt(push.getJSONObject("header").getString("id"));
        await(() -> new HeaderStore().getHeaderById(id, true).getServerMessageId() == serverId
                && DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(id).get(0).getReceipientAck() == MessageModel.RECIPIENT_STATUS_ACK);
    }

    @Test
    public void attachmentPartArrivesWithTheMessage() throws Exception {
        deviceB = new RawDevice(b);
        final int id = send("photo " + tag, "aGVsbG8gcGljdHVyZQ==");

        JSONObject push = deviceB.push("cashew_header", "photo " + tag);
        JSONObject attachment = push.getJSONArray("attachments").getJSONObject(0);
        assertEquals("aGVsbG8gcGljdHVyZQ==", attachment.getString(Header.ATT_DATA));
        assertEquals("p.png", attachment.getString("attchment_name"));
        await(() -> new HeaderStore().getHeaderById(id, true).getSendParts() == 3);
    }

    @Test
    public void cashewServiceResendsWithoutStoringTwice() throws Exception {
        final int lost = send("once " + tag, null);
        await(() -> new HeaderStore().getHeaderById(lost, true).getServerMessageId() > 0);
        final HeaderModel lostHeader = new HeaderStore().getHeaderById(lost, true);
        final int serverId = lostHeader.getServerMessageId();
        // as if the reply never came: the message is still unsent here
        lostHeader.setServerMessageId(0);
        lostHeader.setSendParts(0);
        new HeaderStore().updateHeaderById(lostHeader, lost);
        ResendMessagesTaskClass.getInstance().insertSendingMessages(lostHeader);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        final int offline = send("later " + tag, null);
        await(() -> new HeaderStore().getHeaderById(offline, true).getSendParts() == -1);
        shadowOf(cm).setActiveNetworkInfo(network);

        Robolectric.buildService(CashewService.class).create().startCommand(0, 1);

        await(() -> new HeaderStore().getHeaderById(lost, true).getServerMessageId() == serverId
                && new HeaderStore().getHeaderById(lost, true).getSendParts() == 2
                && new HeaderStore().getHeaderById(offline, true).getSendParts() == 2);
        deviceB = new RawDevice(b);
        assertEquals(1, deviceB.count("cashew_header", "once " + tag));
    }

    @Test
    public void groupIsCreatedThenRenamed() throws Exception {
        GroupModel group = new GroupModel();
        group.setGroupName("Team");
        group.setOwner(a);
        group.setMembers(new JSONArray().put(a).put(b));
        final int localId = (int) DBGroupsMapper.getInstance().insert(group);
        group.setGroupId(localId);
        group.setOperation(0);
        SenderHandler.getInstance().sendGroup(group);
        await(() -> DBGroupsMapper.getInstance().getGroup("" + localId, false).getServerGroupId() != null);

        final String serverId = DBGroupsMapper.getInstance().getGroup("" + localId, false).getServerGroupId();
        final List<Object> updates = new ArrayList<>();
        NotificationCenter.getInstance().addObserver((id, args) -> updates.add(args[0]), NotificationCenter.updateGroup);
        GroupModel rename = new GroupModel();
        rename.setGroupId(localId);
        rename.setFrom(a);
        rename.setServerGroupId(serverId);
        rename.setGroupName("Team two");
        rename.setOperation(5);
        SenderHandler.getInstance().sendGroup(rename);
        await(() -> !updates.isEmpty() && "Team two".equals(DBGroupsMapper.getInstance().getGroup(serverId, true).getGroupName()));
        assertEquals(2, DBGroupsMapper.getInstance().getGroup(serverId, true).getMembers().length());
    }

    @Test
    public void pushMakesThisDeviceSyncAndStoreTheMessage() throws Exception {
        deviceB = new RawDevice(b);
        JSONObject header = new JSONObject().put("msg_from", b).put("number_of_bodyParts", 2).put("msg_type", 1)
                .put("client_params", new JSONObject().put("client_id", tag));
        JSONObject reply = deviceB.request(new JSONObject().put("cmd", 1).put("header", header)
                .put("recipients", new JSONArray().put(new JSONObject().put("rec_cashewnut_id", a)))
                .put(Header.BODY_DATA, "while away " + tag));
        final int serverId = Integer.parseInt(reply.getString("msg_id"));

        JSONObject push = deviceB.pendingPush(a);
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", push.getString("from"))
                .putExtra("type", push.getJSONObject("data").getString("type"));
        Robolectric.buildService(CashewMessagingService.class, intent).create().startCommand(0, 1);

        await(() -> new HeaderStore().getHeaderById(serverId, false) != null);
        HeaderModel stored = new HeaderStore().getHeaderById(serverId, false);
        assertEquals(b, stored.getMessageFrom());
        assertEquals("while away " + tag, new BodyStore().getBody(stored.getLocalHeaderId()));
    }

    /** Sends text from a to b, with an attachment when data is given, as the compose screen does. */
    private int send(String text, String data) throws Exception {
        TorrevexDataModel subscription = new TorrevexDataModel();
        subscription.setTorrevexId("t" + a);
        subscription.setSubscriptionStatus("Active");
        subscription.setEndDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)));
        ProfileStore.getInstance().updateSubscriptionData(subscription);
        HeaderModel header = new HeaderModel();
        header.setMessageFrom(a);
        header.setCreationTime(System.currentTimeMillis());
        header.setClientParams(new JSONObject().put("client_id", UUID.randomUUID().toString()).toString());
        header.setNumberOfBodyparts(data == null ? 2 : 3);
        RecipientModel recipient = new RecipientModel();
        recipient.setRecepientCashewnutId(b);
        BodyModel body = new BodyModel();
        body.setBody(text);
        Vector<AttachmentModel> attachments = new Vector<>();
        if (data != null) {
            File file = File.createTempFile("att", ".txt");
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
            AttachmentModel attachment = new AttachmentModel();
            attachment.setAttachmentName("p.png");
            attachment.setAttachmentType("image/png");
            attachment.setAttachmentPath(file.getPath());
            attachments.add(attachment);
        }
        MessageModel message = new MessageModel();
        message.setMessageType(MessageModel.MESSAGE_TYPE_CASHEWNUT);
        message.setHeaderModel(header);
        message.setReceipient(new Vector<>(List.of(recipient)));
        message.setBodyModel(body);
        message.setAttachments(attachments);
        int id = new MessageSender().SendMessage(message);
        assertNotNull(new HeaderStore().getHeaderById(id, true));
        return id;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
