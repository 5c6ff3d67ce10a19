/*
 * Drives the settings screen and the activities reached from it end to end under Robolectric,
 * against the server selected by StandIn.point(). Before each test, signIn() registers a new user
 * whose email, number and ids derive from a random tag, logs in, and registers two device ids for
 * that user; closeQueues() resets RPC reply state afterwards. Robolectric does not launch started
 * activities itself, so tests build each next screen from the started intent and feed results back
 * by hand through ShadowActivity. Asynchronous server work is waited on with await() and idle(),
 * and receive() seeds a message on the server over a bare AMQP connection.
 */
package net.torrevex.partner.ap.settings;

import static net.torrevex.partner.ap.Await.await;
import static net.torrevex.partner.ap.Await.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.StandIn;
import net.torrevex.partner.ap.activities.DeviceList;
import net.torrevex.partner.ap.activities.Diagnosis;
import net.torrevex.partner.ap.activities.EditPhoneNumberActivity;
import net.torrevex.partner.ap.activities.EditUserNameActivity;
import net.torrevex.partner.ap.activities.MainSettingsActivity;
import net.torrevex.partner.ap.activities.MainTabsActivity;
import net.torrevex.partner.ap.activities.ReportActivity;
import net.torrevex.partner.ap.activities.list.Info;
import net.torrevex.partner.ap.connection.amqp.RPCClientReceiver;
import net.torrevex.partner.ap.database.BodyStore;
import net.torrevex.partner.ap.database.InAppBillingStore;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.SettingsStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.database.mappers.DBHeaderMapper;
import net.torrevex.partner.ap.fragments.SigninFragment;
import net.torrevex.partner.ap.inappbilling.InAppBillingActivity;
import net.torrevex.partner.ap.model.InAppBillingModel;
import net.torrevex.partner.ap.model.SettingsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.sthithi.connection.SubscriptionHandler;
import net.torrevex.partner.ap.util.NotificationCenter;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, profile and the screens below them, signed in as a fresh user against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One shared AccountHandler makes the direct server calls used both to set up the user and to
     * check what the app changed on the server.
     */
    private final AccountHandler handler = AccountHandler.getInstance();
    /**
     * An eight-character random tag keeps each run's email, cashewnut id, sender id and device ids
     * unique, so tests do not collide with earlier registrations on the same server.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private final String me = "me" + tag;
    private final String email = "m" + tag + "@example.org";

    @Before
    public void signIn() {
        StandIn.point();
        // register returns 0 on success; the number is +9198 followed by a random value from
        // 10000000 to 99999998, so it always has eight digits after the prefix.
        assertEquals(0, handler.register("Mia Sun", "secret", "IN", "+9198" + (10000000 + new Random().nextInt(89999999)), email));
        assertEquals(0, handler.isValidUser(email, "secret"));
        // The id registered last, imei plus tag, stays set on the telephony shadow, so the app
        // runs as that device and the other one is what DeviceList later shows.
        device("other" + tag);
        device("imei" + tag);
    }

    @After
    public void closeQueues() {
        // The reply queue name is static and the receiver is a shared instance, so both are reset
        // to keep one test's RPC state from leaking into the next.
        RPCClientReceiver.setReplyQueueName("");
        RPCClientReceiver.getInstance().reSetMessageQueuse();
    }

    @Test
    public void eachSettingIsSavedAndShownAgain() throws Exception {
        Activity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_settings);
        // The menu item starts settings for a result with the SETTINGS request code; that intent
        // is replayed into a new MainSettingsActivity.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CashewnutActivity.SETTINGS, started.requestCode);
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, started.intent).setup().get();
        ((SeekBar) settings.findViewById(R.id.priority_spinner)).setProgress(80);
        for (int id : new int[] {R.id.rectraction_Checkbox, R.id.ack_Checkbox, R.id.expiry_checkbox, R.id.autoresponse_checkbox,
                R.id.play_sound_checkbox, R.id.vibrate_checkbox}) {
            ((SwitchCompat) settings.findViewById(id)).setChecked(true);
        }
        ((EditText) settings.findViewById(R.id.auto_response)).setText("Away");
        ((Spinner) settings.findViewById(R.id.hibernate_spinner)).setSelection(3);
        // Leaving saves the settings; the values are then read back both from SettingsStore and
        // from a newly opened screen.
        settings = leaveAndReopen(settings);

        SettingsModel saved = new SettingsStore().getSettingsData();
        // The stored fields in order; the expiry switch was turned on with no minutes entered, and
        // the -1 expiry values here and the unchecked switch below show that it was not kept.
        assertEquals("0 3 1 -1 -1 1 Away 3 3 -1 English", saved.getPriority() + " " + saved.getRestricted() + " " + saved.getAcknowledge()
                + " " + saved.getExpiryStatus() + " " + saved.getExpiryMinuts() + " " + saved.getAutoResponseStatus() + " "
                + saved.getAutoResponseMessage() + " " + saved.getPlaySound() + " " + saved.getHibernationTime() + " "
                + saved.getRememberStatus() + " " + saved.getLanguage());
        // The seek bar set to 80 comes back at 85 with the highest-priority label, while the store
        // holds priority 0.
        assertEquals(85, ((SeekBar) settings.findViewById(R.id.priority_spinner)).getProgress());
        assertEquals(app().getString(R.string.settings_highest), text(settings, R.id.seek_thumb));
        assertTrue(((SwitchCompat) settings.findViewById(R.id.rectraction_Checkbox)).isChecked());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.vibrate_checkbox)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.expiry_checkbox)).isChecked());
        assertEquals("Away", text(settings, R.id.auto_response));
        assertEquals(3, ((Spinner) settings.findViewById(R.id.hibernate_spinner)).getSelectedItemPosition());

        ((SwitchCompat) settings.findViewById(R.id.expiry_checkbox)).setChecked(true);
        ((EditText) settings.findViewById(R.id.expiry_minuts)).setText("15");
        // With minutes entered, the expiry setting now survives a save and reopen and reads 15 in
        // both places.
        settings = leaveAndReopen(settings);
        assertEquals(15, new SettingsStore().getSettingsData().getExpiryMinuts());
        assertEquals("15", text(settings, R.id.expiry_minuts));
    }

    @Test
    public void changePasswordChecksOldAndRepeatThenChangesItOnTheServer() throws Exception {
        MainSettingsActivity settings = open();
        settings.findViewById(R.id.changepass_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The same dialog is reused for all three attempts: a wrong old password and then a
        // mismatched repeat each only produce a toast, and the third attempt goes to the server.
        passwords(dialog, "wrong", "newpw", "newpw");
        assertEquals(app().getString(R.string.edit_old_password_not_match), ShadowToast.getTextOfLatestToast());
        passwords(dialog, "secret", "newpw", "newpx");
        assertEquals(app().getString(R.string.edit_new_repeat_passwords_not_same), ShadowToast.getTextOfLatestToast());
        passwords(dialog, "secret", "newpw", "newpw");
        // Success is reported only after the server call completes, so the toast is awaited rather
        // than asserted at once.
        await(() -> app().getString(R.string.edit_password_changed_successfully).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("newpw", ProfileStore.getInstance().getTorrevexData().getPassword());
        assertEquals(CashewnutActivity.SETTINGS, shadowOf(settings).getResultCode());
        // After the change the server rejects the old password with a non-zero code and accepts
        // the new one with 0.
        assertEquals(10203, handler.isValidUser(email, "secret"));
        assertEquals(0, handler.isValidUser(email, "newpw"));
    }

    @Test
    public void deviceListShowsTheOtherDeviceAndDeactivatesIt() throws Exception {
        MainSettingsActivity settings = open();
        // The device count is filled in asynchronously; of the two devices added in signIn(), one
        // is expected here.
        await(() -> "1".equals(text(settings, R.id.no_of_devices)));
        settings.findViewById(R.id.no_of_devices).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        DeviceList devices = Robolectric.buildActivity(DeviceList.class, started.intent).setup().get();
        ListView list = devices.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        // row() builds the first row from the adapter, so it reflects the adapter's current data.
        assertEquals("active", text(row(list), android.R.id.text2));

        // Clicking the row opens a choice dialog whose first item deactivates the device; the
        // row's status is then awaited.
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> "inactive".equals(text(row(list), android.R.id.text2)));
        devices.onBackPressed();
        assertEquals(CashewnutActivity.DEVICELIST, shadowOf(devices).getResultCode());
        // The DeviceList result is delivered back to settings by hand, after which the shown count
        // drops to 0.
        shadowOf(settings).receiveResult(started.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        assertEquals("0", text(settings, R.id.no_of_devices));
        String other = handler.getDeviceList(email, me).getJSONArray("devices").toString();
        // The server's device JSON must show the other device's entry as inactive; the two
        // alternatives allow either key order, and [^}]* keeps both matches inside one JSON
        // object.
        assertTrue(other, other.matches(".*other" + tag + "[^}]*inactive.*|.*inactive[^}]*other" + tag + ".*"));
    }

    @Test
    public void completeLogoutEmptiesTheStoresAndReturnsToSignIn() throws Exception {
        // A local contact is inserted first so the test can see logout empty the contacts table.
        DBContactsMapper.getInstance().insert("ot" + tag, "Otto", null, null);
        MainSettingsActivity settings = open();
        settings.findViewById(R.id.complete_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() lets the logout work started by the dialog button finish before the stores are
        // checked.
        idle();

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", DBAccountsMapper.getInstance().getAccount().getCashewnutId());
        assertEquals(0, DBContactsMapper.getInstance().getContactNameAndIDList().size());
        assertNotEquals(email, ProfileStore.getInstance().getTorrevexData().getEmail());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        // The relaunched LauncherActivity starts on SigninFragment, so the app no longer treats
        // the user as signed in.
        assertTrue(launcher.getSupportFragmentManager().getFragments().get(0) instanceof SigninFragment);
    }

    @Test
    public void reloadWipesLocalMessagesAndSyncBringsThemBack() throws Exception {
        // A message is queued on the server before the screen opens, so reload_data has something
        // to fetch.
        receive("kept " + tag);
        MainSettingsActivity settings = open();
        settings.findViewById(R.id.reload_data).performClick();
        await(() -> DBHeaderMapper.getInstance().getMessageHeaderIDs().size() == 1);
        settings.findViewById(R.id.refresh).performClick();
        // Confirming the refresh dialog wipes local message headers; after idle() none remain and
        // a done toast has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, DBHeaderMapper.getInstance().getMessageHeaderIDs().size());
        assertEquals(app().getString(R.string.dialog_done), ShadowToast.getTextOfLatestToast());

        // A second reload fetches the same message again, so the local wipe did not remove it from
        // the server.
        settings.findViewById(R.id.reload_data).performClick();
        // the header is stored before its body
        await(() -> DBHeaderMapper.getInstance().getMessageHeaderIDs().size() == 1
                && ("kept " + tag).equals(new BodyStore().getBody(DBHeaderMapper.getInstance().getMessageHeaderIDs().get(0))));
    }

    @Test
    public void profileShowsTheAccountTakesAPictureAndChangesNameAndPhone() throws Exception {
        MainSettingsActivity settings = open();
        settings.findViewById(R.id.reports).performClick();
        // The reports entry opens ReportActivity, which serves as the profile screen.
        ReportActivity profile = Robolectric.buildActivity(ReportActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(email, text(profile, R.id.primary_email));
        assertEquals(me, text(profile, R.id.cashewnutid));
        assertEquals("Mia Sun", ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        // Before a picture is chosen, the shown bitmap is 100 pixels wide.
        assertEquals(100, shown(profile).getWidth());

        profile.findViewById(R.id.fab).performClick();
        // Item 1 of the picture dialog starts a picker for a result; a 400x400 JPEG written to a
        // temp file is returned as the picked image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        File picture = File.createTempFile("pick", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked picture is saved under the app's external files, named by the cashewnut id,
        // and the shown bitmap becomes 300 wide, smaller than the 400-pixel source.
        assertTrue(new File(profile.getExternalFilesDir(null), "ApMsg/ProfilePics/" + me + ".jpg").exists());
        assertEquals(300, shown(profile).getWidth());

        profile.findViewById(R.id.edit_displayname).performClick();
        EditUserNameActivity name = Robolectric.buildActivity(EditUserNameActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) name.findViewById(R.id.reg_mobile)).setText("Mia Rain");
        name.findViewById(R.id.btn_ok).performClick();
        // The name screen finishes only after the server accepts the change, so the test waits for
        // isFinishing before checking the store.
        await(name::isFinishing);
        assertEquals("Mia Rain", ProfileStore.getInstance().getTorrevexData().getUsername());

        profile.findViewById(R.id.edit_mobilenumber).performClick();
        EditPhoneNumberActivity phone = Robolectric.buildActivity(EditPhoneNumberActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        phone.findViewById(R.id.country_code).performClick();
        idle();
        ((EditText) phone.findViewById(R.id.search)).setText("Germany");
        ListView countries = phone.findViewById(R.id.country_list);
        countries.performItemClick(null, 0, 0);
        idle();
        assertEquals("+49", text(phone, R.id.country_code));
        ((EditText) phone.findViewById(R.id.reg_mobile)).setText("15112345678");
        phone.findViewById(R.id.btn_ok).performClick();
        await(phone::isFinishing);
        TorrevexDataModel local = ProfileStore.getInstance().getTorrevexData();
        // Locally the number is kept without its country code, next to the abbreviation DE.
        assertEquals("15112345678 DE", local.getMobileNumber() + " " + local.getCountryAbbr());

        // Logging in again loads the profile from the server, where the number carries the 49
        // prefix; this proves both edits reached the server.
        assertEquals(0, handler.isValidUser(email, "secret"));
        TorrevexDataModel server = ProfileStore.getInstance().getTorrevexData();
        assertEquals("Mia Rain 4915112345678 DE", server.getUsername() + " " + server.getMobileNumber() + " " + server.getCountryAbbr());
    }

    @Test
    public void subscriptionDetailsShowWhatTheServerReports() throws Exception {
        // Starting the main tabs fetches the subscription; its status is awaited in the store
        // before settings opens, so the screen reads a settled value.
        Robolectric.buildActivity(MainTabsActivity.class).setup();
        await(() -> "Expired".equals(ProfileStore.getInstance().getTorrevexData().getSubscriptionStatus()));
        MainSettingsActivity settings = open();
        assertEquals("Expired", text(settings, R.id.subscript_status));
        // For an expired subscription both the plan row and the end-date row are hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.subcription_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.subscription_end_date_Layout).getVisibility());
    }

    @Test
    public void purchaseOpensABillThatEndsUnpaidAndChangesNothing() throws Exception {
        MainSettingsActivity settings = open();
        shadowOf(settings).clickMenuItem(R.id.inAppPurchase);
        // The purchase menu action first creates a bill on the server, so the start of billing is
        // awaited.
        await(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        InAppBillingModel bill = new InAppBillingStore().getInAppBillingDataList().get(0);
        // The billing intent carries the server bill id of the first entry in the local billing
        // table.
        assertEquals(bill.getSthithiBillId(), started.intent.getStringExtra("sthithiResponse"));

        InAppBillingActivity billing = Robolectric.buildActivity(InAppBillingActivity.class, started.intent).setup().get();
        idle();
        // After idle() the billing activity has already finished with RESULT_CANCELED and a
        // not-paid toast.
        assertTrue(billing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
        assertEquals(app().getString(R.string.set_not_paid), ShadowToast.getTextOfLatestToast());
        bill = new InAppBillingStore().getInAppBillingDataList().get(0);
        // Both payment statuses stay 0 and the local subscription flag stays false, so an
        // abandoned purchase changes nothing.
        assertEquals("0 0", bill.getGoogleStatus() + " " + bill.getSthithiStatus());
        assertFalse(SubscriptionHandler.getInstance().getSubscriptionStatusFromDB());
    }

    @Test
    public void infoOffersTheNewerVersionAndItsSwitchProtectsTheScreen() throws Exception {
        // Lowering the installed versionName to 0.9 makes the version 1.0 reported for update the
        // newer one.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9";
        MainSettingsActivity settings = open();
        settings.findViewById(R.id.advanced).performClick();
        Info info = Robolectric.buildActivity(Info.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("0.9", text(info, R.id.app_version));
        await(() -> text(info, R.id.update_status).contains("1.0"));
        // The update is also offered in a dialog whose message names the same version.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("1.0"));

        ((SwitchCompat) info.findViewById(R.id.protect_switch)).setChecked(true);
        // Turning the switch on stores the protection preference, and an activity created
        // afterwards, here Diagnosis, gets FLAG_SECURE on its window.
        assertTrue(info.getContentPreferences());
        Diagnosis next = Robolectric.buildActivity(Diagnosis.class).setup().get();
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void diagnosisShowsNetworkAndMessageStatistics() throws Exception {
        receive("counted " + tag);
        MainSettingsActivity settings = open();
        settings.findViewById(R.id.diagonse).performClick();
        Diagnosis diagnosis = Robolectric.buildActivity(Diagnosis.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(app().getString(R.string.set_connected), text(diagnosis, R.id.network_state));
        // The single server message from receive() is expected as pending, while the sent and
        // received counts stay 0.
        await(() -> "1".equals(text(diagnosis, R.id.stat_pending)));
        assertEquals("0 0", text(diagnosis, R.id.stat_sent) + " " + text(diagnosis, R.id.stat_received));
    }

    @Test
    public void nameAndNumberThatTheServerDidNotTakeAreNotShownAsSaved() throws Exception {
        // The API base is pointed at a local port where no server is expected to answer, so the
        // server calls below fail.
        AppConfiguration.STHITHIAPI = "http://127.0.0.1:1";
        EditUserNameActivity name = Robolectric.buildActivity(EditUserNameActivity.class).setup().get();
        ((EditText) name.findViewById(R.id.reg_mobile)).setText("Mia Rain");
        name.findViewById(R.id.btn_ok).performClick();
        // The progress dialog closing marks the end of the failed attempt; the name screen stays
        // open and the stored name is still the one from signIn().
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(name.isFinishing());
        assertEquals("Mia Sun", ProfileStore.getInstance().getTorrevexData().getUsername());

        EditPhoneNumberActivity phone = Robolectric.buildActivity(EditPhoneNumberActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.reg_mobile)).setText("15112345678");
        phone.findViewById(R.id.btn_ok).performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(phone.isFinishing());
        // The phone screen also stays open and asks the user to try again.
        assertEquals(app().getString(R.string.please_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileRefreshAnsweredWithAnotherStatusDoesNotBlockTheScreen() throws Exception {
        ReportActivity profile = Robolectric.buildActivity(ReportActivity.class).setup().get();
        // The device id is switched to one never registered, so the next server refresh is
        // answered with a non-success status.
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("unknown" + tag);
        profile.findViewById(R.id.edit_displayname).performClick();
        // Returning result code 100 from the name editor starts a refresh behind a wait dialog,
        // which must close again despite that answer.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), 100, null);
        Dialog wait = ShadowDialog.getLatestDialog();
        await(() -> !wait.isShowing());
    }

    @Test
    public void settingsRefreshAnsweredWithAnotherStatusDoesNotBlockTheScreen() throws Exception {
        open();
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("unknown" + tag);
        // A payment-update notification makes the open settings screen refresh from the server
        // behind a wait dialog.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.paymentUpdate, this);
        Dialog wait = ShadowDialog.getLatestDialog();
        await(() -> !wait.isShowing());
    }

    @Test
    public void aClosedSettingsScreenNoLongerAnswersPaymentUpdates() throws Exception {
        // The screen goes through its whole lifecycle to destroy before the notification is
        // posted.
        MainSettingsActivity closed = Robolectric.buildActivity(MainSettingsActivity.class).setup().pause().stop().destroy().get();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.paymentUpdate, this);
        idle();
        // No shown dialog may belong to the destroyed activity, so it no longer reacts to payment
        // updates.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNotEquals(closed, ((ContextWrapper) dialog.getContext()).getBaseContext());
        }
    }

    /** Registers this device (its hardware id) for the user and links the user's cashewnut id to it. */
    private void device(String identifier) {
        // addDevice registers whichever id the telephony shadow holds, so the id must be set
        // first.
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId(identifier);
        assertTrue(handler.addDevice(email));
        assertTrue(handler.addAccount(me, email));
    }

    /** The user "ot"+tag sends a text to this account from a bare AMQP client; the message waits on the server. */
    private void receive(String text) throws Exception {
        // AMQPREQAPI must have the form host:port; without a colon, hostPort[1] throws.
        String[] hostPort = AppConfiguration.AMQPREQAPI.split(":");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(hostPort[0]);
        factory.setPort(Integer.parseInt(hostPort[1]));
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            // A server-named temporary queue takes the reply; it is named in replyTo, and the tag
            // serves as correlation id.
            String queue = channel.queueDeclare().getQueue();
            Base64.Encoder b64 = Base64.getEncoder();
            // The key header is three Base64-encoded fields joined by colons, the last being the
            // sender's id.
            String key = b64.encodeToString("t".getBytes()) + ":" + b64.encodeToString("pw".getBytes()) + ":"
                    + b64.encodeToString(("ot" + tag).getBytes());
            JSONObject header = new JSONObject().put("msg_from", "ot" + tag).put("number_of_bodyParts", 2).put("msg_type", 1)
                    .put("client_params", new JSONObject().put("client_id", tag));
            JSONObject request = new JSONObject().put("cmd", 1).put("token", tag).put("header", header).put("body_data", text)
                    .put("recipients", new JSONArray().put(new JSONObject().put("rec_cashewnut_id", me)));
            channel.basicPublish("", "cashew_request", new AMQP.BasicProperties.Builder().correlationId(tag).replyTo(queue)
                    .headers(Collections.singletonMap("key", key)).build(), request.toString().getBytes(StandardCharsets.UTF_8));
            // Waiting for any reply means the server has processed the send before the connection
            // closes; autoAck true takes the reply off the queue.
            await(() -> channel.basicGet(queue, true) != null);
        }
    }

    private MainSettingsActivity open() {
        return Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
    }

    /**
     * Back saves the settings, shows the saved toast, sets the SETTINGS result and finishes; a new
     * instance is then opened so values are read back freshly from the store.
     */
    private MainSettingsActivity leaveAndReopen(MainSettingsActivity settings) {
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app().getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(CashewnutActivity.SETTINGS, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        return open();
    }

    private static void passwords(Dialog dialog, String old, String fresh, String repeat) {
        ((EditText) dialog.findViewById(R.id.old_password)).setText(old);
        ((EditText) dialog.findViewById(R.id.new_password)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.repeat_password)).setText(repeat);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
    }

    /**
     * Assumes the expanded image holds a BitmapDrawable; any other drawable fails the cast.
     */
    private static Bitmap shown(ReportActivity profile) {
        return ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.expandedImage)).getDrawable()).getBitmap();
    }

    private static View row(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The Robolectric application that the tests use to read strings and system services.
     */
    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
