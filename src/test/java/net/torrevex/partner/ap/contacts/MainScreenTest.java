/*
 * Drives the contacts and conversations pages of MainTabsActivity and its subclass
 * ContactTabsActivity under Robolectric, along with the suggestions, requests and contact-search
 * screens. signIn registers a handful of users through AccountHandler before each test and signs
 * one of them, me, in on this device. Each test seeds the local mappers or the DeviceContacts
 * provider, opens a screen through openContacts or Robolectric.buildActivity, and waits with await
 * until an adapter reaches a given count. It then reads rows, sticky headers and toasts through
 * the row, header and text helpers. The random tag keeps every user id, e-mail and device id
 * distinct between tests, and signOut resets RPCClientReceiver's static queue state.
 */
package net.torrevex.partner.ap.contacts;

import static net.torrevex.partner.ap.Await.await;
import static net.torrevex.partner.ap.Await.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.StandIn;
import net.torrevex.partner.ap.activities.ContactTabsActivity;
import net.torrevex.partner.ap.activities.MainTabsActivity;
import net.torrevex.partner.ap.activities.RequestsActivity;
import net.torrevex.partner.ap.activities.SuggestionsActivity;
import net.torrevex.partner.ap.activities.list.ConversationViewActivity;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.database.mapper.ContactSuggestionsMapper;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.connection.amqp.RPCClientReceiver;
import net.torrevex.partner.ap.contacts.ui.SingleContactSearch;
import net.torrevex.partner.ap.database.MessageStore;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.database.mappers.DBGroupsMapper;
import net.torrevex.partner.ap.fragments.ContactsFragment;
import net.torrevex.partner.ap.messaging.RawDevice;
import net.torrevex.partner.ap.model.BodyModel;
import net.torrevex.partner.ap.model.GroupModel;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.model.RecipientModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;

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
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The main screen's jobs, signed in as a fresh user against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The AccountHandler singleton from getInstance; signIn uses it to create every account the
     * tests rely on.
     */
    private final AccountHandler handler = AccountHandler.getInstance();
    /**
     * First eight characters of a random UUID, e.g. "3f2a9c1e". It is appended to each id and
     * e-mail so each test works with its own users.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private final String me = "me" + tag;
    private final String otto = "ot" + tag;
    /**
     * nextInt(89999999) gives 0..89999998, so the suffix is 10000000..99999998 and always has
     * eight digits. An example result is "+4915112345678".
     */
    private final String ottoPhone = "+49151" + (10000000 + new Random().nextInt(89999999));
    /**
     * Set by openContacts or by a test that builds MainTabsActivity itself; page() casts it to
     * MainTabsActivity.
     */
    private Activity activity;
    /**
     * Only the received-request test creates this second device for Otto; elsewhere it stays null
     * and signOut skips closing it.
     */
    private RawDevice ottoDevice;

    @After
    public void signOut() throws Exception {
        // RPCClientReceiver's reply queue name and message queues are static, so they are reset
        // here before the next test signs in again.
        RPCClientReceiver.setReplyQueueName("");
        RPCClientReceiver.getInstance().reSetMessageQueuse();
        if (ottoDevice != null) {
            ottoDevice.close();
        }
    }

    @Before
    public void signIn() {
        StandIn.point();
        // Gives the emulated phone a device id unique to this test; it must be set before
        // addDevice below reads the device.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("imei" + tag);
        // register returns 0 on success. Otto's number is the one later searched for by phone and
        // offered as a device-contact suggestion, and his e-mail is the one matched by e-mail.
        assertEquals(0, handler.register("Otto", "pw", "DE", ottoPhone, "o" + tag + "@example.org"));
        assertTrue(handler.addAccount(otto, "o" + tag + "@example.org"));
        // Three more users whose display names pull-to-refresh must fetch; their ids are "ca",
        // "ha" and "le" followed by the tag.
        for (String[] user : new String[][] {{"Carmen Ruiz", "ca"}, {"Hana Ito", "ha"}, {"Lena Voss", "le"}}) {
            assertEquals(0, handler.register(user[0], "pw", "ES", "+3461" + (10000000 + new Random().nextInt(89999999)), user[1] + tag + "@example.org"));
            assertTrue(handler.addAccount(user[1] + tag, user[1] + tag + "@example.org"));
        }
        String email = "m" + tag + "@example.org";
        // Only Mia goes through isValidUser and addDevice as well, which makes her account, id me,
        // the one signed in on this device.
        assertEquals(0, handler.register("Mia", "secret", "IN", "+9198" + (10000000 + new Random().nextInt(89999999)), email));
        assertEquals(0, handler.isValidUser(email, "secret"));
        assertTrue(handler.addDevice(email));
        assertTrue(handler.addAccount(me, email));
    }

    @Test
    public void listShowsContactsUnderTheirLettersAndTheRequestsRow() throws Exception {
        // Inserted bob before Alice, so the sorted order seen below comes from the list and not
        // from insertion.
        DBContactsMapper.getInstance().insert("bo" + tag, "bob", null, null);
        DBContactsMapper.getInstance().insert("al" + tag, "Alice", null, null);
        ContactMessageModel request = new ContactMessageModel();
        request.setFrom(otto);
        request.setTo(me);
        // A contact request from Otto to me, stored locally, that the first row should count as 1.
        ContactMessageMapper.getInstance().insert(request);

        StickyListHeadersListView list = openContacts(new Intent(app(), MainTabsActivity.class));
        // Two fixed rows come first (position 0 shows the request count), so two contacts make a
        // count of 4.
        await(() -> list.getAdapter().getCount() == 4);

        assertEquals("1", text(row(list, 0), R.id.request_count));
        assertEquals("Alice", text(row(list, 2), R.id.name));
        // Headers keep each name's own first letter and case, so Alice sits under "A" and bob
        // under "b".
        assertEquals("A", text(header(list, 2), R.id.text1));
        assertEquals("bob", text(row(list, 3), R.id.name));
        assertEquals("b", text(header(list, 3), R.id.text1));
    }

    @Test
    public void pullToRefreshTakesNewNamesFromTheServerAndKeepsTheLetterOrder() throws Exception {
        // The old names sort as Adam, Bea, Yan, Zoe, which is otto, ha, le, ca. The server names
        // sort as Carmen, Hana, Lena, Otto, which is ca, ha, le, otto, so a refresh must re-sort
        // the rows as well as rename them.
        String[][] names = {{otto, "Adam old"}, {"ca" + tag, "Zoe old"}, {"ha" + tag, "Bea old"}, {"le" + tag, "Yan old"}};
        for (String[] contact : names) {
            DBContactsMapper.getInstance().insert(contact[0], contact[1], null, null);
        }
        StickyListHeadersListView list = openContacts(new Intent(app(), MainTabsActivity.class));
        await(() -> list.getAdapter().getCount() == 6);

        SwipeRefreshLayout swipe = contacts().getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        // Pulls three times by calling the listener read from the layout's private mListener
        // field. inLetterOrder also checks the row count, so a repeated pull that duplicated rows
        // would fail.
        for (int pull = 0; pull < 3; pull++) {
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            await(() -> inLetterOrder(list, "Carmen Ruiz", "Hana Ito", "Lena Voss", "Otto"));
            // Waits again after the order is reached, so a late update from the same refresh that
            // reorders or adds rows is still caught by the assert.
            Thread.sleep(300);
            idle();
            assertTrue(inLetterOrder(list, "Carmen Ruiz", "Hana Ito", "Lena Voss", "Otto"));
        }
        // The refresh also fills in Otto's phone, which was inserted as null.
        assertEquals(ottoPhone, DBContactsMapper.getInstance().getContact(otto).getPhone());
    }

    @Test
    public void addByIdRefusesAnUnknownIdThenStoresTheContact() throws Exception {
        StickyListHeadersListView list = openContacts(new Intent(app(), MainTabsActivity.class));
        // With no contacts stored, only the two fixed rows are present.
        await(() -> list.getAdapter().getCount() == 2);

        addById("nobody" + tag);
        // An unknown id ends with the not-exist toast and adds no row.
        await(() -> app().getString(R.string.message_compose_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        addById(otto);
        await(() -> list.getAdapter().getCount() == 3);
        // The row shows Otto's server display name rather than the id typed in.
        assertEquals("Otto", text(row(list, 2), R.id.name));
        addById(otto);
        // Checked without await, so the already-added toast must appear within the click itself.
        assertEquals(app().getString(R.string.already_added_contact), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchByPhoneSendsARequest() throws Exception {
        openContacts(new Intent(app(), MainTabsActivity.class));
        contacts().getView().findViewById(R.id.fab).performClick();
        // The fab opens its menu first; the phone/e-mail entry then starts SingleContactSearch,
        // which is captured as the next started activity.
        contacts().getView().findViewById(R.id.fab_add_by_phone_email).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleContactSearch.class.getName(), next.getComponent().getClassName());

        SingleContactSearch search = Robolectric.buildActivity(SingleContactSearch.class, next).setup().get();
        ((EditText) search.findViewById(R.id.search_contact)).setText(ottoPhone.replace("+49", "0049 "));
        // The query is typed as "0049 " plus the rest of the number, e.g. "0049 15112345678", and
        // exactly one match is still expected.
        search.findViewById(R.id.search_button).performClick();
        ListView results = search.findViewById(R.id.search_results);
        await(() -> results.getAdapter().getCount() == 1);
        View user = results.getAdapter().getView(0, null, results);
        // Each result row shows "name (id)".
        assertEquals("Otto (" + otto + ")", text(user, R.id.contact_names));
        user.findViewById(R.id.inviteButton).performClick();

        assertEquals(app().getString(R.string.req_sent), ShadowToast.getTextOfLatestToast());
        // The request header stored under local id "1" gets a server id once the request has gone
        // out; its recipient must be Otto.
        await(() -> ContactMessageMapper.getInstance().getContactHeaderById("1", true).getServerId() != null);
        assertEquals(otto, ContactMessageMapper.getInstance().getContactHeaderById("1", true).getTo());
    }

    @Test
    public void suggestionsFromDeviceContactsInviteAUser() throws Exception {
        // Registers DeviceContacts under the contacts authority, so the suggestions screen reads
        // this one fake person.
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        // Puts a space after the first six characters, e.g. "+49151 12345678", and the suggestion
        // must still resolve to Otto.
        DeviceContacts.phone = ottoPhone.substring(0, 6) + " " + ottoPhone.substring(6);
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_CONTACTS);

        SuggestionsActivity suggestions = Robolectric.buildActivity(SuggestionsActivity.class).setup().get();
        // The first fragment's root view is the suggestions ListView.
        ListView list = (ListView) suggestions.getSupportFragmentManager().getFragments().get(0).getView();
        // The adapter can be null until loading finishes, so both conditions are polled together.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Otto", text(row, R.id.contact_names));
        row.findViewById(R.id.inviteButton).performClick();

        // Inviting leaves the stored suggestion with acceptance status 0 and stores a request
        // header addressed to Otto.
        assertEquals(0, ContactSuggestionsMapper.getInstance().getSuggestions().get(0).getAcceptanceStatus());
        await(() -> ContactMessageMapper.getInstance().getContactHeaderById("1", true) != null);
        assertEquals(otto, ContactMessageMapper.getInstance().getContactHeaderById("1", true).getTo());
    }

    @Test
    public void aReceivedRequestIsCountedAcceptedAndSeenOnBothSides() throws Exception {
        StickyListHeadersListView list = openContacts(new Intent(app(), MainTabsActivity.class));
        await(() -> list.getAdapter().getCount() == 2);
        ottoDevice = new RawDevice(otto);
        // Otto's own device sends a contact request, command 3 with status 0, from otto to me,
        // just as the server would receive it from him.
        ottoDevice.request(new JSONObject().put("cmd", 3).put("id", "").put("from", otto).put("to", me).put("status", 0));

        await(() -> "1".equals(text(row(list, 0), R.id.request_count)));
        // Position 0 is the request-count row; clicking it starts RequestsActivity.
        list.getWrappedList().performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestsActivity.class.getName(), next.getComponent().getClassName());
        RequestsActivity requests = Robolectric.buildActivity(RequestsActivity.class, next).setup().get();
        ListView pending = requests.findViewById(R.id.requests_list);
        assertEquals(1, pending.getAdapter().getCount());
        pending.getAdapter().getView(0, null, pending).findViewById(R.id.request_accept).performClick();

        // The accept must reach Otto's device as a contact_header push whose header status is 1.
        assertEquals(1, ottoDevice.push("contact_header", "\"status\":1").getJSONObject("header").getInt("status"));
        // Accepting both adds Otto as a contact row and empties the pending list.
        await(() -> list.getAdapter().getCount() == 3 && pending.getAdapter().getCount() == 0);
        assertEquals("Otto", text(row(list, 2), R.id.name));
        // With no requests left, the count shows the none string instead of a number.
        assertEquals(app().getString(R.string.none), text(row(list, 0), R.id.request_count));
    }

    @Test
    public void aGroupOfTheSelectedContactsOpensItsConversation() throws Exception {
        DBContactsMapper.getInstance().insert("bo" + tag, "bob", null, null);
        DBContactsMapper.getInstance().insert("al" + tag, "Alice", null, null);
        StickyListHeadersListView list = openContacts(new Intent(app(), MainTabsActivity.class));
        await(() -> list.getAdapter().getCount() == 4);

        for (int position = 2; position < 4; position++) {
            // Long-clicks both contact rows (positions 2 and 3) to start the action mode and
            // select them.
            list.getWrappedList().getOnItemLongClickListener().onItemLongClick(list.getWrappedList(), null, position, position);
        }
        // mActionMode is read straight from the fragment to trigger the create-group action.
        contacts().mActionMode.getMenu().performIdentifierAction(R.id.createpGroup, 0);

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationViewActivity.class.getName(), next.getComponent().getClassName());
        String groupId = next.getStringExtra("groupId");
        // A group conversation uses the group id as its thread id.
        assertEquals(groupId, next.getStringExtra("threadId"));
        GroupModel group = DBGroupsMapper.getInstance().getGroup(groupId, true);
        // The generated name counts only the two selected contacts, not me.
        assertEquals("2 Recipients", group.getGroupName());
        // Members list me first, then bob before Alice, which is the reverse of their row order.
        assertEquals("[\"" + me + "\",\"bo" + tag + "\",\"al" + tag + "\"]", group.getMembers().toString());
    }

    @Test
    public void searchFiltersByNameOrIdAndAClearedQueryRestores() throws Exception {
        DBContactsMapper.getInstance().insert("bo" + tag, "bob", null, null);
        // Alice's id starts with "xal". Hex tags never contain "x", so only her row can match
        // "XA".
        DBContactsMapper.getInstance().insert("xal" + tag, "Alice", null, null);
        StickyListHeadersListView list = openContacts(new Intent(app(), MainTabsActivity.class));
        await(() -> list.getAdapter().getCount() == 4);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("XA", false);
        // The query is uppercase and matches the lowercase id, not the name, and the fixed rows
        // drop out while filtering. It is asserted without await, so filtering runs at once on the
        // query change.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alice", text(row(list, 0), R.id.name));
        search.setQuery("", false);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void sharedTextGoesToTheConversationOfThePickedContact() throws Exception {
        DBContactsMapper.getInstance().insert(otto, "Otto", null, null);
        // The share text travels as an intent extra keyed by the share_text string; openContacts
        // keeps ContactTabsActivity for it.
        Intent share = new Intent(app(), ContactTabsActivity.class).putExtra(app().getString(R.string.share_text), "hello");
        StickyListHeadersListView list = openContacts(share);
        await(() -> list.getAdapter().getCount() == 3);

        list.getWrappedList().performItemClick(null, 2, 2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationViewActivity.class.getName(), next.getComponent().getClassName());
        // Picking a contact forwards the shared text to that contact's conversation.
        assertEquals(otto, next.getStringExtra("to"));
        assertEquals("hello", next.getStringExtra("forwarded_message"));
    }

    @Test
    public void conversationsPageListsAStoredThreadAndOpensItAndTheSubscriptionIsFetched() throws Exception {
        DBContactsMapper.getInstance().insert(otto, "Otto", null, null);
        MessageModel message = new MessageModel();
        HeaderModel header = new HeaderModel();
        header.setMessageFrom(otto);
        header.setCreationTime(System.currentTimeMillis());
        message.setHeaderModel(header);
        RecipientModel recipient = new RecipientModel();
        recipient.setRecepientCashewnutId(me);
        Vector<RecipientModel> recipients = new Vector<>();
        recipients.add(recipient);
        message.setReceipient(recipients);
        BodyModel body = new BodyModel();
        body.setBody("see you");
        message.setBodyModel(body);
        // Saves one message from Otto to me directly in the message store, so the conversations
        // page has one thread to list.
        new MessageStore().saveMessage(message);

        activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        // Built without switching the pager, so page() looks up the conversations fragment among
        // those already attached.
        ListView threads = (ListView) page(MainTabsActivity.ConversationsFragment.class).getView();
        await(() -> threads.getAdapter().getCount() == 1);
        View row = threads.getAdapter().getView(0, null, threads);
        // The row shows the contact's stored name from DBContactsMapper and the message body.
        assertEquals("Otto", text(row, android.R.id.text1));
        assertEquals("see you", text(row, android.R.id.text2));

        threads.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(otto, next.getStringExtra("to"));
        // The thread id joins both ids with a comma, me first, e.g. "me3f2a9c1e,ot3f2a9c1e".
        assertEquals(me + "," + otto, next.getStringExtra("threadId"));
        // The subscription status for this fresh user is fetched in the background and reads
        // "Expired".
        await(() -> "Expired".equals(ProfileStore.getInstance().getTorrevexData().getSubscriptionStatus()));
    }

    /** The device's contacts: one person, Otto, with the phone numbers and e-mails listed (comma-separated). */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Comma-separated numbers for person "7". Each test sets it before the screen queries,
         * since query calls isEmpty on it.
         */
        static String phone;
        /**
         * Comma-separated e-mails; suggestedFrom resets it to empty after use.
         */
        static String emails = "";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The people query returns one person, id "7", named "Otto Device". The tests expect
            // "Otto", so the suggestion shows the server's name.
            if (uri.getPath().equals("/contacts")) {
                MatrixCursor people = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
                people.addRow(new Object[]{"7", "Otto Device", "1"});
                return people;
            }
            // Every other uri gets a data1 cursor. It is filled only for the phones or e-mails
            // path when the first selection argument is person "7".
            MatrixCursor data = new MatrixCursor(new String[]{"data1"});
            if (uri.getPath().equals("/data/phones") && args[0].equals("7") && !phone.isEmpty()) {
                // E.g. "110,112,+4915112345678" gives three rows, and only the third belongs to a
                // registered user.
                for (String number : phone.split(",")) {
                    data.addRow(new Object[]{number});
                }
            }
            if (uri.getPath().equals("/data/emails") && args[0].equals("7") && !emails.isEmpty()) {
                for (String email : emails.split(",")) {
                    data.addRow(new Object[]{email});
                }
            }
            // Returns an empty cursor for any other path or person.
            return data;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining overrides change nothing and return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private StickyListHeadersListView openContacts(Intent intent) {
        // Picks the activity class from the intent's component name, so a share intent keeps
        // ContactTabsActivity.
        Class<? extends MainTabsActivity> type = intent.getComponent().getClassName().equals(ContactTabsActivity.class.getName())
                ? ContactTabsActivity.class : MainTabsActivity.class;
        activity = Robolectric.buildActivity(type, intent).setup().get();
        // Each idle lets the posted fragment and pager work run before the next step.
        idle();
        if (type == MainTabsActivity.class) {
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
            idle();
        }
        // The contacts list lives under R.id.list inside the contacts fragment's view.
        return contacts().getView().findViewById(R.id.list);
    }

    private void addById(String id) {
        // The fab must open before its add-by-id entry can show the dialog, which is taken as the
        // latest dialog.
        contacts().getView().findViewById(R.id.fab).performClick();
        contacts().getView().findViewById(R.id.fab_add_by_id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_contact)).setText(id);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
    }

    private ContactsFragment contacts() {
        return (ContactsFragment) page(ContactsFragment.class);
    }

    /**
     * Returns the first attached fragment of the given type, or fails with an AssertionError
     * naming it.
     */
    private Fragment page(Class<?> type) {
        for (Fragment f : ((MainTabsActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** The contact rows after the two static ones hold exactly these names, each under its first letter. */
    private static boolean inLetterOrder(StickyListHeadersListView list, String... names) {
        // Two fixed rows come first, so four names need exactly six rows; extra or missing rows
        // fail at once.
        if (list.getAdapter().getCount() != names.length + 2) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            // Each name must match its row, and the header must be the name's first character,
            // case kept, e.g. "bob" under "b".
            if (!names[i].equals(text(row(list, i + 2), R.id.name))
                    || !names[i].substring(0, 1).equals(text(header(list, i + 2), R.id.text1))) {
                return false;
            }
        }
        return true;
    }

    private static View row(StickyListHeadersListView list, int position) {
        // Builds a fresh view each time (convertView null), so the values reflect the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list.getWrappedList());
    }

    private static View header(StickyListHeadersListView list, int position) {
        // The wrapped adapter is cast back to StickyListHeadersAdapter to reach its header views.
        return ((StickyListHeadersAdapter) list.getAdapter()).getHeaderView(position, null, list.getWrappedList());
    }

    private static String text(View view, int id) {
        // Throws if the view lacks that id or it is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void suggestionsTakeTheThirdPhoneNumberOfADeviceContact() throws Exception {
        // The first two numbers belong to no user; Otto is found only through the third.
        assertEquals("Otto", suggestedFrom("110,112," + ottoPhone, ""));
    }

    @Test
    public void suggestionsTakeTheThirdEmailOfADeviceContact() throws Exception {
        // The first two addresses are unregistered, and the third is Otto's registered e-mail.
        assertEquals("Otto", suggestedFrom("", "x1" + tag + "@example.org,x2" + tag + "@example.org,o" + tag + "@example.org"));
    }

    /** The one suggestion made from the device contact's numbers and e-mails, or "" when there is none. */
    private String suggestedFrom(String phones, String emails) throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        DeviceContacts.phone = phones;
        DeviceContacts.emails = emails;
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        SuggestionsActivity suggestions = Robolectric.buildActivity(SuggestionsActivity.class).setup().get();
        ListView list = (ListView) suggestions.getSupportFragmentManager().getFragments().get(0).getView();
        // Waits only for the adapter to exist, not for a count, so zero suggestions yields "".
        await(() -> list.getAdapter() != null);
        // Resets e-mails so the next test that uses the provider starts with none.
        DeviceContacts.emails = "";
        // Returns the name only when exactly one suggestion is shown.
        return list.getAdapter().getCount() == 1 ? text(list.getAdapter().getView(0, null, list), R.id.contact_names) : "";
    }

    @Test
    public void aReloadWhenTheTabShowsChangesTheRowsOnlyOnTheMainThread() throws Exception {
        DBContactsMapper.getInstance().insert("bo" + tag, "bob", null, null);
        StickyListHeadersListView list = openContacts(new Intent(app(), MainTabsActivity.class));
        await(() -> list.getAdapter().getCount() == 3);

        // Marking the tab visible starts a reload of the contacts.
        contacts().setUserVisibleHint(true);
        // Waits up to 500 × 10 ms, about 5 s, for the reload to post work to the still-paused main
        // looper.
        for (int wait = 0; wait < 500 && shadowOf(Looper.getMainLooper()).isIdle(); wait++) {
            Thread.sleep(10);
        }
        // The posted work has not run yet, so the row count must still be 3. The rows change only
        // once the main thread runs it.
        assertEquals(3, list.getAdapter().getCount());
        await(() -> inLetterOrder(list, "bob"));
    }
}
