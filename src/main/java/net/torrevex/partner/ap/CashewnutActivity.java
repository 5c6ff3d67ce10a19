/*
 * Shared base activity that tracks user idle time, controls screenshot protection, registers the
 * Firebase messaging token, schedules a recurring network job, and provides the password,
 * device-activation and logout flows. Nearly every lifecycle, input and window override writes the
 * current time into the static idleTime, and checkHibetnate compares it against a limit. When
 * hibernation is due, the launcher is started at once if an activity is visible; otherwise a flag
 * is set and the next onResume acts on it. Static fields such as context, currentActivity and
 * firebaseJobDispatcher are shared by all subclasses, and the static helpers need onCreate to have
 * set them first. Network answers come back as JSON whose integer status field is 0 on success.
 */
package net.torrevex.partner.ap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torrevex.partner.ap.connection.amqp.CashewService;
import net.torrevex.partner.ap.connection.amqp.RPCClientReceiver;
import net.torrevex.partner.ap.connection.amqp.RPCClientSender;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.database.BodyStore;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.SettingsStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.database.mappers.DBAttachmentMapper;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.database.mappers.DBGroupsMapper;
import net.torrevex.partner.ap.database.mappers.DBHeaderMapper;
import net.torrevex.partner.ap.database.mappers.DBTorrevexUserDataMapper;
import net.torrevex.partner.ap.database.mappers.DBRecipientMapper;
import net.torrevex.partner.ap.database.preferences.Preferences;
import net.torrevex.partner.ap.fragments.EnterKeyFragment;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.model.SettingsModel;
import net.torrevex.partner.ap.sender.SenderHandler;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.sthithi.connection.TorrevexHttpConnection;
import net.torrevex.partner.ap.util.Base64;
import net.torrevex.partner.ap.util.Helper;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.NotificationCenter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities in the app extend this class to get idle tracking and the shared helpers; the no-op
 * hooks further down are there for them to override.
 */
public class CashewnutActivity extends AppCompatActivity {

    private static boolean log = false;

    public static final int OTHER_ID = 101;

    /* Log tag */
    private static String TAG = "CashewnutActivity";

    /* Context of the last created activity */
    public static Context context;

    /**
     * Read from the stored account in onCreate; it keeps its initial value if that lookup throws.
     */
    public String cashewnutId = "";
    /**
     * Profile loaded in onCreate and later read by checkDeepLink; it stays null if loading fails.
     */
    public TorrevexDataModel torrevexDataModel = null;

    /* Unique Identification Number for the Notification.
     * We use it on Notification start, and to cancel it. */
    private static final int NOTIFICATION = 1;

    /**
     * Assigned only by setupNotifications; showNotification and clearNotification do nothing while
     * it is null.
     */
    @Nullable
    private NotificationManager mNotificationManager = null;

