/*
 * Drives LauncherActivity and its fragments under Robolectric through sign-up, sign-in, password
 * recovery, deep links, sharing, the idle lock, device activation and push-token registration.
 * Server-side accounts are created directly through AccountHandler after StandIn.point(). Each
 * instance gets a fresh email and id from stamp(); setUp fixes the device id and clears
 * isHibernate, and tearDown stops the idle timer. UI helpers set text, click views or menu items
 * and then call idle(). Assertions read the fragment in android.R.id.content, the latest dialog or
 * toast, or the next started activity, and results of server calls are polled with await.
 */
package net.torrevex.partner.ap.onboarding;

import static net.torrevex.partner.ap.Await.await;
import static net.torrevex.partner.ap.Await.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.StandIn;
import net.torrevex.partner.ap.activities.ContactTabsActivity;
import net.torrevex.partner.ap.activities.Diagnosis;
import net.torrevex.partner.ap.activities.MainTabsActivity;
import net.torrevex.partner.ap.activities.list.ControlMessageOptions;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.SettingsStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.fragments.AddAccountFragment;
import net.torrevex.partner.ap.fragments.EnterKeyFragment;
import net.torrevex.partner.ap.fragments.EnterUsernameFragment;
import net.torrevex.partner.ap.fragments.LoginFragment;
import net.torrevex.partner.ap.fragments.SignUpCashewIdFragment;
import net.torrevex.partner.ap.fragments.SignUpPhoneNumberFragment;
import net.torrevex.partner.ap.fragments.SigninFragment;
import net.torrevex.partner.ap.model.SettingsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.sthithi.connection.TorrevexHttpConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher, sign-in and sign-up, the lock, share and push token, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The device id most tests run as; signsInAndPicksAnIdOfAnotherDevice registers under a second
     * id and then switches back to this one.
     */
    private static final String DEVICE = "onb-device";
    /**
     * Static and incremented under the class lock in stamp(), so two calls landing on the same
     * nanoTime remainder still get different suffixes.
     */
    private static int counter;
    /**
     * Each field initializer calls stamp() on its own, so email and id get different suffixes, and
     * every test instance gets new ones.
     */
    private final String email = "onb" + stamp() + "@example.com";
    private final String id = "onb" + stamp();

    @Before
    public void setUp() {
        // Runs before every test and ahead of any AccountHandler call; it also resets the device
        // id and clears isHibernate, which the idle-lock tests set.
        StandIn.point();
        device(DEVICE);
        CashewnutActivity.isHibernate = false;
    }

    @After
    public void tearDown() {
        // Stops ControlMessageOptions' idle timer after each test so it does not keep running into
        // the next one.
        ControlMessageOptions.getInstance().stopIdleTimer();
    }

    @Test
    public void firstStartShowsSignIn() {
        // With nothing stored on the device, the launcher must show SigninFragment with its login
        // button visible.
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(shown(a) instanceof SigninFragment);
        assertTrue(a.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void registersInOneStepWithACountryAndOpensTheMainScreen() throws Exception {
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        tap(a, R.id.get_torrevex_id);
        type(a, R.id.et_username_register, "Asha Rao");
        // With only the name filled in, the done action must mark the email layout with the
        // required-field error.
        done(a);
        assertEquals(a.getString(R.string.error_field_required), error(a, R.id.emailtextlayout));
        // This value has no @ sign, so it must get the valid-email error.
        type(a, R.id.et_email_register, "asha.example.com");
        done(a);
        assertEquals(a.getString(R.string.signup_valid_email), error(a, R.id.emailtextlayout));

        // Opens the country picker, filters for Germany and clicks the first row; the country text
        // must then read 49, which is also expected as the stored profile's country code.
        tap(a, R.id.country_code);
        type(a, R.id.search, "Germany");
        ((ListView) a.findViewById(R.id.country_list)).performItemClick(null, 0, 0);
        idle();
        assertEquals("49", text(a, R.id.country_text));

        String taken = "taken" + email;
        // The address is registered on the server beforehand, so the form's attempt must get the
        // email_registered alert and store no profile.
        assertEquals(0, AccountHandler.getInstance().register("Ravi", "pass1", "IN", "919876543210", taken));
        type(a, R.id.et_email_register, taken);
        type(a, R.id.et_password_register, "pass1");
        type(a, R.id.reg_mobile, "1701234567");
        type(a, R.id.et_messengerid_register, id);
        done(a);
        await(() -> a.getString(R.string.email_registered).equals(alert()));
        assertEquals(null, ProfileStore.getInstance().getTorrevexData().getTorrevexId());

        // Switching to the unused address succeeds: the main screen starts, and the profile,
        // country code and account id are stored.
        type(a, R.id.et_email_register, email);
        done(a);
        awaitStarted(a, MainTabsActivity.class);
        TorrevexDataModel profile = ProfileStore.getInstance().getTorrevexData();
        assertEquals(email, profile.getTorrevexId());
        assertEquals("49", profile.getCountryCode());
        assertEquals(id, DBAccountsMapper.getInstance().getAccount().getCashewnutId());
    }

    @Test
    public void phoneSignUpTheServerRefusesStoresNoProfile() throws Exception {
        // The email is already registered, so SignUpPhoneNumberFragment, placed into content with
        // commitNow, must show email_registered and store no profile.
        assertEquals(0, AccountHandler.getInstance().register("Ravi", "pass1", "IN", "919876543210", email));
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        a.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SignUpPhoneNumberFragment()).commitNow();
        type(a, R.id.et_email_register, email);
        type(a, R.id.et_password_register, "pass1");
        type(a, R.id.reg_mobile, "9876543210");
        done(a);
        await(() -> a.getString(R.string.email_registered).equals(alert()));
        assertEquals(null, ProfileStore.getInstance().getTorrevexData().getTorrevexId());
    }

    @Test
    public void signsInOnANewDeviceAndCreatesAnId() throws Exception {
        // The account exists only on the server; a wrong password must show sign_in_login_fail,
        // and the right one must lead to choosing a new id.
        assertEquals(0, AccountHandler.getInstance().register("Ravi", "pass1", "IN", "919876543210", email));
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        type(a, R.id.et_username, email);
        type(a, R.id.et_password, "wrong1");
        tap(a, R.id.btn_login);
        await(() -> a.getString(R.string.sign_in_login_fail).equals(alert()));

        type(a, R.id.et_password, "pass1");
        tap(a, R.id.btn_login);
        await(() -> shown(a) instanceof SignUpCashewIdFragment);
        // "a..b" must be refused with cashewid_valid before the real id is accepted.
        type(a, R.id.et_messengerid_register, "a..b");
        tap(a, R.id.btn_ok);
        assertEquals(a.getString(R.string.cashewid_valid), error(a, R.id.cashewidtextinput));
        type(a, R.id.et_messengerid_register, id);
        tap(a, R.id.btn_ok);
        awaitStarted(a, MainTabsActivity.class);
        assertEquals(id, DBAccountsMapper.getInstance().getAccount().getCashewnutId());
    }

    @Test
    public void signsInAndPicksAnIdOfAnotherDevice() throws Exception {
        // The id is registered while the device reads as onb-other-device; after switching back,
        // AddAccountFragment must list it first, and picking it binds it here.
        device("onb-other-device");
        assertEquals(0, AccountHandler.getInstance().registerNew("Ravi", "pass1", "91", "IN", "919876543210", email, id, " "));
        device(DEVICE);
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        type(a, R.id.et_username, email);
        type(a, R.id.et_password, "pass1");
        tap(a, R.id.btn_login);
        await(() -> shown(a) instanceof AddAccountFragment);
        ListView list = (ListView) a.findViewById(R.id.account_list);
        assertEquals(id, list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        awaitStarted(a, MainTabsActivity.class);
        assertEquals(id, DBAccountsMapper.getInstance().getAccount().getCashewnutId());
    }

    @Test
    public void passwordScreenRefusesAWrongPasswordAndTakesOneChangedOnTheServer() throws Exception {
        // signedUp binds the account to this device, so the launch shows LoginFragment; the
        // password is then changed on the server with a direct POST.
        signedUp();
        post("/user/" + email + "/password/change", "password", "pass2");
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(shown(a) instanceof LoginFragment);
        type(a, R.id.et_password, "wrong1");
        tap(a, R.id.btn_login);
        // A wrong password here is reported in a toast, not in an alert.
        await(() -> a.getString(R.string.login_incorrect_password).equals(ShadowToast.getTextOfLatestToast()));

        type(a, R.id.et_password, "pass2");
        // Ticking remember before the successful login must leave the new password in the profile
        // and remember status 1 in settings.
        tap(a, R.id.remember_password);
        tap(a, R.id.btn_login);
        awaitStarted(a, MainTabsActivity.class);
        assertEquals("pass2", ProfileStore.getInstance().getTorrevexData().getPassword());
        assertEquals(1, new SettingsStore().getSettingsData().getRememberStatus());
    }

    @Test
    public void passwordScreenWithoutAnIdOnThisDeviceCreatesOne() throws Exception {
        // register, isValidUser and addDevice bind the device, but addAccount is never called, so
        // a correct password must lead to SignUpCashewIdFragment.
        assertEquals(0, AccountHandler.getInstance().register("Ravi", "pass1", "IN", "919876543210", email));
        assertEquals(0, AccountHandler.getInstance().isValidUser(email, "pass1"));
        assertTrue(AccountHandler.getInstance().addDevice(email));
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        type(a, R.id.et_password, "pass1");
        tap(a, R.id.btn_login);
        await(() -> shown(a) instanceof SignUpCashewIdFragment);
        type(a, R.id.et_messengerid_register, id);
        tap(a, R.id.btn_ok);
        awaitStarted(a, MainTabsActivity.class);
        assertEquals(id, DBAccountsMapper.getInstance().getAccount().getCashewnutId());
    }

    @Test
    public void rememberedLoginGoesStraightToTheMainScreen() {
        signedUp();
        // Remember status 1 with hibernation 0: the launch must start MainTabsActivity and finish
        // the launcher.
        settings(1, 0);
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainTabsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void forgotPasswordOnThePasswordScreenSetsANewOne() throws Exception {
        signedUp();
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        tap(a, R.id.forgot_password);
        await(() -> shown(a) instanceof EnterKeyFragment);
        // The key comes from recoveryKey; after pass9 is set, the app must return to LoginFragment
        // with pass9 stored, and signing in with it must reach the main screen.
        newPassword(a, recoveryKey(), "pass9");
        await(() -> shown(a) instanceof LoginFragment);
        assertEquals("pass9", ProfileStore.getInstance().getTorrevexData().getPassword());
        type(a, R.id.et_password, "pass9");
        tap(a, R.id.btn_login);
        awaitStarted(a, MainTabsActivity.class);
    }

    @Test
    public void forgotPasswordOnANewDeviceThenSignsInWithTheNewOne() throws Exception {
        assertEquals(0, AccountHandler.getInstance().register("Ravi", "pass1", "IN", "919876543210", email));
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        tap(a, R.id.forgot_password);
        // With no profile on the device, forgot password first asks for the username; back must
        // return to SigninFragment before the flow is tried again.
        assertTrue(shown(a) instanceof EnterUsernameFragment);
        a.onBackPressed();
        idle();
        assertTrue(shown(a) instanceof SigninFragment);
        tap(a, R.id.forgot_password);
        type(a, R.id.et_username, email);
        tap(a, R.id.btn_ok);
        await(() -> shown(a) instanceof EnterKeyFragment);
        // An unknown key is refused with onb_key_invalid; the real one leads back to
        // SigninFragment, and pass9 then reaches id creation because no id is bound.
        newPassword(a, "nokey1", "pass9");
        await(() -> a.getString(R.string.onb_key_invalid).equals(ShadowToast.getTextOfLatestToast()));
        newPassword(a, recoveryKey(), "pass9");
        await(() -> shown(a) instanceof SigninFragment);
        type(a, R.id.et_username, email);
        type(a, R.id.et_password, "pass9");
        tap(a, R.id.btn_login);
        await(() -> shown(a) instanceof SignUpCashewIdFragment);
    }

    @Test
    public void deepLinkOpensTheKeyScreenOrTellsWhatIsWrong() {
        // A recovery link carries username and key; with both present, EnterKeyFragment opens with
        // the email and key fields filled in.
        String link = "http://127.0.0.1/account/recovery?username=" + Uri.encode(email);
        LauncherActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "&key=K1234")));
        assertTrue(shown(a) instanceof EnterKeyFragment);
        assertEquals(email, text(a, R.id.email));
        assertEquals("K1234", text(a, R.id.key));

        // Without a key parameter, the launcher shows the please_click_on_correct_link toast.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(a.getString(R.string.please_click_on_correct_link), ShadowToast.getTextOfLatestToast());

        // Once a profile with a different email is stored, the same full link must be refused with
        // the email_doesnot_match alert.
        ProfileStore.getInstance().insert(new TorrevexDataModel("Me", "pass1", "me@example.com", "me@example.com",
                "919876543210", "91", "IN", ""));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "&key=K1234")));
        assertEquals(a.getString(R.string.email_doesnot_match), alert());
    }

    @Test
    public void idleTimeLocksTheAppUntilThePasswordIsGiven() {
        signedUp();
        settings(-1, 1);
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        // Remember -1 and hibernation 1 are stored, idleTime is set 61 s in the past, and the main
        // looper runs 3 s. The idle check is then expected to start LauncherActivity with
        // isHibernate set.
        CashewnutActivity.idleTime = System.currentTimeMillis() - 61000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(CashewnutActivity.isHibernate);

        LauncherActivity a = launch(lock);
        assertTrue(shown(a) instanceof LoginFragment);
        type(a, R.id.et_password, "pass1");
        tap(a, R.id.btn_login);
        // The right password must clear isHibernate and finish the launcher without starting
        // another activity.
        assertFalse(CashewnutActivity.isHibernate);
        assertTrue(a.isFinishing());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sharedTextReachesTheContactPicker() {
        signedUp();
        // The shared text must survive the login and reach ContactTabsActivity under the
        // share_text key.
        LauncherActivity a = launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello from outside"));
        type(a, R.id.et_password, "pass1");
        tap(a, R.id.btn_login);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactTabsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello from outside", next.getStringExtra(a.getString(R.string.share_text)));
    }

    @Test
    public void deactivatedDeviceIsActivatedAgainWithThePassword() throws Exception {
        signedUp();
        // With the device deactivated on the server, sign-in leads to the activation dialog. A
        // wrong password there shows a toast, starts LauncherActivity and leaves the status
        // inactive.
        AccountHandler.getInstance().deviceDeactivate(email, DEVICE);
        MainTabsActivity main = signInToActivation();
        activate("wrong1");
        assertEquals(main.getString(R.string.login_incorrect_password), ShadowToast.getTextOfLatestToast());
        assertEquals(LauncherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("inactive", deviceStatus());

        // A fresh sign-in and the right password must turn the server's status for this device to
        // active.
        signInToActivation();
        activate("pass1");
        assertEquals("active", deviceStatus());
    }

    @Test
    public void pushTokenIsRegisteredOnceSignedUp() throws Exception {
        signedUp();
        launch(new Intent(Intent.ACTION_MAIN));
        // The token is stored asynchronously after launch; once present, it must equal
        // FirebaseInstanceId's token.
        await(() -> token() != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token());
    }

    @Test
    public void idleLockKeepsTheScreenTheUserWentBackTo() {
        signedUp();
        settings(-1, 1);
        ActivityController<MainTabsActivity> main = Robolectric.buildActivity(MainTabsActivity.class).setup();
        // The main screen is stopped while Diagnosis opens, then restarted, and Diagnosis is
        // destroyed, so MainTabsActivity is on top when the idle check fires. The lock intent's
        // EXTRA_INTENT must point back to it.
        main.pause().stop();
        ActivityController<Diagnosis> top = Robolectric.buildActivity(Diagnosis.class).setup().pause();
        main.restart().resume();
        top.stop().destroy();
        CashewnutActivity.idleTime = System.currentTimeMillis() - 61000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent back = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MainTabsActivity.class.getName(), back.getComponent().getClassName());
    }

    private static synchronized String stamp() {
        // nanoTime modulo 10^9 is written in base 36 and the counter appended; for example,
        // remainder 123456789 gives "21i3v9", and counter 0 makes it "21i3v90".
        return Long.toString(System.nanoTime() % 1000000000L, 36) + (counter++);
    }

    private static void device(String identifier) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the device id that the shadowed TelephonyManager reports from then on.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(identifier);
    }

    /** Registers the account with an id bound to this device and stores its profile, as the sign-up does. */
    private void signedUp() {
        AccountHandler handler = AccountHandler.getInstance();
        // Each step is asserted, so a refusal from the server fails the calling test here rather
        // than later in the UI.
        assertEquals(0, handler.registerNew("Ravi", "pass1", "91", "IN", "919876543210", email, id, " "));
        assertEquals(0, handler.isValidUser(email, "pass1"));
        assertTrue(handler.addDevice(email) && handler.addAccount(id, email));
    }

    /**
     * Builds a new SettingsModel with only these two values and saves it: the tests pass remember
     * 1 to skip the password screen, and -1 with hibernation 1 for the idle lock.
     */
    private static void settings(int remember, int hibernation) {
        SettingsModel settings = new SettingsModel();
        settings.setRememberStatus(remember);
        settings.setHibernationTime(hibernation);
        new SettingsStore().saveSettingsData(settings);
    }

    private static String post(String path, String name, String value) {
        return new TorrevexHttpConnection().sendPost(StandIn.base() + path,
                new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair(name, value))));
    }

    private String deviceStatus() throws Exception {
        // Asks the server for this device under this email and returns the status of the first
        // entry in its devices array.
        String answer = new TorrevexHttpConnection().sendGetRequest(StandIn.base() + "/user/" + email + "/device/" + DEVICE, null);
        return new JSONObject(answer).getJSONArray("devices").getJSONObject(0).getString("status");
    }

    private String recoveryKey() throws Exception {
        // Polls StandIn's output for a RECOVERY line naming this email and takes the last one. It
        // returns the text between key= and the next newline, trimmed, so "RECOVERY <email>
        // key=AB12" followed by a newline gives "AB12".
        String mark = "RECOVERY " + email + " ";
        await(() -> StandIn.output().contains(mark));
        String line = StandIn.output().substring(StandIn.output().lastIndexOf(mark));
        return line.substring(line.indexOf("key=") + 4, line.indexOf('\n')).trim();
    }

    private static String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE)
                .getString("FirebaseToken", null);
    }

    private static LauncherActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume, and idle() runs before the
        // caller looks at views or fragments.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static Fragment shown(LauncherActivity a) {
        // The launcher shows its screens as fragments in android.R.id.content, so this returns the
        // current one, or null if none is there.
        return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void newPassword(LauncherActivity a, String key, String password) {
        type(a, R.id.key, key);
        type(a, R.id.new_password, password);
        type(a, R.id.repeat_password, password);
        tap(a, R.id.btn_ok);
    }

    /** Signs in on the password screen and starts the main screen, which asks to activate this device. */
    private static MainTabsActivity signInToActivation() throws Exception {
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        type(a, R.id.et_password, "pass1");
        tap(a, R.id.btn_login);
        // Waits until the login starts the next activity, builds MainTabsActivity from that
        // intent, then waits for a showing dialog that contains activateDeviceText.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.activateDeviceText) != null);
        return main;
    }

    private static void activate(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_password)).setText(password);
        // The password goes into the dialog's own et_password field, not the launcher's, before
        // Activate is clicked.
        dialog.findViewById(R.id.dialogButtonActivate).performClick();
        idle();
    }

    private static void type(LauncherActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(LauncherActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String error(LauncherActivity a, int id) {
        return String.valueOf(((TextInputLayout) a.findViewById(id)).getError());
    }

    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or it has no android.R.id.message view, so callers
        // using await keep polling instead of failing.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void tap(LauncherActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void done(LauncherActivity a) {
        // done is a menu item rather than a view, so it is clicked through the activity's shadow.
        shadowOf(a).clickMenuItem(R.id.done);
        idle();
    }

    private static void awaitStarted(LauncherActivity a, Class<?> screen) throws Exception {
        // peek leaves the intent queued while waiting, and get then consumes it, so a later check
        // sees the following one.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
