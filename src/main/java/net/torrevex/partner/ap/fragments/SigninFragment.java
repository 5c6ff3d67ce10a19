/*
 * Runs the sign-in screen: it checks the email and password as they are typed, when the email
 * field loses focus, and again on submit, then runs LoginTask off the main thread to check the
 * credentials, register the device and fetch the user's account ids. LoginTask turns the server
 * results into one status code, and onPostExecute uses it to open AddAccountFragment or
 * SignUpCashewIdFragment or to show an alert. The attempting flag is shared: it blocks a second
 * login while one runs and silences the watchers. The username field, written by the watchers, is
 * what later screens receive as the email. Pressing Back twice within two seconds closes the
 * activity.
 */
package net.torrevex.partner.ap.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.activities.MainTabsActivity;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.sthithi.connection.TorrevexHttpConnection;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.Permission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninFragment extends Fragment implements View.OnClickListener,OnBackPressedListener
{
    private EditText et_username,et_password;
    /**
     * Both hold trimmed text written by the watchers and the focus listener. Instance fields
     * outlive the fragment's view, so onCreateView puts them back into the fields when the user
     * returns from a fragment pushed on the back stack.
     */
    private String username = "", password = "";
    private TextView forgot_password,get_torrevex_id;
    private ImageView imageview;
    private TextView torrevexId;
    /**
     * Set just before LoginTask starts and cleared first thing in its onPostExecute; while true,
     * attemptLogin returns at once and both watchers skip validation.
     */
    private boolean attempting = false;
    private Button btn_login;
    /**
     * Prefixed straight onto log text with no separator.
     */
    private static String TAG = "SigninFragment";
    private ProgressDialog pDialog;
    TextInputLayout et_testinputusername, et_testinputpassword;
    LinearLayout linear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.new_signin, container, false);
        setHasOptionsMenu(true);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        linear = (LinearLayout)view.findViewById(R.id.linear);
        get_torrevex_id = (TextView)view.findViewById(R.id.get_torrevex_id);
        btn_login = (Button)view.findViewById(R.id.btn_login);
        imageview = (ImageView) view.findViewById(R.id.torrevex_id_help);
        forgot_password = (TextView)view.findViewById(R.id.forgot_password);
        et_testinputusername = (TextInputLayout) view.findViewById(R.id.et_testinputusername);
        et_testinputpassword = (TextInputLayout) view.findViewById(R.id.et_testinputpassword);
        et_username = (EditText)view.findViewById(R.id.et_username);
        // Restores what was typed before the view was destroyed, since the fragment instance and
        // its fields survive a back-stack replace.
        et_username.setText(username);
        et_password = (EditText)view.findViewById(R.id.et_password);
        et_password.setText(password);
        torrevexId = (TextView)view.findViewById(R.id.torrevex_id);
        torrevexId.setTypeface(setRobotoFont());
        // Submits from the keyboard when the action id is R.id.et_login or IME_NULL, which is what
        // a hardware Enter sends; returning true consumes the event, and other actions fall
        // through to the default handling.
        et_password.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.et_login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        ((LauncherActivity)getActivity()).setOnBackPressedListener(this);
        btn_login.setOnClickListener(this);
        forgot_password.setOnClickListener(this);
        get_torrevex_id.setOnClickListener(this);
        imageview.setOnClickListener(this);
        et_username.addTextChangedListener(usernameWatcher);
        et_password.addTextChangedListener(passwordWatcher);

        // Checks only when focus leaves the field: an empty value gets the required error,
        // otherwise an invalid address gets the email error. The local cancel flag only keeps the
        // second check from overwriting the first error.
        et_username.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    boolean cancel = false;
                    et_testinputusername.setError(null);
                    username = et_username.getText().toString().trim();
                    if(TextUtils.isEmpty(username.trim()))
                    {
                        et_testinputusername.setError(getString(R.string.error_field_required));
                        cancel = true;
                    }
                    if(!cancel && !isEmailValid(username.trim()))
                    {
                        et_testinputusername.setError(getString(R.string.signin_enter_valid_email));
                        cancel = true;
                    }
                }
            }
        });

        return view;

    }
    /**
     * Static and built from the application context, so it works even without an attached
     * activity; each call loads a new Typeface from the asset.
     */
    public static Typeface setRobotoFont() {
        Typeface font;
        font = Typeface.createFromAsset(CashewnutApplication.context.getAssets(), "Roboto-Thin.ttf");
        return font;
    }
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            // The OK listener is empty, so the button just closes the dialog; outside taps are
            // ignored because of setCanceledOnTouchOutside(false).
            case  R.id.torrevex_id_help:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.torrevex_id_help)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                break;
            // Replaces the whole content area and pushes onto the back stack, so Back returns here
            // with the typed values restored; commitAllowingStateLoss lets the commit go through
            // even after the activity has saved its state.
            case R.id.forgot_password:
                EnterUsernameFragment enterUsernameFragment = new EnterUsernameFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction1 = fragmentManager.beginTransaction();
                transaction1.replace(android.R.id.content, enterUsernameFragment);
                transaction1.addToBackStack(null);
                transaction1.commitAllowingStateLoss();
                break;
            case R.id.get_torrevex_id:
                SignUpSingleStepFragment signUpSingleStepFragment = new SignUpSingleStepFragment();
                FragmentManager fragmentManager1 = getFragmentManager();
                FragmentTransaction transaction = fragmentManager1.beginTransaction();
                transaction.replace(android.R.id.content, signUpSingleStepFragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                break;
            // After attemptLogin runs, control continues into default, which only breaks.
            case R.id.btn_login:
                attemptLogin();
            default:
                break;
        }
    }
    /**
     * Runtime permissions exist only above API 22, so older devices always get true. On newer ones
     * only requestCode 2 checks the phone permission; if it is missing, the code asks for it and
     * returns false. Example: API 23, requestCode 2, not granted gives a request and false;
     * requestCode 1 gives true.
     */
    public boolean getPhoneStatePermission(int requestCode,int permissionCode) {
        boolean status=true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Permission p = new Permission(getActivity(), getContext(), permissionCode);
            if (requestCode == 2) {
                if (!p.isPhonePermission()) {
                    p.phonePermission();
                    status = false;
                }
            }
        }
        return status;
    }

    TextWatcher usernameWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            if(attempting) return;
            boolean cancel = false;
            et_testinputusername.setError(null);
            username = et_username.getText().toString().trim();
            et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (username != null && !username.equals(""))
            {
                if(TextUtils.isEmpty(username.trim())){
                    et_testinputusername.setError(getString(R.string.error_field_required));
                    cancel = true;
                    // Keeps the cursor in this field while its content is invalid.
                    et_username.requestFocus();
                }
                // Check for a valid email address.
                if(!cancel && !isEmailValid(username.trim())){
                    et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
                    cancel = true;
                    et_username.requestFocus();
                }
                if(isEmailValid(username.trim())){
                    et_username.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_success_circle_green_24dp,0);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Abstract Method of TextWatcher Interface.
        }
    };

    /**
     * Unlike the username watcher, empty text here shows the required error. Otherwise trimmed
     * text shorter than 4 characters shows the length error. Example: "abc" gives the length error
     * and "abcd" clears it.
     */
    TextWatcher passwordWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            if(attempting) return;
            boolean cancel = false;
            et_testinputpassword.setError(null);
            password = et_password.getText().toString().trim();
                if(TextUtils.isEmpty(password.trim())){
                    et_testinputpassword.setError(getString(R.string.error_field_required));
                    cancel = true;
                    et_password.requestFocus();
                }
                else if(!cancel && (password.length() < 4)){
                    et_testinputpassword.setError(getString(R.string.edit_password_lessthan_4chars));
                    et_password.requestFocus();
                    cancel = true;
                }
        }
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Abstract Method of TextWatcher Interface.
        }
    };
    /**
     * Matches the whole sequence against the platform email pattern, so leading or trailing spaces
     * make it fail.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Checks the raw untrimmed text rather than the trimmed fields, so a leading space makes the
     * email invalid here. The field that failed first gets focus. Only a clean form with a network
     * connection starts LoginTask.
     */
    public void attemptLogin() {
        if (attempting) {
            return;
        }
        // Reset errors.
        et_username.setError(null);
        et_password.setError(null);
        // Store values at the time of the login attempt.
        String email = et_username.getText().toString();
        String password = et_password.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            et_testinputusername.setError(getString(R.string.error_field_required));
            focusView = et_username;
            cancel = true;
        } else if (!isEmailValid(email)) {
            et_testinputusername.setError(getString(R.string.signin_enter_valid_email));
            focusView = et_username;
            cancel = true;
        }
        if(TextUtils.isEmpty(password)){
            et_testinputpassword.setError(getString(R.string.error_field_required));
            // Keeps focus on the email field if that field already failed.
            if (!cancel) {
                focusView = et_password;
            }
            cancel = true;
        }
        else if(!cancel && (password.length() < 4)){
            et_testinputpassword.setError(getString(R.string.edit_password_lessthan_4chars));
            focusView = et_password;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            if(CashewnutApplication.isNetworkConnected()) {
                // Set before execute so a second tap or Enter during the request is ignored by the
                // guard above.
                attempting = true;
                new LoginTask().execute(new String[]{email, password});
                // Hides the keyboard so the progress dialog and any result are not covered.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getView().getWindowToken(),0);
            } else {
                CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
            }
        }
    }

    /**
     * Filled only by addItemsToList.
     */
    List<String> list = new ArrayList<String>();
    /**
     * Holds the last id entered in createNewId, lowercased and trimmed.
     */
    String cashewnutId = "";
    String mobile_number = "";
    /**
     * Raw account JSON: written in doInBackground and read in onPostExecute; AsyncTask makes the
     * write visible to the main thread.
     */
    String response = "";

    /**
     * Turns the sign-in into one status code. It starts with isValidUser's result. Only when that
     * is 0 and addDevice succeeds does it fetch the accounts: a JSON status of 0 becomes 2, 20004
     * stays 20004, and anything else leaves 0. Example: good credentials, device added, response
     * {"status":0,...} gives 2 and navigation; if addDevice fails, the code stays 0 and only a
     * toast is shown.
     */
    private class LoginTask extends
            AsyncTask<String, Void, Integer> {
        protected ProgressDialog _pd;
        private String _userId;
        private String _password;

        @Override
        protected Integer doInBackground(String... args) {
            _userId = args[0];
            _password = args[1];
            int status = AccountHandler.getInstance()
                    .isValidUser(_userId, _password);
            try {
                // A failing profile read is only logged; mobile_number keeps its previous value
                // and login goes on.
                TorrevexDataModel data = ProfileStore.getInstance().getTorrevexData();
                mobile_number = data.getMobileNumber();
            }catch (Exception e)
            {
                TorrevexLog.i(TAG + e.getMessage());
            }
            if (status == 0 && AccountHandler.getInstance().addDevice(_userId)) {
                response = AccountHandler.getInstance().getAccountsForValidUser(_userId);
                if (isValidJson(response)) {
                    // Stays -1 if parsing fails, which leaves status at 0.
                    int statusHere = -1;
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        statusHere = (int)json.get("status");
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    if (statusHere == 0) {
                        status = 2;
                    }
                    if (statusHere == 20004) {
                        status = 20004;
                    }
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Integer status) {
            // Cleared before the detach check so a later attempt is possible whatever the outcome.
            attempting = false;
            // A null FragmentManager means the fragment is no longer attached, so no UI work is
            // done.
            if(getFragmentManager() == null) return;
            // Credentials passed but the account lookup did not end in 2, for example because
            // addDevice failed; only the id is shown.
            if (status == 0) {
                CashewnutApplication.showLongToast(getActivity(), getString(R.string.signin_your_torrevex_id) + " " + _userId);
            }
            else if (status == 2) {
                TorrevexLog.i(TAG + "SignIn Call Success");
                ArrayList<String> cashewnutIdForThisDevice = new ArrayList<String>();
                ArrayList<String> cashewnutIdForOtherDevice = new ArrayList<String>();
                Bundle bundle = new Bundle();
                // Uses the watcher-trimmed username field, not _userId, the raw text that was
                // sent.
                bundle.putString("email", username);

                // An empty response shows the server error, and with both lists empty the code
                // then goes to the sign-up branch below.
                if (!response.trim().equals("")) {
                    cashewnutIdForThisDevice = getCashewnutIdForThisDevice(response);
                    cashewnutIdForOtherDevice = getCashewnutIdForOtherDevice(response);
                } else {
                    showAlert(getString(R.string.Error_connecting_to_server));
                }

                // Either list being non-empty is enough. No back stack entry is added here, so
                // Back from AddAccountFragment does not return to sign-in.
                if ((cashewnutIdForThisDevice != null && cashewnutIdForThisDevice.size() > 0) || (cashewnutIdForOtherDevice != null && cashewnutIdForOtherDevice.size() > 0)) {
                    bundle.putStringArrayList("self", cashewnutIdForThisDevice);
                    bundle.putStringArrayList("other", cashewnutIdForOtherDevice);
                    FragmentManager fm = getFragmentManager();
                    Fragment addAccountFragment = new AddAccountFragment();
                    FragmentTransaction transaction = fm.beginTransaction();
                    addAccountFragment.setArguments(bundle);
                    transaction.replace(android.R.id.content, addAccountFragment);
                    transaction.commitAllowingStateLoss();
                }
                else
                {
                    // No account ids found, so ask the user for a new one
                    SignUpCashewIdFragment signUpCashewIdFragment = new SignUpCashewIdFragment();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("EMAIL",username);
                    signUpCashewIdFragment.setArguments(bundle1);
                    transaction.replace(android.R.id.content, signUpCashewIdFragment);
                    // Unlike the branch above, this one is pushed on the back stack, so Back
                    // returns to sign-in.
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            }
            else if (status == 10203 || status == 10202) {
                showAlert(getString(R.string.sign_in_login_fail));
             }
            else if (status == -1) {
                showAlert(getString(R.string.Error_connecting_to_server));
            }
            else if (status == 20004)
            {
                showAlert(getString(R.string.remote_wipe_applied));
            }
            // Checked again because the branches above may have replaced this fragment.
            if(getFragmentManager() == null) return;
            _pd.dismiss();
        }

        /**
         * Adds both lists to the shared list, this device's ids first; null or empty lists are
         * skipped.
         */
        public void addItemsToList(ArrayList<String> cahswnutIdForThisDevice, ArrayList<String> cahswnutIdForOtherDevice) {
            if (cahswnutIdForThisDevice != null && cahswnutIdForThisDevice.size() > 0) {
                list.addAll(cahswnutIdForThisDevice);
            }
            if (cahswnutIdForOtherDevice != null && cahswnutIdForOtherDevice.size() > 0) {
                list.addAll(cahswnutIdForOtherDevice);
            }
        }

        /**
         * Runs on the main thread before doInBackground; the dialog is indeterminate and cannot be
         * cancelled, so it stays until onPostExecute closes it.
         */
        @Override
        protected void onPreExecute() {
            Resources res = getResources();
            _pd = ProgressDialog.show(getContext(), "", res
                    .getString(R.string.btn_sign_in), true, false);
        }
        /**
         * Asks for a new id in a custom dialog. OK lowercases and trims the text, requires 5 to 25
         * characters and the pattern in validate, then starts AccountTask if the device is online.
         * The dialog closes only after a valid id, even when offline. Cancel just closes it.
         */
        public void createNewId() {

            try {
                final Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.new_account);
                dialog.setTitle(getString(R.string.create_account));

                final EditText newid = (EditText) dialog.findViewById(R.id.newid);

                Button dialogButton = (Button) dialog
                        .findViewById(R.id.dialogButtonOK);
                // if button is clicked, close the custom dialog
                Button dialogButton1 = (Button) dialog
                        .findViewById(R.id.dialogButtonCancel);
                dialogButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Showing before the OK listener is attached is harmless, because clicks are
                // delivered on this same thread after this method returns.
                dialog.show();
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        cashewnutId = newid.getText().toString().trim().toLowerCase();
                        // Example: "ab_cd" (5 characters) passes both checks; "a_b" fails on
                        // length; "ab__cd" passes on length but fails validate.
                        if (cashewnutId.trim().equals("") || cashewnutId.trim().length() < 5 || cashewnutId.trim().length() > 25) {
                            CashewnutApplication.showShortToast(getContext(), getString(R.string.valid_cashewnut_id));
                        } else if (!validate(cashewnutId)) {
                            CashewnutApplication.showShortToast(getContext(), getString(R.string.valid_cashewnut_id));
                        } else {
                            if(CashewnutApplication.isInternetOn())
                            {
                                new AccountTask().execute(new String[]{cashewnutId,
                                        username});
                            }
                            else
                            {
                                CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
                            }
                            dialog.dismiss();
                        }
                    }
                });
            }catch (Exception e)
            {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }

        /**
         * Needs one or more letters or digits, at most one '.' or '_', then one or more letters or
         * digits, so a separator can never start or end the id. Example: "john.doe" matches, while
         * "john..doe" and ".john" do not.
         */
        public boolean validate(String id) {
            Pattern VALID_ID_REGEX =  Pattern.compile("^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$");
            Matcher matcher = VALID_ID_REGEX.matcher(id);
            return matcher.matches();
        }

        /**
         * Only checks that the trimmed text starts with '{'; real parsing happens in the caller,
         * which catches the errors.
         */
        private boolean isValidJson(String str) {
            if (str == null || str.trim().equals("") || !str.trim().startsWith("{")) {
                return false;
            }
            return true;
        }

        /**
         * Registers the chosen id for the email. On failure it shows the id-exists message and
         * reopens createNewId so the user can try another id. On success it opens MainTabsActivity
         * and finishes this activity, so Back cannot return to sign-in.
         */
        private class AccountTask extends
                AsyncTask<String, Void, Boolean> {
            protected ProgressDialog _pd;
            private String _cashewnutId;
            private String _email;

            @Override
            protected Boolean doInBackground(String... args) {
                _cashewnutId = args[0];
                _email = args[1];
                boolean status;
                status = AccountHandler.getInstance().addAccount(
                        _cashewnutId, _email);
                if (status) {
                    return true;
                } else {
                    return false;
                }
            }
            @Override
            protected void onPostExecute(final Boolean status) {
                // Skips UI work if the fragment has been detached while the request ran.
                if(getFragmentManager() == null) return;
                if (!status) {
                    CashewnutApplication.showShortToast(getContext(), getResources().getString(R.string.msg_cashewnut_id_exist));
                    createNewId();
                } else {
                    Intent intent = new Intent(getActivity(), MainTabsActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
                if(getFragmentManager() == null) return;
                _pd.dismiss();
            }
            @Override
            protected void onPreExecute() {
                Resources res = getActivity().getResources();
                _pd = ProgressDialog.show(getContext(), "", res
                        .getString(R.string.dlg_add_cashewnut_id), true, false);
            }
        }

        /**
         * The second setCancelable(false) overrides the first, so only OK closes the alert.
         */
        private void showAlert(String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("OK", null)
                    .setCancelable(false).show();

        }
    }

    /**
     * Collects the "username" of each non-null entry in "device_accounts". It never returns null:
     * a missing "status" or array key, or a bad entry, stops parsing and returns what was
     * collected so far. Example: {"status":0,"device_accounts":[{"username":"x"},null]} gives
     * ["x"].
     */
    public ArrayList<String> getCashewnutIdForThisDevice(String response) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = (int)jsonObject.get("status");
            JSONArray jsonArray= (JSONArray)jsonObject.get("device_accounts");
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    if (!jsonArray.isNull(i)) {
                        list.add(jsonArray.getJSONObject(i).getString("username"));
                    }
                }
            }
        }catch (JSONException e)
        {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return list;
    }

    /**
     * Same parsing as above, but reads the "other_accounts" array.
     */
    public ArrayList<String> getCashewnutIdForOtherDevice(String response) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = (int)jsonObject.get("status");
            JSONArray jsonArray= (JSONArray)jsonObject.get("other_accounts");
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    if (!jsonArray.isNull(i)) {
                        list.add(jsonArray.getJSONObject(i).getString("username"));
                    }
                }
            }
        }catch (JSONException e)
        {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return list;
    }
    /**
     * Sends a recovery GET to the user's recovery path built from the email and returns the raw
     * body, or null when the request throws. An unknown host also triggers the no-connection
     * toast.
     */
    private class forgotPasswordTask extends
            AsyncTask<String, Void, String> {

        protected ProgressDialog _pd;
        String newpass = "";
        String primaryEmail = "";
        @Override
        protected String doInBackground(String... args) {
            primaryEmail = args[0];
            String response1 = null;
            try {
                TorrevexHttpConnection httpConnection = new TorrevexHttpConnection();
                response1 = httpConnection.sendGetRequest(AppConfiguration.STHITHIAPI+ "/user/" + primaryEmail + "/account/recovery", null);
            } catch (Exception e) {
                if(e instanceof UnknownHostException)
                {
                    CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
                }
                TorrevexLog.i(TAG+e.getMessage());
            }
            return response1;
        }

        @Override
        protected void onPostExecute(String result) {
            // Parses only non-empty results while attached: status 0 shows the link-sent message,
            // any other status shows the failure message around the email, and parse errors are
            // only logged.
            if(result != null && !result.trim().equals("") && getFragmentManager() != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = (int)json.get("status");
                    if (status == 0) {
                        TorrevexLog.i(TAG + "Sign Call Success");
                        CashewnutApplication.showLongToast(getActivity(), getString(R.string.login_link_sent_to) + " " + primaryEmail);
                    } else {
                        CashewnutApplication.showLongToast(getActivity(), getString(R.string.login_failed_to_send1) + " " + primaryEmail + " " + getString(R.string.login_failed_to_send2));
                    }
                } catch (JSONException e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
            if(getFragmentManager() == null) return;
            _pd.dismiss();
        }

        @Override
        protected void onPreExecute() {
            _pd = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }
    }
    /**
     * True only within 2000 ms of the first Back press; the posted Runnable sets it back to false.
     */
    boolean doubleBackToExitPressedOnce=false;
    @Override
    public void doBack() {
        if(doubleBackToExitPressedOnce)
            getActivity().finish();
        else
        {
            doubleBackToExitPressedOnce=true;
            final Snackbar sm = Snackbar.make(linear, R.string.tap_back_to_exit, Snackbar.LENGTH_LONG);
            sm.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            },2000);
        }
    }
}
