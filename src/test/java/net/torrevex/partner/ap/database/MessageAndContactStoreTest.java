/*
 * Checks under Robolectric how contact messages are counted as pending requests and which changes
 * are posted. The test stores an account "me" and registers an updateRequests observer that
 * records each notification's first argument. It inserts one request addressed to "me" and one
 * sent from "me", then gives the incoming request a server id and status 1. It expects the pending
 * count to go from 1 to 0 and four posts in all.
 */
package net.torrevex.partner.ap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.Cursor;

import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.util.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageAndContactStoreTest {

    @Test
    public void onlyPendingRequestsToThisAccountAreCountedAndEachChangeIsPosted() {
        AccountsModel account = new AccountsModel();
        account.setCashewnutId("me");
        DBAccountsMapper.getInstance().insert(account);
        final List<Object> posted = new ArrayList<>();
        // The observer keeps only args[0], so assertSame below can check that the posted object is
        // the very model that was inserted.
        NotificationCenter.NotificationCenterDelegate observer = (id, args) -> posted.add(args[0]);
        NotificationCenter.getInstance().addObserver(observer, NotificationCenter.updateRequests);

        ContactMessageModel incoming = request("carol", "me");
        ContactMessageMapper.getInstance().insert(incoming);
        ContactMessageMapper.getInstance().insert(request("me", "dave"));
        // Expects 1: the request addressed to "me" is counted, and the one sent from "me" is not.
        assertEquals(1, pendingCount());
        assertSame(incoming, posted.get(0));

        incoming.setServerId("s1");
        // The first update passes the local id as a string with true, and the second passes the
        // server id "s1" with false. With the two inserts this makes the four posts asserted
        // below.
        ContactMessageMapper.getInstance().update(incoming, String.valueOf(incoming.getLocalId()), true);
        incoming.setStatus(1);
        ContactMessageMapper.getInstance().update(incoming, "s1", false);
        assertEquals(0, pendingCount());
        assertEquals(4, posted.size());
    }

    private static ContactMessageModel request(String from, String to) {
        ContactMessageModel m = new ContactMessageModel();
        m.setFrom(from);
        m.setTo(to);
        return m;
    }

    /**
     * Opens the request cursor only for its row count and closes it in finally, so the cursor is
     * released even if getCount throws.
     */
    private static int pendingCount() {
        Cursor c = ContactMessageMapper.getInstance().getRequestMessageList(0);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
