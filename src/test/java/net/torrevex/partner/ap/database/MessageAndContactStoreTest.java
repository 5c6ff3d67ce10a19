package net.torrevex.partner.ap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.database.mappers.DBHeaderMapper;
import net.torrevex.partner.ap.database.mappers.DBRecipientMapper;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.BodyModel;
import net.torrevex.partner.ap.model.ContactsModel;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.model.RecipientModel;
import net.torrevex.partner.ap.util.NotificationCenter;
import net.torrevex.partner.ap.util.ThreadIdGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageAndContactStoreTest {

    @Test
    public void aSavedMessageIsFoundByItsThreadFromEitherSide() {
        MessageModel message = new MessageModel();
        HeaderModel header = new HeaderModel();
        header.setMessageFrom("alice");
        message.setHeaderModel(header);
        RecipientModel to = new RecipientModel();
        to.setRecepientCashewnutId("bob");
        message.getReceipient().add(to);
        BodyModel body = new BodyModel();
        body.setBody("hello bob");
        message.setBodyModel(body);

        int id = new MessageStore().saveMessage(message);

        assertNotEquals(-1, id);
        assertEquals(id, header.getLocalHeaderId());
        String thread = ThreadIdGenerator.getThreadId("bob", Collections.singletonList("alice"));
        List<HeaderModel> found = DBHeaderMapper.getInstance().getConversationViewHeaders(thread);
        assertEquals(1, found.size());
        assertEquals("", found.get(0).getClientParams());
        assertEquals("bob", DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(id).get(0).getRecepientCashewnutId());
        assertEquals("hello bob", new BodyStore().getBody(id));

        new MessageStore().removeMessageByHeaderId(found.get(0));
        assertTrue(DBHeaderMapper.getInstance().getConversationViewHeaders(thread).isEmpty());
        assertNull(new BodyStore().getBody(id));
    }

    @Test
    public void onlyPendingRequestsToThisAccountAreCountedAndEachChangeIsPosted() {
        AccountsModel account = new AccountsModel();
        account.setCashewnutId("me");
        DBAccountsMapper.getInstance().insert(account);
        final List<Object> posted = new ArrayList<>();
        NotificationCenter.NotificationCenterDelegate observer = (id, args) -> posted.add(args[0]);
        NotificationCenter.getInstance().addObserver(observer, NotificationCenter.updateRequests);

        ContactMessageModel incoming = request("carol", "me");
        ContactMessageMapper.getInstance().insert(incoming);
        ContactMessageMapper.getInstance().insert(request("me", "dave"));
        assertEquals(1, pendingCount());
        assertSame(incoming, posted.get(0));

        incoming.setServerId("s1");
        ContactMessageMapper.getInstance().update(incoming, String.valueOf(incoming.getLocalId()), true);
        incoming.setStatus(1);
        ContactMessageMapper.getInstance().update(incoming, "s1", false);
        assertEquals(0, pendingCount());
        assertEquals(4, posted.size());
    }

    @Test
    public void contactListHoldsNamedContactsByNameAndLookupsNeverGiveNull() {
        DBContactsMapper contacts = DBContactsMapper.getInstance();
        contacts.insert("c1", "zoe", null, null);
        contacts.insert("c2", "", null, null);
        contacts.insert("c3", "Adam", "555", null);
        contacts.update("c2", "bea", null, null);

        List<String> names = new ArrayList<>();
        for (ContactsModel c : contacts.getContactNameAndIDList()) names.add(c.getFirstName());
        assertEquals(List.of("Adam", "bea", "zoe"), names);
        assertNull(contacts.getContact("unknown").getFirstName());
    }

    private static ContactMessageModel request(String from, String to) {
        ContactMessageModel m = new ContactMessageModel();
        m.setFrom(from);
        m.setTo(to);
        return m;
    }

    private static int pendingCount() {
        Cursor c = ContactMessageMapper.getInstance().getRequestMessageList(0);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
