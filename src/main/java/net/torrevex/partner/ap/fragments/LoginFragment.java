/*
 * Shows a password screen for the stored profile and decides where the user goes once the password
 * is accepted. onCreateView loads the profile from ProfileStore and the account from
 * DBAccountsMapper, fills in the name and account id, and copies any pending share data from the
 * fragment arguments. login() compares the typed password with the stored one. On a mismatch,
 * CheckPasswordTask asks the server; if the server accepts, it saves the password and calls
 * login() again. On a match with no account id, AccountActivityTask loads the user's accounts and
 * opens AddAccountFragment or SignUpCashewIdFragment; with an id, the host activity either starts
 * the share or main screen or just finishes.
 */
package net.torrevex.partner.ap.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.activities.ContactTabsActivity;
import net.torrevex.partner.ap.activities.MainTabsActivity;
import net.torrevex.partner.ap.activities.list.ControlMessageOptions;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.SettingsStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.model.SettingsModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.sthithi.connection.TorrevexHttpConnection;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoginFragment checks the entered password and continues to the app,
 * the account setup or the password recovery.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {

    public static final String TORREVEX_ID = "TORREVEX_ID";
    private static String TAG = "LoginFragment";
    TextInputLayout et_inputLayoutPassword;
    /**
     * Set to 1 when a click leaves the remember switch on and -1 when it leaves it off; stays 0
     * until the first click.
     */
    int remember_password_status;
    FrameLayout mainLayoutLogin;
    public static Date LastLogin = new Date();
    private Context fcontext;
    private TextView et_username;
    private EditText et_password;
    private Button btn_login;
    private SwitchCompat rememberme;
    private TextView forgot_password;
    private TextView cashewid;
    /**
     * username holds the profile id from getTorrevexId(), not the display name shown in
     * et_username; AccountActivityTask passes it on as the email to the next fragment.
     */
    private String username = "", password = "";
    private String cashewId = "";
    /**
     * Account id read from the database; null or empty means no account exists yet, so login()
     * fetches the accounts online instead of entering the app.
     */
    private String cashewnutId;
    private static final int MSG_AUTH = 1000;
    /**
     * Profile whose password login() compares against; CheckPasswordTask updates it so the
     * repeated login() call matches.
     */
    private TorrevexDataModel torrevexDataModel;
    private AccountsModel acc;
    /**
     * Filled by share(); a non-empty path or text makes login() open ContactTabsActivity with
     * these values instead of the main tabs.
     */
    String shareFilePath = "", mimeType = "", shareText = "";
    boolean isLoginCheck = true;

    // Clears the password error once something is typed
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String password = s.toString().trim();
            // Only a non-blank entry clears the error, so typing just spaces keeps the message
            // that login() set.
            if (TextUtils.isEmpty(password)) {
                return;

            }
            et_inputLayoutPassword.setError(null);
        }
    };
    /**
     * True for 2000 ms after a first back press in doBack(); a second press inside that window
     * sends the user to the home screen.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Inflates the layout, wires views and listeners, and loads profile and account data; it
     * expects ProfileStore and DBAccountsMapper to return objects, since their results are read
     * directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        setHasOptionsMenu(true);
        fcontext = getActivity();
        // The fragment registers for back presses only under LauncherActivity, which then routes
        // them to doBack().
        if (getActivity() instanceof LauncherActivity)
            ((LauncherActivity) getActivity()).setOnBackPressedListener(this);

        cashewid = (TextView) view.findViewById(R.id.cashewid);
        et_username = (TextView) view.findViewById(R.id.et_username);
        et_password = (EditText) view.findViewById(R.id.et_password);
        et_inputLayoutPassword = (TextInputLayout) view.findViewById(R.id.et_inputLayoutPassword);
        et_password.addTextChangedListener(watcher);
        rememberme = (SwitchCompat) view.findViewById(R.id.remember_password);
        forgot_password = (TextView) view.findViewById(R.id.forgot_password);
        mainLayoutLogin = (FrameLayout) view.findViewById(R.id.mainLayoutLogin);
        btn_login = (Button) view.findViewById(R.id.btn_login);

        et_username.setTypeface(CashewnutApplication.setRobotoFont());
        et_password.setTypeface(CashewnutApplication.setRobotoFont());
        forgot_password.setTypeface(CashewnutApplication.setRobotoFont());
        rememberme.setTypeface(CashewnutApplication.setRobotoFont());
        btn_login.setTypeface(CashewnutApplication.setRobotoFont());


        // username takes the id here, while the visible name field below shows getUsername().
        torrevexDataModel = ProfileStore.getInstance().getTorrevexData();
        username = torrevexDataModel.getTorrevexId();

        et_username.setText(torrevexDataModel.getUsername());

        //retrieve account model from db.
        acc = DBAccountsMapper.getInstance().getAccount();
        cashewnutId = acc.getCashewnutId();
        // For an id "ab12" the label reads "(ab12)"; a null or empty id leaves the label as the
        // layout defines it.
        if (cashewnutId != null && !cashewnutId.equals("")) {
            cashewid.setText("(" + cashewnutId + ")");
        }

        btn_login.setOnClickListener(this);
        rememberme.setOnClickListener(this);
        forgot_password.setOnClickListener(this);
        // Makes the box focusable on the first touch and returns false, so the normal touch
        // handling still places the cursor and opens the keyboard.
        et_password.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        share();
        return view;
    }

    /**
     * Copies share data from the fragment arguments, using the same resource keys that login()
     * puts on the outgoing intent. A missing key gives null, which login() treats like an empty
     * string. The MIME type is read only when a file path is present, so a text-only share leaves
     * mimeType as "".
     */
    private void share() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            try {
                shareFilePath = bundle.getString(getString(R.string.share_file_path));
                if (shareFilePath != null && !shareFilePath.equals(""))
                    mimeType = bundle.getString(getString(R.string.share_mime_type));
                shareText = bundle.getString(getString(R.string.share_text));
            } catch (Exception exception) {
                TorrevexLog.i(TAG + exception.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view: login button, forgot-password link or remember
        // switch.
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.forgot_password:
                // Recovery is keyed by the profile's email and needs a network connection;
                // offline, only a toast is shown.
                String primaryEmail = ProfileStore.getInstance().getTorrevexData().getEmail();
                if (CashewnutApplication.isNetworkConnected()) {
                    new forgotPasswordTask().execute(primaryEmail);
                } else {
                    CashewnutApplication.showShortToast(this.getContext(), getString(R.string.no_interner_connection));
                }
                break;
            case R.id.remember_password:
                if (rememberme.isChecked()) {
                    remember_password_status = 1;
                } else {
                    remember_password_status = -1;
                }
                break;
        }

    }

    /**
     * Checks the typed password and routes the user. A blank box sets an error, clears the box and
     * keeps focus. A local match either fetches the accounts or leaves the screen. A mismatch goes
     * to the server check.
     */
    public void login() {

        try {
            password = et_password.getText().toString();
            if (TextUtils.isEmpty(password.trim())) {
                et_inputLayoutPassword.setError(getString(R.string.login_enter_password));
                et_password.setText("");
                et_password.requestFocus();
                return;

            }
            // Exact comparison, so leading or trailing spaces count; the trim above only serves
            // the emptiness test.
            if (torrevexDataModel.getPassword().equals(password)) {
                // A match without an account id starts the account lookup and hides the keyboard;
                // offline, only a toast is shown and nothing changes.
                if (cashewnutId == null || cashewnutId.isEmpty()) {
                    if (CashewnutApplication.isNetworkConnected()) {
                        new AccountActivityTask().execute(torrevexDataModel.getTorrevexId());
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
                    } else {
                        CashewnutApplication.showShortToast(this.getContext(), getString(R.string.no_interner_connection));
                    }
                } else {
                    // The remember setting is written only when the switch is on at this moment,
                    // whatever remember_password_status holds.
                    if (rememberme.isChecked())
                        saveLoginStatus();
                    // Outside hibernation, the next screen is started: pending share data goes to
                    // ContactTabsActivity, and anything else goes to MainTabsActivity.
                    if (!CashewnutActivity.isHibernate) {
                        CashewnutActivity.isHibernate = false;
                        // For example, shareText "hi" with an empty path still counts as a pending
                        // share.
                        if ((shareFilePath != null && !shareFilePath.equals("")) ||
                                !(shareText == null || shareText.equals(""))) {
                            Intent intent = new Intent(getActivity(), ContactTabsActivity.class);
                            intent.putExtra(getString(R.string.share_file_path), shareFilePath);
                            intent.putExtra(getString(R.string.share_mime_type), mimeType);
                            intent.putExtra(getString(R.string.share_text), shareText);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(getActivity(), MainTabsActivity.class));
                            getActivity().finish();
                        }
                    }
                    // When the host was started with an EXTRA_INTENT extra, the idle clock is
                    // reset to now and the idle timer is restarted; the hibernation time is set
                    // only when remember is on.
                    if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra(Intent.EXTRA_INTENT)) {
                        CashewnutActivity.idleTime = System.currentTimeMillis();
                        if (rememberme.isChecked())
                            ControlMessageOptions.getInstance().setHibernationTime();
                        ControlMessageOptions.getInstance().startIdleTimer();
                    }
                    // After any local match with an account id, the flag is cleared and the host
                    // activity is closed.
                    CashewnutActivity.isHibernate = false;
                    getActivity().finish();
                }
            } else {
                // On a mismatch, the server decides; on success, CheckPasswordTask stores the
                // password and calls login() again, which then takes the match branch. Offline,
                // the box is cleared.
                String primaryEmail = ProfileStore.getInstance().getTorrevexData().getEmail();
                if (CashewnutApplication.isNetworkConnected()) {
                    new CheckPasswordTask().execute(primaryEmail, password);
                } else {
                    CashewnutApplication.showShortToast(this.getContext(), getString(R.string.no_interner_connection));
                    et_password.setText("");
                }

            }

        } catch (Exception exception) {
            // Any exception ends login() with only a log line, so the user gets no message.
            TorrevexLog.i(TAG + exception.getMessage());
        }
    }

    /**
     * The back key while the host carries EXTRA_INTENT clears the password, stops the idle timer
     * and opens the home screen with an EXIT extra, consuming the event; every other key goes to
     * the activity's own onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra(Intent.EXTRA_INTENT)) {
                et_password.setText("");
                ControlMessageOptions.getInstance().stopIdleTimer();
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startMain.putExtra("EXIT", true);
                startActivity(startMain);
                return true;
            }
        }
        return super.getActivity().onKeyDown(keyCode, msg);
    }

    /**
     * http get request to start the account recovery for the given email.
     */
    private class forgotPasswordTask extends AsyncTask<String, Void, String> {
        /**
         * Progress dialog created in onPreExecute and dismissed in onPostExecute while the
         * fragment still has a FragmentManager.
         */
        protected ProgressDialog _pd;
        String primaryEmail = "";

        @Override
        protected String doInBackground(String... params) {
            // Kept in a field so onPostExecute can hand the email to EnterKeyFragment and show it
            // in the toast.
            primaryEmail = params[0];
            String result = "";
            try {
                TorrevexHttpConnection request = new TorrevexHttpConnection();
                // GET on the recovery endpoint with the email as a path segment; the body is
                // returned raw for onPostExecute to parse.
                result = request.sendGetRequest(AppConfiguration.STHITHIAPI + "/user/" + primaryEmail + "/account/recovery", null);
            } catch (Exception e) {
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
                }
                TorrevexLog.i(TAG + e.getMessage());
                // A null result makes onPostExecute skip parsing and only dismiss the dialog.
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {

            // The response is parsed only when it is non-blank and the fragment is still attached
            // to a FragmentManager.
            if (result != null && !result.trim().equals("") &&
                    getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {
                try {
                    JSONObject jobject = new JSONObject(result);
                    int status = (int) jobject.get("status");

                    // Status 0 means the recovery key was sent; any other value only shows a
                    // failure toast naming the email.
                    if (status == 0) {
                        EnterKeyFragment enterKeyFragment = new EnterKeyFragment();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        Bundle mbundle = new Bundle();
                        mbundle.putString("EMAIL", primaryEmail);
                        mbundle.putBoolean("FROMLOGIN", true);
                        enterKeyFragment.setArguments(mbundle);
                        // EnterKeyFragment replaces the whole content view and goes on the back
                        // stack, so back returns to login; commitAllowingStateLoss allows the
                        // commit even after the host saved its state.
                        fragmentTransaction.replace(android.R.id.content, enterKeyFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                        CashewnutApplication.showShortToast(getContext(), getString(R.string.login_link_sent_to) + " " + primaryEmail);
                    } else {
                        CashewnutApplication.showShortToast(getContext(), getString(R.string.login_failed_to_send) + " " + primaryEmail);
                    }

                } catch (JSONException e) {
                    TorrevexLog.i(TAG + e.getMessage());
                    _pd.dismiss();
                }
            }
            if (getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {
                _pd.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {

            // Indeterminate, non-cancelable dialog, so the user can't dismiss it while the request
            // runs.
            _pd = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }
    }

    /**
     * Verifies a password that failed the local check by posting it as the form field "password"
     * to the authenticate endpoint for the email; on status 0, the password is adopted locally and
     * login() runs again.
     */
    private class CheckPasswordTask extends AsyncTask<String, Void, String> {
        protected ProgressDialog _pd;
        String primaryEmail = "";
        String password = "";

        @Override
        protected String doInBackground(String... params) {
            primaryEmail = params[0];
            password = params[1];
            String result = "";
            try {
                TorrevexHttpConnection request = new TorrevexHttpConnection();
                // The email from params[0] becomes a path segment, and the password from params[1]
                // travels in the POST body.
                result = request.sendPost(AppConfiguration.STHITHIAPI + "/user/" + primaryEmail + "/authenticate", new ArrayList<>(Arrays.asList(
                        new BasicNameValuePair("password", password)
                )));
            } catch (Exception e) {
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
                }
                TorrevexLog.i(TAG + e.getMessage());
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.trim().equals("") &&
                    getFragmentManager() != null) {
                try {
                    JSONObject jobject = new JSONObject(result);
                    // A response without "status" changes nothing; only the dialog is dismissed.
                    if (jobject != null && jobject.has("status")) {
                        int status = (int) jobject.get("status");
                        // Any non-zero status counts as a wrong password: a toast is shown and the
                        // box is cleared for another try.
                        if (status != 0) {
                            TorrevexLog.i(TAG + getContext(), getString(R.string.login_incorrect_password));
                            CashewnutApplication.showShortToast(getContext(), getString(R.string.login_incorrect_password));
                            et_password.setText("");
                        } else {
                            // On status 0, the password is saved under the email id and also set
                            // on the fragment's model, so the following login() takes the local
                            // match branch.
                            ProfileStore profileStore = ProfileStore.getInstance();
                            TorrevexDataModel torrevexDataModel = new TorrevexDataModel();
                            torrevexDataModel.setTorrevexId(primaryEmail);
                            torrevexDataModel.setPassword(password);
                            profileStore.updateTorrevexAccountPassword(torrevexDataModel);
                            LoginFragment.this.torrevexDataModel.setPassword(password);
                            login();
                        }
                    }
                } catch (JSONException e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
            // The dialog is dismissed only while the fragment is still attached.
            if (getFragmentManager() != null)
                _pd.dismiss();
        }

        @Override
        protected void onPreExecute() {

            _pd = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }
    }

    /**
     * loads the accounts of the user after login and opens the matching account screen
     ***/
    private class AccountActivityTask extends AsyncTask<String, Void, String> {

        /**
         * Profile id passed from login(), used for the account lookup through AccountHandler.
         */
        private String _userId;
        protected ProgressDialog _pd;

        @Override

        protected String doInBackground(String... params) {
            String result = "";
            _userId = params[0];

            // The raw JSON response is returned unchanged; the two parsers below read its
            // "device_accounts" and "other_accounts" arrays.
            result = AccountHandler.getInstance().getAccountsForValidUser(_userId);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or blank response leaves the login screen as it is and only dismisses the
            // dialog.
            if (result != null && !result.trim().equals("")) {
                ArrayList<String> result_self = new ArrayList<String>();
                ArrayList<String> result_other = new ArrayList<String>();
                {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("email", username);
                    // If either list has a name, AddAccountFragment gets both lists and the email;
                    // otherwise SignUpCashewIdFragment gets the email. For example,
                    // device_accounts [] with other_accounts [{"username":"x"}] opens
                    // AddAccountFragment, and neither target is put on the back stack.
                    result_self = getCashewnutIdForThisDevice(result);
                    result_other = getCashewnutIdForOtherDevice(result);
                    if ((result_self != null && result_self.size() > 0)
                            || (result_other != null && result_other.size() > 0)) {

                        mBundle.putStringArrayList("self", result_self);
                        mBundle.putStringArrayList("other", result_other);

                        AddAccountFragment signupFrag = new AddAccountFragment();
                        FragmentTransaction fg = getFragmentManager().beginTransaction();
                        signupFrag.setArguments(mBundle);
                        fg.replace(android.R.id.content, signupFrag);
                        fg.commitAllowingStateLoss();
                    } else {

                        SignUpCashewIdFragment oneTimeKey = new SignUpCashewIdFragment();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        Bundle bundle = new Bundle();
                        bundle.putString("EMAIL", username);
                        oneTimeKey.setArguments(bundle);
                        fragmentTransaction.replace(android.R.id.content, oneTimeKey);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            }

            _pd.dismiss();
        }


        @Override
        protected void onPreExecute() {
            // The dialog text comes from R.string.dlg_login, unlike the other tasks' wait message.
            Resources res = getActivity().getResources();
            String text = res.getString(R.string.dlg_login);

            _pd = ProgressDialog.show(getActivity(), "", text, true, false);
        }

    }

    /**
     * get cashewnut id for this device
     *
     * @return the user names listed under "device_accounts"
     */
    public ArrayList<String> getCashewnutIdForThisDevice(String result) {
        JSONArray data = null;
        ArrayList<String> cashewnutIdForThisDevice = new ArrayList<String>();
        {
            try {
                // Adds the "username" of each non-null element of "device_accounts", so
                // [{"username":"a"}, null, {"username":"b"}] gives ["a","b"]. Bad JSON, a missing
                // key or an element without a username is logged, and the names collected so far
                // are returned, possibly none.
                JSONObject jsonObject = new JSONObject(result);
                data = (JSONArray) jsonObject.get("device_accounts");
                if (data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        if (!data.isNull(i))
                            cashewnutIdForThisDevice.add(data.getJSONObject(i).getString("username"));
                    }
                }
            } catch (JSONException e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return cashewnutIdForThisDevice;
        }
    }

    /**
     * get cashewnut id for other device
     *
     * @return the user names listed under "other_accounts"
     */
    public ArrayList<String> getCashewnutIdForOtherDevice(String result) {
        JSONArray data = null;
        ArrayList<String> cashewnutIdForOtherDevice = new ArrayList<String>();
        {
            try {
                // Same parsing as the device list, over "other_accounts"; a failure partway keeps
                // the names read before it.
                JSONObject jsonObject = new JSONObject(result);
                data = (JSONArray) jsonObject.get("other_accounts");
                if (data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        if (!data.isNull(i))
                            cashewnutIdForOtherDevice.add(data.getJSONObject(i).getString("username"));
                    }

                }
            } catch (JSONException e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return cashewnutIdForOtherDevice;
        }
    }

    /**
     * The first press shows a snackbar and arms the flag, and a Handler on the calling thread's
     * Looper clears it after 2000 ms. A second press before that opens the home screen and
     * finishes the host activity. Presses at 0 and 1500 ms exit; presses at 0 and 2500 ms only
     * show the snackbar again.
     */
    @Override

    public void doBack() {
        if (doubleBackToExitPressedOnce) {
            try {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMain);
                getActivity().finish();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        } else {

            doubleBackToExitPressedOnce = true;
            Snackbar.make(mainLayoutLogin, R.string.tap_back_to_exit, Snackbar.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;

                }
            }, 2000);

        }
    }

    /**
     * saving the status of the password checkbox
     */
    public void saveLoginStatus() {
        try {
            // An existing settings record only gets remember status 1. Without one, a new record
            // is built with -1 for numeric options, "" for texts and remember set to 1. Either way
            // it is saved, and errors are only logged.
            SettingsStore settingsStore = new SettingsStore();
            SettingsModel settingsModelData = settingsStore.getSettingsData();
            if (settingsModelData != null)
                settingsModelData.setRememberStatus(1);
            else {
                settingsModelData = new SettingsModel();
                settingsModelData.setPriority(-1);
                settingsModelData.setExpiryStatus(-1);
                settingsModelData.setExpiryMinuts(-1);
                settingsModelData.setAcknowledge(-1);
                settingsModelData.setRestricted(-1);
                settingsModelData.setAutoResponseStatus(-1);
                settingsModelData.setAutoResponseMessage("");
                settingsModelData.setLanguage("");
                settingsModelData.setHibernationTime(-1);
                settingsModelData.setRememberStatus(1);
                settingsModelData.setPlaySound(-1);
                settingsModelData.setSignature("");
            }
            settingsStore.saveSettingsData(settingsModelData);

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }
}