    /**
     * One builder reused across calls, so each showNotification overwrites the fields that the
     * previous call set.
     */
    private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);



    /* Application Version Name */
    String currentVersion;

    public static final String MODE = "mode";
    public static final String TOKEN = "token";
    public static final String AUTH_KEY = "auth_key";

    public static final int VIEW_ID = 100;

    public static boolean isGroupFeatureEnable;

    protected static String[] supportedExtensions = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    public static final String HEADER_VERSION_V1 = "";
    public static final String HEADER_VERSION_V2 = "";
    public static final String OS = "";

    /**
     * Set in both onCreate and onResume, so it refers to the activity that was most recently
     * created or resumed; it is null until the first activity is created.
     */
    public static CashewnutActivity currentActivity;

    /* Time of the last user interaction, in milliseconds */
    public static long idleTime;

    /* Check if is in hibernation mode */
    public static boolean isHibernate;

    /* Hibernate as soon as an activity is resumed */
    public static boolean onPauseHibernate = false;

    public static final int DEVICELIST = 104;
    public static final int SETTINGS = 105;
    public static final int ABOUT = 106;
    public static final int INVITEFRIENDS = 108;
    public static final String NETWORK_CHANGE = "network_change";
    public static final int SINGLECONTACTSEARCH = 107;
    public static final String ActivatePreferences = "ActivatePreferences";
    public static final int SUPPORT = 109;
    public static final int PROFILE = 110;
    /**
     * Token read in onCreate; RegisterTokenToServer saves this field, not its own argument, once
     * the server accepts it.
     */
    String refreshedToken = null;

    /**
     * Firebase analytics object is used to track App Usages
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Firebase dispatcher object used to schedule the network change job.
     */

    public static FirebaseJobDispatcher firebaseJobDispatcher;

    /**
     * The order here matters: context has to be assigned before sendRegistrationToServer, because
     * getFirebaseToken reads the static context, and the dispatcher has to exist before jobBuilder
     * uses it.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The static context is overwritten by each new activity and is used by the static helpers
        // such as saveDBReload and by the token preferences.
        context = this;

        // The token comes back null if Firebase has not produced one yet, and that null is passed
        // on as it is.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        TorrevexLog.i("New Firebase token received");
        sendRegistrationToServer(refreshedToken);

        // Create a new dispatcher using the Google Play driver.
        GooglePlayDriver driver = new GooglePlayDriver(context);
        // Kept static so jobBuilder, which is itself static, can reach the dispatcher.
        firebaseJobDispatcher = new FirebaseJobDispatcher(driver);
        jobBuilder();

        // onCreate only ever sets FLAG_SECURE; onResume also clears it, so turning the preference
        // off takes effect on the next resume.
        if (getContentPreferences()) {
            getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Creating the activity counts as user activity, which restarts the idle clock.
        idleTime   = System.currentTimeMillis();

        currentActivity = this;

        // StrictMode thread policies are only applied on API levels above 9.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            // A policy that permits everything means disk or network work started on the main
            // thread, such as the HTTP posts in activateDevice's click handler, is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        CashewnutApplication.loadLanguage();

        // Any failure in this block is logged and swallowed, which leaves torrevexDataModel,
        // cashewnutId or currentVersion at their initial values.
        try {
            torrevexDataModel = ProfileStore.getInstance().getTorrevexData();
            cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
            PackageInfo pInfo;
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionName;

        } catch(Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }

        // Must run before showNotification or clearNotification can have any effect.
        setupNotifications();

    }

    /**
     * Schedules a recurring job tagged NETWORK_CHANGE that runs CashewService once any network is
     * available, and keeps it until the device reboots. It needs firebaseJobDispatcher to be set
     * already; mustSchedule throws if the dispatcher cannot schedule the job.
     */
    public static void jobBuilder() {

        TorrevexLog.i("scheduler builder");

            Job netChange = firebaseJobDispatcher.newJobBuilder()
                    .setService(CashewService.class) // the JobService that will be called
                    .setTag(NETWORK_CHANGE)


                    /**
                     * setRecurring(true) will tell the system to schedule this job repeatedly.
                     */
                    .setRecurring(true)

                    /**
                     * setTrigger() will tell the system when to execute the job.
                     * fromSeconds 5 and toSeconds 40
                     */
                    .setTrigger(Trigger.executionWindow(5, 40))

                    /**
                     * retry(DEFAULT_EXPONENTIAL) to setup a RetryStrategy which will tell the
                     * system to reschedule a repeat Job using an exponential backoff time.
                     */
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                    .setConstraints(
                            Constraint.ON_ANY_NETWORK
                    )
                    .build();
            // Because onCreate calls jobBuilder, every newly created activity schedules the same
            // tagged job again.
            firebaseJobDispatcher.mustSchedule(netChange);
    }

    /**
     * Idempotent: the system service is looked up only while the field is still null.
     */
    public void setupNotifications() {
        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Registers the FCM token with the server when no token has been saved yet.
     *
     * @param token The new token.
     */
    public void sendRegistrationToServer(String token) {
        try {
            // A token is sent only when none has been stored yet and the device is online; once
            // RegisterTokenToServer gets status 0, the stored value suppresses later
            // registrations.
            if (getFirebaseToken() == null && CashewnutApplication.isInternetOn()) {
                // Runs on the thread-pool executor so it does not queue behind other AsyncTasks on
                // the default serial executor.
                new RegisterTokenToServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
            }
        } catch (Exception e) {
            TorrevexLog.i("Exception in firebase instance is" + e.getMessage());
        }
    }


    /**
     * Builds the auth key sent during token registration. It reads the profile, the account and
     * the device id on each call, and it throws if the profile or account lookup returns null.
     */
    private String getAuthKey() {
        String authKey = "";
        ProfileStore profileStore = ProfileStore.getInstance();
        DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();

        TorrevexDataModel torrevexDataModel = profileStore.getTorrevexData();
        AccountsModel accountModel = accountsMapper.getAccount();

        AccountHandler accountHandler = AccountHandler.getInstance();
        String deviceId = accountHandler.getDeviceID();

        // If any of the id, password or cashewnut id is blank after trimming, or the device id is
        // null, the branch is empty and the initial authKey value is returned.
        if (torrevexDataModel.getTorrevexId().trim().equals("") || torrevexDataModel.getPassword().trim().equals("") ||
                accountModel.getCashewnutId().trim().equals("") || deviceId == null) {
        } else {
            // The four values are joined in a fixed order (id, password, cashewnut id, device id)
            // and the bytes of the joined string are Base64-encoded.
            String data = torrevexDataModel.getTorrevexId() + "" + torrevexDataModel.getPassword() + ""+ accountModel.getCashewnutId() + "" + deviceId;
            authKey = Base64.encode(data.getBytes());
        }

        return authKey;
    }

    /**
     * Show a notification while the service is running.
     */
    public void showNotification(String subject, String msg, boolean locked) {
        // The notification is ongoing, so the user cannot swipe it away; it is removed only by
        // clearNotification, which cancels the same NOTIFICATION id.
        mNotificationBuilder.setTicker(subject)
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_launcher) // the status icon
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getText(R.string.app_name)) // the label of the entry
                .setWhen(System.currentTimeMillis()) // the time stamp
                .setContentIntent(null) // The intent to send when the entry is clicked
                .setOngoing(true);

        // The fixed id means a repeated call replaces the existing notification instead of adding
        // another one.
        if (mNotificationManager != null)
            mNotificationManager.notify(NOTIFICATION, mNotificationBuilder.build());
    }

    /**
     * Clear Notification
     */
    public void clearNotification() {
        if (mNotificationManager != null)
            mNotificationManager.cancel(NOTIFICATION);
    }

    /**
     * Returns the current running activity or null
     * @return Context
     */
    public static Context getCurrentRunningContext() {
        return currentActivity;
    }

    /**
     * Returns the current running activity or null
     * @return Activity
     */
    public static CashewnutActivity getCurrentRunningActivity() {
        // Returns the same static field as getCurrentRunningContext, typed as the activity.
        return currentActivity;
    }

    /**
     * The order is: refresh idle time, call super, publish this as currentActivity, reapply the
     * secure flag, then handle deferred hibernation.
     */
    @Override
    protected void onResume() {
        idleTime   = System.currentTimeMillis();
        super.onResume();
        currentActivity = this;

        // The preference is re-read on every resume, so a changed setting applies when the user
        // returns to the screen.
        if (getContentPreferences()) {
            getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // While a call is connected, the activity is not reported as resumed and deferred
        // hibernation is not triggered.
        if(!CashewnutApplication.isCallConnected) {
            // Reported before onPauseHibernate so that the application's visibility state reflects
            // this resume first.
            CashewnutApplication.activityResumed();
            onPauseHibernate();
        }
    }

    @Override
    protected void onPause() {
        idleTime   = System.currentTimeMillis();
        super.onPause();
        // Reported after super.onPause so CashewnutApplication.isActivityVisible can show that no
        // activity is in the foreground.
        CashewnutApplication.activityPaused();
    }

    /**
     * Hibernates when the idle time exceeds the given limit.
     * @param millis the allowed idle time in milliseconds
     */
    public static void checkHibetnate(long millis) {
        // Does nothing while already hibernating. Example: with millis = 300000 and the last
        // interaction 301000 ms ago, the test passes; the launcher is started at once if an
        // activity is visible, and otherwise onPauseHibernate is set for the next resume.
        if(!isHibernate && System.currentTimeMillis() - idleTime > millis) {
            if(CashewnutApplication.isActivityVisible()){
                setHibernate();
            } else {
                onPauseHibernate = true;
            }
        }
    }

    /**
     * Set hibernation properties while exceeding the user specified time.
     */
    public static void setHibernate() {

        // Setting isHibernate stops checkHibetnate from triggering again; in this class it is
        // never set back to false.
        isHibernate = true;
        onPauseHibernate = false;
        CashewnutApplication.clearNotofication();

        // Needs a current activity; if none has been created yet, building the intent fails.
        Activity currentActivity = getCurrentRunningActivity();
        Intent intent = new Intent(currentActivity, LauncherActivity.class);
        // The launcher receives the interrupted activity's intent under EXTRA_INTENT.
        intent.putExtra(android.content.Intent.EXTRA_INTENT, currentActivity.getIntent());

            currentActivity.startActivity(intent);
    }

    /**
     * Called from onResume to carry out a hibernation that checkHibetnate deferred while no
     * activity was visible.
     */
    public static void onPauseHibernate() {
        if(onPauseHibernate) {
            setHibernate();
        }
    }

    /**
     * Even a lookup of the action bar counts as user activity and refreshes idleTime.
     */
    @Override
    public ActionBar getSupportActionBar() {
        idleTime   = System.currentTimeMillis();
        return super.getSupportActionBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        idleTime   = System.currentTimeMillis();
        // Loaded before super so the new configuration is handled with the selected language
        // applied.
        CashewnutApplication.loadLanguage();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostResume() {
        idleTime   = System.currentTimeMillis();
        super.onPostResume();
    }

    @Override
    protected void onStop() {
        idleTime   = System.currentTimeMillis();
        super.onStop();
    }

    /**
     * System.gc only asks the VM to collect garbage; it does not force a collection.
     */
    @Override
    protected void onDestroy() {
        idleTime   = System.currentTimeMillis();
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        idleTime   = System.currentTimeMillis();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        idleTime   = System.currentTimeMillis();
        super.onTitleChanged(title, color);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        idleTime   = System.currentTimeMillis();
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        idleTime   = System.currentTimeMillis();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any exception thrown while dispatching is logged and the method returns false, which
        // reports the touch as not consumed instead of crashing the activity.
        try {
        idleTime   = System.currentTimeMillis();
        return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        idleTime   = System.currentTimeMillis();
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        idleTime   = System.currentTimeMillis();
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        idleTime   = System.currentTimeMillis();
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        idleTime   = System.currentTimeMillis();
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        idleTime   = System.currentTimeMillis();
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        idleTime   = System.currentTimeMillis();
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Not an override; it refreshes idleTime and returns the standard menu inflater.
     */
    public MenuInflater getSupportMenuInflater() {
        idleTime   = System.currentTimeMillis();
        return super.getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        idleTime   = System.currentTimeMillis();
        super.invalidateOptionsMenu();
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        idleTime   = System.currentTimeMillis();
        super.supportInvalidateOptionsMenu();
    }

    @Override
    public void openOptionsMenu() {
        idleTime   = System.currentTimeMillis();
        super.openOptionsMenu();
    }

    @Override
    public void closeOptionsMenu() {
        idleTime   = System.currentTimeMillis();
        super.closeOptionsMenu();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        idleTime   = System.currentTimeMillis();
        super.addContentView(view, params);
    }

    @Override
    public void setContentView(int layoutResID) {
        idleTime   = System.currentTimeMillis();
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        idleTime   = System.currentTimeMillis();
        super.setContentView(view, params);
    }

    @Override
    public void setContentView(View view) {
        idleTime   = System.currentTimeMillis();
        super.setContentView(view);
    }

    /**
     * A long overload that narrows the feature id to int before passing it to the framework
     * method.
     */
    public void requestWindowFeature(long featureId) {
        idleTime   = System.currentTimeMillis();
        super.requestWindowFeature((int) featureId);
    }

    /**
     * These support-progress overrides forward to the framework progress setters after refreshing
     * idleTime.
     */
    @Override
    public void setSupportProgress(int progress) {
        idleTime   = System.currentTimeMillis();
        super.setProgress(progress);
    }

    @Override
    public void setSupportProgressBarIndeterminate(boolean indeterminate) {
        idleTime   = System.currentTimeMillis();
        super.setProgressBarIndeterminate(indeterminate);
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        idleTime   = System.currentTimeMillis();
        super.setProgressBarIndeterminateVisibility(visible);
    }

    @Override
    public void setSupportProgressBarVisibility(boolean visible) {
        idleTime   = System.currentTimeMillis();
        super.setProgressBarVisibility(visible);
    }

    public void setSupportSecondaryProgress(int secondaryProgress) {
        idleTime   = System.currentTimeMillis();
        super.setSecondaryProgress(secondaryProgress);
    }

    /**
     * These empty hooks do nothing here; subclasses override the ones they need, such as the
     * message handlers and the data-set observer registration.
     */
    protected void onListItemClick(ListView listView, View view, int position, long id) {
    }

    public void processMessage(Object message, int msgId) {

    }

    public void processGroupMessage(Object message, int msgId) {

    }

    public void processMessage(Context context, Intent intent,int requestCode) {
    }

    public void processDevicePermission(int successCode) {
    }

    public void registerDataSetObserver(DataSetObserver observer) {
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    /**
     * Shows a dialog asking for the password and verifies it with the server.
     */
    public void enterPassword() {
        // Shows the password dialog. Cancel gives up the session by hibernating; OK checks the
        // entered password with the server through CheckPasswordTask, whose result can reopen this
        // dialog.
        try {

            final TorrevexDataModel torrevexDataModel1;
            final Dialog dialog = new Dialog(CashewnutActivity.this);
            dialog.setContentView(R.layout.enter_password);
            dialog.setTitle(getString(R.string.login_enter_password));

            final EditText password = (EditText) dialog.findViewById(R.id.password);
            final TextView passwordText = (TextView) dialog.findViewById(R.id.password_text);
            password.setTypeface(CashewnutApplication.setRobotoFont());

            Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
            Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);

            final ProfileStore profileMapper = ProfileStore.getInstance();
            // The profile is read once when the dialog is built, so the id sent later is the one
            // stored at that moment.
            torrevexDataModel1 = profileMapper.getTorrevexData();

            // Cancel first resets the remember status, then hibernates to the launcher, then
            // closes the dialog.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveLoginStatus();
                    setHibernate();
                    dialog.dismiss();
                }

            });

            // Listeners may be attached after show because clicks are only delivered later on the
            // UI thread.
            dialog.show();
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    {

                        final String password1 = password.getText().toString();
                        // An empty password is ignored and the dialog stays open; when there is no
                        // network nothing happens either, and the dialog stays open.
                        if (password1.equals("")) {
                            return;

                        } else if(CashewnutApplication.isNetworkConnected()) {
                            // execute uses the default serial AsyncTask executor; the result
                            // arrives in CheckPasswordTask.onPostExecute on the UI thread.
                            new CheckPasswordTask().execute(torrevexDataModel1.getTorrevexId(), password1);
                            // Set right after execute but before onPostExecute can run, so the
                            // result handler shows its toasts and reopens this dialog after a
                            // wrong password.
                            CashewnutApplication.isFromList = true;
                            dialog.dismiss();
                        }
                    }

                }
            });


        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Resets a remembered login status to 0, or saves default settings when none exist.
     */
    public void saveLoginStatus() {
        // Three outcomes: a saved remember status of 1 is changed to 0 and saved; any other saved
        // value returns without writing; with no settings row, a default row is created and saved.
        try {
            SettingsStore settingsMapper = new SettingsStore();
            SettingsModel settingsModel = settingsMapper.getSettingsData();
            if (settingsModel != null) {
                // Only the value 1 is reset; 0, -1 and any other value leave the stored settings
                // as they are.
                if (settingsModel.getRememberStatus() == 1)
                    settingsModel.setRememberStatus(0);
                else
                    return;
            } else {
                // In a new default row every numeric option is -1 and the remember status is 1.
                settingsModel = new SettingsModel();
                settingsModel.setPriority(-1);
                settingsModel.setExpiryStatus(-1);
                settingsModel.setExpiryMinuts(-1);
                settingsModel.setAcknowledge(-1);
                settingsModel.setRestricted(-1);
                settingsModel.setAutoResponseStatus(-1);
                settingsModel.setAutoResponseMessage("");
                settingsModel.setLanguage("");
                settingsModel.setHibernationTime(-1);
                settingsModel.setRememberStatus(1);
                settingsModel.setPlaySound(-1);
                settingsModel.setSignature("");
            }
            // Exceptions from reading or saving are logged and swallowed, so callers cannot tell
            // whether the write succeeded.
            settingsMapper.saveSettingsData(settingsModel);
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Starts Request queue
     */
    public void startRequestQueue() {
        // When offline, no thread is started and nothing is queued.
        if (CashewnutApplication.isInternetOn()) {

            // The sender call runs on a new plain thread so it never blocks the caller; a new
            // thread is created on each call.
            final Thread postThread = new Thread(new Runnable() {
                public void run() {
                    RPCClientSender.getInstance().send(null);
                }
            });
            postThread.start();
        }
    }

    /**
     * Deletes the local attachments and data, resets the message queues
     * and returns to the launcher.
     */
    public void completeLogout() {

        // The whole logout runs on the UI thread, which also makes startActivity and finish legal
        // from any calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only files directly inside the attachment and media folders are removed; see
                // deleteFolder.
                final String filePath = Helper.getCashewnutFolderPath("attachment");
                final File filePath1 = new File(filePath);
                if (filePath1.exists()) {
                    deleteFolder(filePath);
                }

                final String mediaPath = Helper.getCashewnutFolderPath("Media");
                final File mediaPath1 = new File(mediaPath);

                if (mediaPath1.exists()) {
                    deleteFolder(mediaPath);
                }

                // Bodies are deleted one by one using the header ids, which is why this has to run
                // before headerMapper.deleteAll removes those ids.
                final BodyStore bodyMapper = new BodyStore();
                final List<Integer> bodyList = DBHeaderMapper.getInstance().getMessageHeaderIDs();
                if (bodyList != null && bodyList.size() > 0) {
                    for (int i = 0; i < bodyList.size(); i++) {
                        bodyMapper.deleteBody(bodyList.get(i));
                    }
                }

                // The remaining tables are cleared in full, ending with the stored user data and
                // the account.
                final DBAttachmentMapper attachmentMapper = DBAttachmentMapper.getInstance();
                attachmentMapper.deleteAll();
                final DBRecipientMapper recipientMapper = DBRecipientMapper.getInstance();
                recipientMapper.deleteAll();
                final DBHeaderMapper headerMapper = DBHeaderMapper.getInstance();
                headerMapper.deleteAll();

                final DBGroupsMapper groupMapper = DBGroupsMapper.getInstance();
                groupMapper.deleteAll();
                final DBContactsMapper contactMapper = DBContactsMapper.getInstance();
                contactMapper.deleteAll();

                final ContactMessageMapper contactMessageMapper = ContactMessageMapper.getInstance();
                contactMessageMapper.deleteAll();

                final DBTorrevexUserDataMapper torrevexUserDataMapper = DBTorrevexUserDataMapper.getInstance();
                torrevexUserDataMapper.deleteAll();
                final DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
                accountsMapper.deleteAll();


                // Clearing the last sync time makes the next sync start without a saved timestamp.
                final Preferences messagePreferences = Preferences.getPreferences(CashewnutApplication.app);
                SharedPreferences.Editor messagePreferencesEditor = messagePreferences.getPreferences().edit();
                messagePreferencesEditor.putString("lastMessageSyncTime", "");
                messagePreferencesEditor.commit();

                // The reply queue name is reset before the message queues are rebuilt.
                RPCClientReceiver.setReplyQueueName("");
                RPCClientReceiver.getInstance().reSetMessageQueuse();
                CashewnutApplication.clearNotofication();
                // Inside this Runnable, this refers to the Runnable itself, so that is what
                // observers receive as the sender.
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.completeLogout, this);

                // The three flags clear the existing task, so the back button cannot return to
                // screens from the previous session.
                Intent logoutIntent = new Intent(CashewnutApplication.app, LauncherActivity.class);
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(logoutIntent);
                // Finishes whichever activity called completeLogout.
                finish();
            }
        });

    }

    /*
     *   @Objetivo: Limpa as pastas de anexo
	 */
    public void deleteFolder(String path) {

        // Deletes only the direct children of path and leaves the folder itself. File.delete fails
        // on non-empty directories, so subfolders that still hold files remain; a path that is not
        // a directory does nothing.
        File dir = new File(path);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    /**
     * Saves whether the database has to be reloaded.
     *
     * @param replaceAll the value to store
     */
    public static void saveDBReload(boolean replaceAll) {
        // Needs the static context that onCreate sets; before any activity has been created it is
        // null.
        final SharedPreferences mPreferences = context.getSharedPreferences("DBReload",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();

        mEditor.putBoolean("DBReload", replaceAll);
        mEditor.commit();
    }

    /**
     * @return whether the window content is protected from screenshots
     */
    public boolean getContentPreferences() {

        // Returns false when the preference has never been saved, so screenshots are allowed by
        // default.
        final SharedPreferences mPreferences = getSharedPreferences("ContentPreferences",
                Context.MODE_PRIVATE);

        return mPreferences.getBoolean("ContentPreferences", false);
    }

    /**
     * apply writes asynchronously, unlike the commit calls used elsewhere in this class.
     */
    private void saveFirebaseToken(String token) {
        final SharedPreferences preferences = context.getSharedPreferences("FirebaseToken",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FirebaseToken", token);
        editor.apply();
    }

    /**
     * Returns null until a token has been saved, which is the condition sendRegistrationToServer
     * checks.
     */
    public String getFirebaseToken() {
        final SharedPreferences preferences = context.getSharedPreferences("FirebaseToken",
                Context.MODE_PRIVATE);
        return  preferences.getString("FirebaseToken", null);
    }

    /**
     * Show snackBar for Message text
     */
    public static void showSnackBar(String text, View view) {
        // The view only needs to be somewhere in the hierarchy; Snackbar searches its ancestors
        // for a suitable parent.
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Sends a contact request to a cashewnut user
     * @param contactMessageModel The contact message object
     */
    public void sendRequest(final ContactMessageModel contactMessageModel) {
        // When there is no network, nothing is stored or sent.
        if (CashewnutApplication.isNetworkConnected()) {
            try {
                // The row is stored locally first, and its id is then passed on so the sender can
                // refer to the stored request.
                int id = (int) ContactMessageMapper.getInstance().insert(contactMessageModel);
                // The contact is sent and the toast shown only when the insert returned an id of
                // -1 or greater.
                if (id > -1) {
                    SenderHandler.getInstance().sendContact(contactMessageModel, id);
                    CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.req_sent));
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());

            }

        }
    }

    /**
     * Handles VIEW intents that carry a username and a key. When the link's username matches the
     * stored profile id, or no profile id is loaded, it opens EnterKeyFragment; on a mismatch it
     * shows an alert, and when either value is missing it shows a toast.
     */
    protected void checkDeepLink(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            final Uri what = intent.getData();
            // getQueryParameter returns the decoded value, whereas the key below is taken from the
            // still-encoded query string.
            String email = what.getQueryParameter("username");
            // Example: the query username=u1&key=k9 splits into username=u1 and key=k9; the second
            // part starts with key, so key becomes k9.
            final String query = what.getEncodedQuery();
            final String[] params;
            String key = "";
            if (query != null) {
                params = query.split("&");
                for (final String param : params) {
                    // Any parameter whose name starts with key matches, and a later match
                    // overwrites an earlier one. With no =, indexOf returns -1 and substring(0)
                    // keeps the whole parameter.
                    if (param.startsWith("key")) {
                        final int idx = param.indexOf("=");
                        key = param.substring(idx + 1);
                    }
                }
            }
            if (email != null && !email.equals("") && key != null && !key.equals("")) {
                // A loaded profile id decides between the matching check and the branch that does
                // not pass FROMLOGIN.
                if (torrevexDataModel != null && torrevexDataModel.getTorrevexId() != null) {
                    // The comparison is case-sensitive.
                    if (torrevexDataModel.getTorrevexId().equals(email)) {
                        {
                            final EnterKeyFragment enterKeyFragment = new EnterKeyFragment();
                            Bundle bundle = new Bundle();
                            final FragmentTransaction fragmentTranstion = getSupportFragmentManager().beginTransaction();
                            bundle.putString("EMAIL", email);
                            bundle.putString("KEY", key);
                            // FROMLOGIN is set only on this path, where the link belongs to the
                            // stored profile.
                            bundle.putBoolean("FROMLOGIN", true);
                            enterKeyFragment.setArguments(bundle);

                            fragmentTranstion.replace(android.R.id.content, enterKeyFragment);
                            fragmentTranstion.addToBackStack(null);
                            fragmentTranstion.commitAllowingStateLoss();
                        }
                    } else {
                        showAlert(getString(R.string.email_doesnot_match));
                    }
                } else {
                    {
                        // With no loaded profile id, the fragment opens without FROMLOGIN.
                        final EnterKeyFragment enterKeyFragment = new EnterKeyFragment();
                        Bundle bundle = new Bundle();
                        final FragmentTransaction fragmentTranstion = getSupportFragmentManager().beginTransaction();
                        bundle.putString("EMAIL", email);
                        bundle.putString("KEY", key);
                        enterKeyFragment.setArguments(bundle);

                        fragmentTranstion.replace(android.R.id.content, enterKeyFragment);
                        fragmentTranstion.addToBackStack(null);
                        fragmentTranstion.commitAllowingStateLoss();
                    }
                 }
            } else {
                // The toast uses the static context, meaning the last created activity.
                CashewnutApplication.showShortToast(context, getString(R.string.please_click_on_correct_link));
            }
        }
    }

    /**
     * The positive button has no listener, so pressing it only closes the dialog; the dialog can
     * also be cancelled.
     */
    protected void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("", null).show();
    }

    /**
     * The update button opens the app's store page with an ACTION_VIEW intent; the negative button
     * just closes the dialog.
     */
    protected void showUpdateAlert(String message) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_update_avilable);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // launch market
                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=net.torrevex.partner.ap.cashew"));
                        // The new_window extra is added to the store intent as a boolean set to
                        // true.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("new_window", true);
                        marketLaunch.putExtras(bundle);
                        startActivity(marketLaunch);
                    }
                });
        builder.setNegativeButton(R.string.dlg_cancel, null);
        builder.show();
    }

    /**
     * Verify if update is available
     */

    protected boolean isOnlineVersionNewer(String installedVersion, String onlineVersion) {
        // Each dot-separated part is left-padded to three digits, the version is filled out to
        // three parts, and the two results are compared as integers. Any number that cannot be
        // parsed makes the method return false.
        try {
            String installedVersionArray[] = installedVersion.split("\\.");
            String onlineVersionArray[] = onlineVersion.split("\\.");
            int i;
            // Example: 1.2.3 becomes 001, 002 and 003, joined as 001002003.
            for (i = 0; i < installedVersionArray.length; i++) {
                while (installedVersionArray[i].length() < 3) {
                    installedVersionArray[i] = "0" + installedVersionArray[i];
                }
            }
            installedVersion = TextUtils.join("", installedVersionArray);
            // i is still the number of parts, so shorter versions get one 000 per missing part.
            // Example: 1.3 becomes 001003 and then 001003000.
            for ( ; i < 3; i++ ) {
                installedVersion = installedVersion + "000";
            }

            for (i = 0; i < onlineVersionArray.length; i++) {
                while (onlineVersionArray[i].length() < 3) {
                    onlineVersionArray[i] = "0" + onlineVersionArray[i];
                }
            }
            onlineVersion = TextUtils.join("", onlineVersionArray);
            for ( ; i < 3; i++ ) {
                onlineVersion = onlineVersion + "000";
            }

            // Example: 001003000 compared with 001002003 is 1003000 against 1002003, so 1.3 is
            // newer than 1.2.3. Five parts give 15 digits, which overflow int and throw
            // NumberFormatException, so the result is false.
            if (Integer.parseInt(onlineVersion) > Integer.parseInt(installedVersion)) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Reached when the versions are equal, when the installed version is higher, or when
        // parsing failed.
        return false;
    }

    /**
     * Verify if update is available and if the online version is a major change
     */

    protected boolean isOnlineVersionMajorChaged(String installedVersion, String onlineVersion) {
        // Only the first two parts are compared. Example: 2.0 against 1.9 is true, 1.4 against
        // 1.3.9 is true, and 1.3.5 against 1.3.0 is false.
        try {
            String installedVersionArray[] = installedVersion.split("\\.");
            String onlineVersionArray[] = onlineVersion.split("\\.");

            // A version without at least major.minor never counts as a major change.
            if (installedVersionArray.length < 2 || onlineVersionArray.length < 2) {
                return false;
            }

            // A higher major number is enough; the minor number is compared only when the major
            // numbers are equal.
            if (Integer.parseInt(onlineVersionArray[0]) > Integer.parseInt(installedVersionArray[0])){
                return true;
            } else if (Integer.parseInt(onlineVersionArray[0]) == Integer.parseInt(installedVersionArray[0])
                    && Integer.parseInt(onlineVersionArray[1]) > Integer.parseInt(installedVersionArray[1])) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An inner class to check whether the given password is correct or not.
     */
    public class CheckPasswordTask extends AsyncTask<String, Void, String > {

        /**
         * These fields are filled in doInBackground and read again in onPostExecute, so the task
         * must be given the id and the password in that order.
         */
        String password = "";
        String primaryEmail = "";

        protected  void onPreExecute() {
        }

        /**
         * Expects params[0] to be the profile id and params[1] the password; it returns the raw
         * response, or null if the post threw.
         */
        @Override
        protected String doInBackground(String... params) {
            String response = null;
            primaryEmail = params[0];
            password = params[1];
            try {
                // The profile id is appended into the URL path without encoding.
                String url = AppConfiguration.STHITHIAPI + "/user/"+ primaryEmail +"/authenticate";
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(Arrays.asList(
                        new BasicNameValuePair("password", password)));
                response = new TorrevexHttpConnection().sendPost(url, nameValuePairs);
            }catch (Exception e) {
                // Only an unknown host produces a no-connection toast; every failure is also
                // logged.
                if(e instanceof UnknownHostException)
                    CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.no_interner_connection));
                TorrevexLog.i(TAG + e.getMessage());
            }
            // A null result makes onPostExecute return without changing isValidPassword.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty or null response leaves every state flag as it was.
            if (result == null || result.trim().equals("")) {
                return;
            }
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                // JSON without a status field is ignored; a status of any type other than Integer
                // fails the cast.
                if (jsonObject != null && jsonObject.has("status")) {
                    int status = (Integer) jsonObject.get("status");
                    // Any status other than 0 counts as a wrong password.
                    if(status != 0) {
                        // The toast appears and the dialog reopens only when the check was started
                        // from enterPassword, which sets isFromList.
                        if (CashewnutApplication.isFromList) {
                            CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.login_incorrect_password));
                            enterPassword();
                        }
                        CashewnutApplication.isValidPassword = false;
                    } else {
                        // On success the entered password is stored against the profile id, so
                        // later auth keys use it.
                        final ProfileStore profileMapper = ProfileStore.getInstance();
                        TorrevexDataModel torrevexDataModel1 = new TorrevexDataModel();
                        torrevexDataModel1.setTorrevexId(primaryEmail);
                        torrevexDataModel1.setPassword(password);
                        profileMapper.updateTorrevexAccountPassword(torrevexDataModel1);

                        CashewnutApplication.isValidPassword = true;
                        // isFromList is cleared only on success; after a wrong password it stays
                        // set while the dialog is shown again.
                        if (CashewnutApplication.isFromList) {
                            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.valid_password));
                            CashewnutApplication.isFromList = false;
                        }

                    }


                }
            } catch (JSONException e) {
                TorrevexLog.i(TAG + e.getMessage());
            }

        }

    }

    /**
     * Static dialog that asks the user to activate the device. A correct password triggers
     * activation; a wrong password or Cancel resets the remember status to -1 and returns to the
     * launcher in a new task. It requires a current activity for its strings and navigation.
     */
    public static void activateDevice(final Context context, String error) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.deactivate_device);
            dialog.setTitle(context.getString(R.string.activate_device_title));
            dialog.setCanceledOnTouchOutside(false);

            // currentActivity, the profile and the settings are captured once, when the dialog is
            // built, and are reused by both buttons.
            final Activity currentActivity = getCurrentRunningActivity();
            final TorrevexDataModel torrevexDataModel = ProfileStore.getInstance().getTorrevexData();
            final SettingsModel settingsModel;
            final SettingsStore settingsMapper = new SettingsStore();
            settingsModel = settingsMapper.getSettingsData();

            final EditText password = (EditText) dialog.findViewById(R.id.et_password);
            final TextView header = (TextView) dialog.findViewById(R.id.activateDeviceText);
            // The error text passed in is placed directly before the activation message.
            header.setText(error + currentActivity.getString(R.string.activate_device_text));

            final Button passBtn = (Button) dialog.findViewById(R.id.dialogButtonActivate);
            final Button passCancelBtn = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            // The dialog cannot be dismissed by touching outside it, so only the two buttons close
            // it.
            dialog.show();

            passBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The password is trimmed here, whereas enterPassword sends its input
                    // untrimmed.
                    final String plainTextpassword = password.getText().toString().trim();

                    try {
                        // Both requests run synchronously inside the click handler on the UI
                        // thread.
                        if (CashewnutApplication.isInternetOn()) {
                            final TorrevexHttpConnection httpConnection = new TorrevexHttpConnection();
                            {
                                {
                                    final String url = AppConfiguration.STHITHIAPI + "/user/"
                                            + torrevexDataModel.getTorrevexId() + "/authenticate";
                                    final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(Arrays.asList(
                                            new BasicNameValuePair("password", plainTextpassword)));

                                    final String resp = httpConnection.sendPost(url,
                                            nameValuePairs);

                                    // Only JSONException is caught in this handler; any other
                                    // exception from the requests or the status cast escapes the
                                    // click.
                                    final JSONObject jsonObject = new JSONObject(resp);
                                    final int status = (Integer) jsonObject.get("status");

                                    // The dialog is dismissed on both outcomes, before the next
                                    // step runs.
                                    if (status == 0) {
                                        dialog.dismiss();

                                        // Activation is requested only after the password check
                                        // returned status 0.
                                        String respon = AccountHandler.getInstance().activateDevice(
                                                torrevexDataModel.getTorrevexId());

                                        final JSONObject jsonObject1 = new JSONObject(respon);
                                        final int status1 = (Integer) jsonObject1.get("status");

                                        // Removing ISACTIVATE is the only local effect of a
                                        // successful activation; any other status leaves the
                                        // preference in place.
                                        if (status1 == 0) {
                                            SharedPreferences prefs = context.getSharedPreferences(
                                                    ActivatePreferences, Context.MODE_PRIVATE);
                                            prefs.edit().remove("ISACTIVATE").commit();
                                        }

                                    } else {
                                        // A wrong password is handled the same way as Cancel, with
                                        // an extra toast before it.
                                        dialog.dismiss();
                                        CashewnutApplication.showShortToast(currentActivity.getApplicationContext(),currentActivity.getString(R.string.login_incorrect_password));
                                        // With no stored settings, nothing is saved and navigation
                                        // still happens.
                                        if (settingsModel != null) {
                                            if (settingsModel.getRememberStatus() != -1)
                                                settingsModel.setRememberStatus(-1);
                                            settingsMapper.saveSettingsData(settingsModel);
                                        }

                                        // The two flags start the launcher in a new task and clear
                                        // the old one, since this code may be running with a
                                        // context that is not an activity.
                                        Intent login = new Intent(currentActivity,LauncherActivity.class);
                                        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        currentActivity.startActivity(login);
                                    }
                                }
                            }

                        } else {
                            CashewnutApplication.showShortToast(currentActivity.getApplicationContext(),currentActivity.getString(R.string.no_interner_connection));
                        }
                    } catch (JSONException e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                }
            });

            // Cancel follows the same reset-and-relaunch path as a wrong password, without the
            // toast.
            passCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    if (settingsModel != null) {
                        if (settingsModel.getRememberStatus() != -1)
                            settingsModel.setRememberStatus(-1);
                        settingsMapper.saveSettingsData(settingsModel);
                    }

                    // Navigation goes through the activity captured when the dialog was built.
                    Intent login = new Intent(currentActivity,LauncherActivity.class);
                    login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    currentActivity.startActivity(login);
                }
            });
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Posts the FCM token with the mode, the token and the auth key; a status of 0 in the reply
     * marks the token as registered.
     */
    private class RegisterTokenToServer extends AsyncTask<String, Void, String > {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                String token = params[0];
                final ProfileStore profileMapper = ProfileStore.getInstance();
                TorrevexDataModel torrevexDataModel = profileMapper.getTorrevexData();
                // With no profile or no profile id, nothing is posted and the null response is
                // ignored by onPostExecute.
                if (torrevexDataModel != null && torrevexDataModel.getTorrevexId() != null) {
                    final String url = AppConfiguration.UPLOADDOWNLOADAPI+"";
                    // Besides the platform entry, the mode is set to playstore, and getAuthKey is
                    // called here on the background thread.
                    final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(Arrays.asList(
                                                    new BasicNameValuePair("", "android"),
                                                    new BasicNameValuePair(MODE, "playstore"),
                                                    new BasicNameValuePair(TOKEN, token),
                                                    new BasicNameValuePair(AUTH_KEY, getAuthKey())));
                    // sendPnsRequest is used here in place of the sendPost used by the password
                    // checks.
                    response = new TorrevexHttpConnection().sendPnsRequest(url, nameValuePairs);
                    TorrevexLog.i("Response from server is" + response);
                }
            } catch (Exception e) {
                if(e instanceof UnknownHostException)
                    CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.no_interner_connection));
                TorrevexLog.i(TAG + e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String value) {
            // A null or empty reply leaves no token stored, so a later onCreate will try to
            // register again.
            if(value == null || value.equals(""))
                return;
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(value);
                if (jsonObject != null && jsonObject.has("status")) {
                    int status = (Integer) jsonObject.get("status");
                    // Only status 0 stores the token, and that stored token stops
                    // sendRegistrationToServer from sending it again.
                    if (status == 0) {
                        saveFirebaseToken(refreshedToken);
                    }
                }
            } catch (JSONException e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
    }
}
