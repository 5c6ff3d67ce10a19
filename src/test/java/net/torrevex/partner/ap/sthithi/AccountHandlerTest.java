/*
 * Tests AccountHandler and SubscriptionHandler through ProfileStore and the contacts mapper, after
 * StandIn.point() runs before each test and the Robolectric TelephonyManager shadow is given a
 * device id. Every account name, email and device id comes from one random tag, so registrations
 * made by different tests cannot clash. signedInWithDevice must run register, isValidUser and
 * addDevice in that order, and tests that read the stored profile or subscription call it first.
 * The recipient test registers and adds a second account before signing in as the first.
 */
package net.torrevex.partner.ap.sthithi;

import static net.torrevex.partner.ap.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import net.torrevex.partner.ap.StandIn;
import net.torrevex.partner.ap.connection.ReceipientConnection;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.sthithi.connection.SubscriptionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountHandlerTest {

    private final AccountHandler handler = AccountHandler.getInstance();

    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own
     * eight-character tag (the first eight characters of a random UUID), and with it its own email
     * and device id.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    private final String email = "u" + tag + "@example.org";

    @Before
    public void pointAtStandIn() {
        StandIn.point();
        // The device id "imei" plus the tag is what addDevice reports for this test's device.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setDeviceId("imei" + tag);
    }

    /** Registers, signs in (storing the profile) and adds this device, as sign-up and sign-in do. */
    private void signedInWithDevice() {
        assertEquals(0, handler.register("Uma", "secret", "IN", "+919876543210", email));
        assertEquals(0, handler.isValidUser(email, "secret"));
        assertTrue(handler.addDevice(email));
    }

    @Test
    public void aDeviceAddedTwiceIsLookedUp() {
        signedInWithDevice();
        String deviceId = ProfileStore.getInstance().getTorrevexData().getDeviceId();

        // A second addDevice for the same device must still return true and leave the stored
        // device id unchanged.
        assertTrue(handler.addDevice(email));
        assertEquals(deviceId, ProfileStore.getInstance().getTorrevexData().getDeviceId());
    }

    @Test
    public void unknownUserAndWrongPasswordGiveTheirCodes() {
        // The "nobody" prefix gives an email that was never registered, and it is checked before
        // any register call; code 10203 needs the account to exist first.
        assertEquals(10202, handler.isValidUser("nobody" + email, "secret"));
        assertEquals(0, handler.register("Uma", "secret", "IN", "+919876543210", email));
        assertEquals(10203, handler.isValidUser(email, "wrong"));
    }

    @Test
    public void sendingNeedsAnActiveSubscriptionNotPastItsEnd() {
        signedInWithDevice();
        TorrevexDataModel paid = new TorrevexDataModel();
        paid.setTorrevexId(email);
        paid.setSubscriptionStatus("Active");
        // A status of "Active" with an end date in 2000 must still count as not subscribed.
        paid.setEndDate("2000-01-01 00:00:00");
        ProfileStore.getInstance().updateSubscriptionData(paid);
        assertFalse(SubscriptionHandler.getInstance().getSubscriptionStatusFromDB());

        // An end date of today at midnight must still count as subscribed, so the end day itself
        // is treated as within the subscription.
        paid.setEndDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00");
        ProfileStore.getInstance().updateSubscriptionData(paid);
        assertTrue(SubscriptionHandler.getInstance().getSubscriptionStatusFromDB());
    }

    @Test
    public void anUnknownRecipientBecomesAContact() throws Exception {
        String other = "o" + email;
        // The second account and its "ot" id must exist before the first user signs in and asks
        // for that id.
        assertEquals(0, handler.register("Otto", "pw", "DE", "+4915112345678", other));
        handler.addAccount("ot" + tag, other);
        signedInWithDevice();

        ReceipientConnection.getInstance().get("ot" + tag);
        // The contact's first name appears only after the get call, so the test waits for it
        // before asserting.
        await(() -> DBContactsMapper.getInstance().getContact("ot" + tag).getFirstName() != null);
        assertEquals("Otto", DBContactsMapper.getInstance().getContact("ot" + tag).getFirstName());
    }

    @Test
    public void aContactSyncTheServerRefusesIsNotReportedAsDone() {
        assertEquals(0, handler.register("Uma", "secret", "IN", "+919876543210", email));
        // With an empty list, the right password reports success and the wrong one must report
        // failure.
        assertTrue(handler.getAllContactsFromSthithi(email, "secret", new ArrayList<String>()));
        assertFalse(handler.getAllContactsFromSthithi(email, "wrong", new ArrayList<String>()));
    }
}
