package net.torrevex.partner.ap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void authKeyPartsAreStandardBase64OnOneLine() {
        byte[] key = "someone@example.org:a-password-long-enough-to-pass-one-mime-line-of-76-characters".getBytes();
        String encoded = Base64.toBase64(key, true);
        assertFalse(encoded.contains("\n") || encoded.contains("\r"));
        assertEquals(java.util.Base64.getEncoder().encodeToString(key), encoded);
        assertEquals(encoded, Base64.encode(key));
    }

    @Test
    public void bothSidesOfAConversationGetTheSameThreadId() {
        assertEquals(ThreadIdGenerator.getThreadId("alice", Collections.singletonList("bob")),
                ThreadIdGenerator.getThreadId("bob", Collections.singletonList("alice")));
        assertEquals(ThreadIdGenerator.getThreadId("carol", Arrays.asList("alice", "bob")),
                ThreadIdGenerator.getThreadId("bob", Arrays.asList("carol", "alice")));
    }

    @Test
    public void notificationsReachEachObserverOnceOnTheMainThread() throws Exception {
        final List<Thread> calls = new ArrayList<>();
        NotificationCenter.NotificationCenterDelegate observer = new NotificationCenter.NotificationCenterDelegate() {
            @Override
            public void didReceivedNotification(int id, Object... args) {
                calls.add(Thread.currentThread());
            }
        };
        NotificationCenter.getInstance().addObserver(observer, NotificationCenter.updateGroup);
        NotificationCenter.getInstance().addObserver(observer, NotificationCenter.updateGroup);

        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGroup, "group");
            }
        });
        receiver.start();
        receiver.join();
        assertEquals(0, calls.size());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), calls);
    }
}
