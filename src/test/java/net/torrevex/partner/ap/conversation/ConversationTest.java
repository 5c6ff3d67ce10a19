/*
 * Exercises the conversation screens on this device, signed in as a, with b's side played by a
 * RawDevice. That device receives pushes and sends requests as JSON commands. Tests open
 * ConversationViewActivity through open, type and send through send, read the list as flattened
 * text through listed, and tap attachments through click. Sending to b needs subscribe to store an
 * active subscription first; the first test checks that without it the message stays unsent.
 */
package net.torrevex.partner.ap.conversation;

import static net.torrevex.partner.ap.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.activities.EditGroupNameActivity;
import net.torrevex.partner.ap.activities.list.ConversationViewActivity;
import net.torrevex.partner.ap.activities.list.ImageGalleryActivity;
import net.torrevex.partner.ap.activities.list.NewMessageActivity;
import net.torrevex.partner.ap.connection.amqp.CashewService;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.SettingsStore;
import net.torrevex.partner.ap.database.mappers.DBGroupsMapper;
import net.torrevex.partner.ap.jsonReceiverModel.Header;
import net.torrevex.partner.ap.messaging.RawDevice;
import net.torrevex.partner.ap.model.GroupModel;
import net.torrevex.partner.ap.model.SettingsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sender.SenderHandler;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.ThreadIdGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The conversation screens on device A (this process, signed in as a); the other user b is a bare AMQP client.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private final String a = "a" + tag;
    private final String b = "b" + tag;
    /**
     * a's e-mail, used both for registration and as the subscription's id.
     */
    private final String email = a + "@example.org";
    /**
     * Created only by tests that need b's side; signOut receives it even when null.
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
    public void withoutASubscriptionTheMessageIsShownAndNothingIsSent() throws Exception {
        deviceB = new RawDevice(b);
        ConversationViewActivity conversation = open(b, "");
        send(conversation, "hi " + tag);

        assertEquals(conversation.getString(R.string.compose_activate_subscription), ShadowToast.getTextOfLatestToast());
        // Row texts are joined with "|" by listed, so the body directly followed by the unsent
        // status means the row kept that state.
        assertTrue(listed(conversation).contains("hi " + tag + "|" + conversation.getString(R.string.conv_status_unsent)));
        // b's device saw no cashew_header containing the text.
        assertEquals(0, deviceB.count("cashew_header", "hi " + tag));
    }

    @Test
    public void aTextReachesBWhoseDeliveryAndAnswerReachA() throws Exception {
        subscribe();
        deviceB = new RawDevice(b);
        ConversationViewActivity conversation = open(b, "");
        send(conversation, "hello " + tag);

        // Waits until b's device receives the header carrying the text.
        assertNotNull(deviceB.push("cashew_header", "hello " + tag));
        // Delivery shows as the conv_status string formatted with b's id and the delivered state.
        await(() -> listed(conversation).contains("hello " + tag + "|" + status(conversation, R.string.conv_status_delivered)));
        // b answers with a command-1 message of two body parts, built by message.
        deviceB.request(message("back " + tag, 2));
        await(() -> listed(conversation).contains(b + "|back " + tag));
        NotificationManager notifications = (NotificationManager) conversation.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification for the answer opens LauncherActivity.
        assertEquals(LauncherActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aSharedFileIsSentAndAReceivedOneOpensInTheGallery() throws Exception {
        subscribe();
        deviceB = new RawDevice(b);
        File shared = file("photo.png", "png " + tag);
        // filePath and mimeType extras attach the shared file to the next message.
        ConversationViewActivity conversation = open(b, "", "filePath", shared.getPath(), "mimeType", "image/png");
        send(conversation, "photo " + tag);

        JSONObject sent = deviceB.push("cashew_header", "photo " + tag).getJSONArray("attachments").getJSONObject(0);
        String data = sent.getString(Header.ATT_DATA);
        // The attachment data arrives Base64-encoded and decodes to the file's exact bytes.
        assertEquals("png " + tag, new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        // The reply announces three body parts; the follow-up command 2 supplies part 2 as an
        // image attachment using the message id from the reply.
        JSONObject reply = deviceB.request(message("back " + tag, 3));
        deviceB.request(new JSONObject().put("cmd", 2).put("message_id", reply.getString("msg_id")).put("part", 2)
                .put("attchment_name", "back.png").put("attachment_type", "image/png").put("attchment_size", 12)
                .put(Header.ATT_DATA, data));
        await(() -> listed(conversation).contains("back.png"));

        Intent intent = click(conversation, "back.png");
        // The received attachment is written to a file whose bytes equal what was sent.
        assertEquals("png " + tag, new String(Files.readAllBytes(new File(intent.getStringExtra("path")).toPath()), StandardCharsets.UTF_8));
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        // Two images are in the thread, the sent one and the received one, and the received one
        // shows second.
        assertEquals("2 of 2", gallery.getSupportActionBar().getTitle());
    }

    @Test
    public void aNewMessageToAnUnknownIdIsRefusedAndToAKnownOneOpensTheConversation() throws Exception {
        AccountHandler handler = AccountHandler.getInstance();
        assertEquals(0, handler.register("A", "pw", "IN", "+919876543210", email));
        assertEquals(0, handler.register("Bee", "pw", "IN", "+919876543211", b + "@example.org"));
        // Registers both users directly and signs a in again, so the compose screen can look up b.
        handler.addAccount(b, b + "@example.org");
        RawDevice.signIn(a);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMessageActivity.class).putExtra("forwarded_message", "fwd " + tag);
        NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
        EditText to = compose.findViewById(R.id.new_message_to);

        to.setText("nobody" + tag);
        compose.findViewById(R.id.new_message_open).performClick();
        await(() -> compose.getString(R.string.message_compose_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        // A refused id starts no activity.
        assertEquals(null, shadowOf(compose).peekNextStartedActivity());

        // The id is typed in uppercase, yet the thread id below is built from lowercase b, so the
        // lookup accepts either case.
        to.setText(b.toUpperCase());
        compose.findViewById(R.id.new_message_open).performClick();
        await(() -> shadowOf(compose).peekNextStartedActivity() != null);
        Intent conversation = shadowOf(compose).getNextStartedActivity();
        assertEquals(ConversationViewActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(ThreadIdGenerator.getThreadId(a, List.of(b)), conversation.getStringExtra("threadId"));
        // The forwarded text is carried from compose into the conversation.
        assertEquals("fwd " + tag, conversation.getStringExtra("forwarded_message"));
    }

    @Test
    public void theGalleryForwardsAVideoAndHandsItToThePlayer() throws Exception {
        File clip = file("clip.mp4", "mp4 " + tag);
        ConversationViewActivity conversation = open(b, "", "filePath", clip.getPath(), "mimeType", "video/mp4");
        send(conversation, "clip " + tag);
        Intent intent = click(conversation, "clip.mp4");
        // The gallery gets the original file path, not a copy.
        assertEquals(clip.getPath(), intent.getStringExtra("path"));

        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        gallery.findViewById(R.id.playButton).performClick();
        // The play button passes the clip's path under videoFilePath, the extra ViewVideo reads.
        assertEquals(clip.getPath(), shadowOf(gallery).getNextStartedActivity().getStringExtra("videoFilePath"));
        menu(gallery, R.id.fwd_image);
        Intent forward = shadowOf(gallery).getNextStartedActivity();
        // Forwarding passes the clip path and its mime type on.
        assertEquals(clip.getPath(), forward.getStringExtra("forwarded_attchment"));
        assertEquals("video/mp4", forward.getStringExtra("mimeType"));
    }

    @Test
    public void aGroupRenameReachesTheMembers() throws Exception {
        deviceB = new RawDevice(b);
        GroupModel group = new GroupModel();
        group.setGroupName("Team");
        group.setOwner(a);
        group.setMembers(new JSONArray().put(a).put(b));
        // insert returns the local row id, which becomes the group's id before it is sent.
        int localId = (int) DBGroupsMapper.getInstance().insert(group);
        group.setGroupId(localId);
        SenderHandler.getInstance().sendGroup(group);
        // The group has reached the server once a server group id is stored for the local row.
        await(() -> DBGroupsMapper.getInstance().getGroup("" + localId, false).getServerGroupId() != null);
        String serverId = DBGroupsMapper.getInstance().getGroup("" + localId, false).getServerGroupId();
        // With no recipient and a group id, open uses the server group id as the thread id.
        ConversationViewActivity conversation = open("", serverId);

        menu(conversation, R.id.conversation_group_name);
        Intent intent = shadowOf(conversation).getNextStartedActivity();
        assertEquals("Team", intent.getStringExtra("GroupName"));
        EditGroupNameActivity rename = Robolectric.buildActivity(EditGroupNameActivity.class, intent).setup().get();
        ((EditText) rename.findViewById(R.id.groupname)).setText("Team " + tag);
        rename.findViewById(R.id.btn_ok).performClick();
        await(rename::isFinishing);
        // Results between separately built Robolectric activities are not delivered, so the
        // rename's result is handed to the conversation by hand.
        shadowOf(conversation).receiveResult(intent, shadowOf(rename).getResultCode(), null);
        assertEquals("Team " + tag, conversation.getSupportActionBar().getTitle());
        // b's device asks the server for the group's details (command 4, operation 1) to see the
        // new name.
        JSONObject details = deviceB.request(new JSONObject().put("cmd", 4).put("operation", 1).put("server_group_id", serverId));
        assertEquals("Team " + tag, details.getJSONObject("group").getString("group_name"));
    }

    @Test
    public void aScheduledMessageAppearsAtItsTimeAndAnExpiredOneGoes() throws Exception {
        ConversationViewActivity conversation = open(b, "");
        menu(conversation, R.id.conversation_schedule);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar at = Calendar.getInstance();
        // Calendar.add carries into the hour, so e.g. 10:59 becomes 11:01.
        at.add(Calendar.MINUTE, 2);
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        send(conversation, "soon " + tag);
        assertFalse(listed(conversation).contains("soon " + tag));
        // Advancing the main looper three minutes passes the two-minute schedule, after which the
        // message must be listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(listed(conversation).contains("soon " + tag));

        SettingsModel settings = new SettingsModel();
        settings.setPriority(3);
        settings.setExpiryStatus(1);
        settings.setExpiryMinuts(0);
        // Settings with expiry status 1 and zero minutes apply to the next message sent.
        new SettingsStore().saveSettingsData(settings);
        send(conversation, "gone " + tag);
        assertTrue(listed(conversation).contains("gone " + tag));
        // Running CashewService's start command, then idling, removes the expired message from the
        // list.
        Robolectric.buildService(CashewService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(listed(conversation).contains("gone " + tag));
    }

    @Test
    public void anImage1024PixelsWideOpensAgainFromTheCache() throws Exception {
        File picture = file("wide.jpg", "");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 1024 × 8 JPEG written over the empty file created by the file helper.
            Bitmap.createBitmap(1024, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ConversationViewActivity conversation = open(b, "", "filePath", picture.getPath(), "mimeType", "image/jpeg");
        send(conversation, "wide " + tag);
        Intent intent = click(conversation, "wide.jpg");
        Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A second gallery for the same intent opens after the first.
        ImageGalleryActivity again = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.imgDisplay)).getDrawable()).getBitmap();
        assertEquals(1024, shown.getWidth());
        // The second gallery must show a bitmap that is full width and still usable.
        assertFalse(shown.isRecycled());
    }

    private ConversationViewActivity open(String to, String group, String... extras) {
        // A direct conversation's thread id comes from ThreadIdGenerator for a and the one
        // recipient; a group conversation uses the group id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationViewActivity.class).putExtra("from", a)
                .putExtra("to", to).putExtra("groupId", group)
                .putExtra("threadId", group.isEmpty() ? ThreadIdGenerator.getThreadId(a, List.of(to)) : group);
        // Extras come as name/value pairs, so an odd count would throw.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(ConversationViewActivity.class, intent).setup().get();
    }

    private static void send(ConversationViewActivity conversation, String text) {
        ((EditText) conversation.findViewById(R.id.conversation_text)).setText(text);
        conversation.findViewById(R.id.conversation_send).performClick();
    }

    private static void menu(Activity activity, int item) {
        // Idling first lets the toolbar menu inflate; the assert requires the item to be handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0));
    }

    /** The texts of each row, "from|body|attachments|status", one row a line. */
    private static String listed(ConversationViewActivity conversation) {
        // Each row's TextViews are joined depth-first, each followed by "|", e.g. "b3f2a9c1e|back
        // 3f2a9c1e|".
        ListView list = conversation.findViewById(R.id.conversation_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), rows);
            rows.append('\n');
        }
        return rows.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Any TextView subclass, such as a Button, counts as text; the recursion descends into
        // ViewGroups.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        } else {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the attachment shown with this name; returns the screen it starts. */
    private static Intent click(ConversationViewActivity conversation, String name) {
        ListView list = conversation.findViewById(R.id.conversation_list);
        // Clicks every attachment with this name in every row. If nothing starts an activity, the
        // result is null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup attachments = list.getAdapter().getView(i, null, list).findViewById(R.id.item_attachments);
            for (int j = 0; j < attachments.getChildCount(); j++) {
                if (name.equals(((TextView) attachments.getChildAt(j)).getText().toString())) {
                    attachments.getChildAt(j).performClick();
                }
            }
        }
        return shadowOf(conversation).getNextStartedActivity();
    }

    private String status(Activity activity, int state) {
        // The conv_status string formatted with b's id and the given state's text, matching how a
        // row shows status.
        return activity.getString(R.string.conv_status, b, activity.getString(state));
    }

    private JSONObject message(String text, int parts) throws Exception {
        // A command-1 message from b to a. Its client id is the text itself, and the body goes
        // under BODY_DATA.
        JSONObject header = new JSONObject().put("msg_from", b).put("number_of_bodyParts", parts).put("msg_type", 1)
                .put("creation_time", System.currentTimeMillis()).put("client_params", new JSONObject().put("client_id", text));
        return new JSONObject().put("cmd", 1).put("header", header)
                .put("recipients", new JSONArray().put(new JSONObject().put("rec_cashewnut_id", a))).put(Header.BODY_DATA, text);
    }

    private void subscribe() {
        TorrevexDataModel subscription = new TorrevexDataModel();
        subscription.setTorrevexId(email);
        subscription.setSubscriptionStatus("Active");
        // 86400000 ms is 24 hours, so the end date is tomorrow's date as yyyy-MM-dd in the default
        // time zone.
        subscription.setEndDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)));
        ProfileStore.getInstance().updateSubscriptionData(subscription);
    }

    private static File file(String name, String content) throws Exception {
        // A new temporary directory for each call, so repeated names such as "clip.mp4" never
        // clash.
        File file = new File(Files.createTempDirectory("share").toFile(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
