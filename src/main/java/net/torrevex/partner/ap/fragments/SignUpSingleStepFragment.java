/*
 * Single-screen sign-up form that collects a username, email, password, country code with mobile
 * number, and a messenger id, then registers the account in the background. Five TextWatchers
 * check each field as it is typed, setting error text on its TextInputLayout and a red or green
 * trailing icon. The toolbar's done action runs attemptRegister, which re-reads and re-checks
 * every field, joins country code and number, and starts RegisterTask. That task calls
 * AccountHandler off the UI thread and, on success, stores the profile and opens MainTabsActivity;
 * otherwise it maps the status code to an alert. The country code arrives from
 * CountrySearchFragment through the selectCountry notification or onActivityResult, and the
 * attempting flag blocks a second submit while a task runs.
 */
package net.torrevex.partner.ap.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.activities.MainTabsActivity;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.NotificationCenter;

/**
 * Also acts as the host activity's back handler and as a NotificationCenter observer for country
 * picks; the fields below are shared by the watchers, attemptRegister and RegisterTask.
 */
public class SignUpSingleStepFragment extends Fragment implements View.OnClickListener, OnBackPressedListener, NotificationCenter.NotificationCenterDelegate {




    private static String TAG = "SignUpPhoneNumberFragment";
    private EditText et_username;
    private EditText et_password;

    private static final int REQUEST_SELECT_COUNTRY = 100;
    /**
     * Full-match rule for the messenger id: one or more ASCII letters or digits, at most one '.'
     * or '_', then one or more letters or digits. So "john.doe" and "abc12" match, while "ab..cd",
     * "_abc" and "abc." do not, and a single character can never match. The 5 to 25 length limit
     * is checked separately.
     */
    private static final String CASHEWNUTID_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
    private EditText et_email;
    private EditText et_mobile_number;
    /**
     * Only country_abbr starts as an empty string; the others stay null until a watcher,
     * attemptRegister or a country pick assigns them.
     */
    private String  country_name, password, country_code, mobile_number, email, country_abbr = "",messengerId;
    private Button signUpCountryCode;
    private Button signUpCountryCodeOnly;
    private TextInputLayout passwordtextlayout;
    private TextInputLayout phonenumbertextlayout;
    private TextInputLayout emailTextLayout;
    EditText etMessengerId;
    /**
     * Set true just before RegisterTask starts and cleared in onPostExecute; attemptRegister
     * returns at once while it is true, and the email, password and mobile watchers skip their
     * checks.
     */
    private boolean attempting = false;
    private String username;
    TextInputLayout usernametextinput,cashewidtextinput;

    TextWatcher watcher = new TextWatcher() {
        boolean isValidData = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Username check on every edit: "" gets the required error, "ab" (two characters) gets
            // the length error and a red icon, and "abc" or longer gets a green icon. Each edit
            // also refreshes the username field that RegisterTask later stores.
            usernametextinput.setError(null);
            username = et_username.getText().toString().trim();
            et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            boolean flag = true;
            if (TextUtils.isEmpty(username.trim())) {
                usernametextinput.setError(getString(R.string.error_field_required));
                flag = false;
                et_username.requestFocus();

            } else if (username.length() < 3) {
                usernametextinput.setError(getString(R.string.name_at_least_2_characters));
                et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
                flag = false;
                et_username.requestFocus();

            } else {
                et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);

            }

            if (!flag)
                return;
        }
    };

    TextWatcher emailWatcher = new TextWatcher() {
        boolean isValidData = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // While a registration is in flight, edits here leave the email field alone, since the
            // background task reads that field directly.
            if (attempting)
                return;

            emailTextLayout.setError(null);
            email = et_email.getText().toString().trim();
            et_email.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            boolean flag = true;
            if (TextUtils.isEmpty(email.trim())) {
                emailTextLayout.setError(getString(R.string.error_field_required));
                flag = false;
                et_email.requestFocus();
            }
            // The flag gate keeps an empty entry from getting a second error; an invalid non-empty
            // address gets the format error and a red icon.
            if (flag && !isEmailValid(email.trim())) {
                emailTextLayout.setError(getString(R.string.signup_valid_email));
                et_email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);

                flag = false;
                et_email.requestFocus();
            }
            // Only a valid address gets the green icon; an empty one keeps the cleared icon from
            // above.
            if (isEmailValid(email.trim())) {
                et_email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);

            }
            if (!flag)
                return;
        }
    };
    TextWatcher passwordWatcher = new TextWatcher() {
        boolean isValidData = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (attempting)
                return;

            passwordtextlayout.setError(null);
            // The value is trimmed before its length is counted, so " abc " counts as three
            // characters and triggers the length error. This field never gets a trailing icon.
            password = et_password.getText().toString().trim();

            boolean flag = true;
            if (TextUtils.isEmpty(password.trim())) {
                passwordtextlayout.setError(getString(R.string.error_field_required));
                flag = false;
                et_password.requestFocus();
            }

            if (flag && password.length() < 4) {
                passwordtextlayout.setError(getString(R.string.edit_password_lessthan_4chars));
                flag = false;
                et_password.requestFocus();

            }

            if (!flag)
                return;
        }
    };
    TextWatcher mobileWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (attempting)
                return;


            phonenumbertextlayout.setError(null);
            // The country code is read from the text of the code-only button, which
            // setDefaultCountryCode and the country-pick handlers keep in step with the selection.
            country_code = signUpCountryCodeOnly.getText().toString().trim();
            mobile_number = et_mobile_number.getText().toString().trim();
            et_mobile_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            boolean flag = true;

            // An empty country code clears the flag, so neither number check runs and no error
            // text is shown for the number.
            if (TextUtils.isEmpty(country_code.trim())) {
                flag = false;
            }
              if (flag && TextUtils.isEmpty(mobile_number.trim())) {
                phonenumbertextlayout.setError(getString(R.string.error_field_required));
                et_mobile_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                et_mobile_number.requestFocus();
            }
            else if (flag && mobile_number.length() < 7) {
                phonenumbertextlayout.setError(getString(R.string.signup_mobile_number_7char));
                et_mobile_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
                et_mobile_number.requestFocus();
                flag = false;
            }

           else{
                et_mobile_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
            }
            // Stores the prefixed form; for example, code "44" and number "2071234" give
            // "442071234". attemptRegister re-reads both parts from the views, so this value does
            // not feed the registration call.
            mobile_number = country_code + mobile_number;
            if (!flag)
                return;
        }
    };

    TextWatcher messengerIdWatcher = new TextWatcher() {
        boolean isValidData = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Unlike the email, password and mobile watchers, this one runs even while a
            // registration is in flight.
            cashewidtextinput.setError(null);
            messengerId = etMessengerId.getText().toString().trim();
            etMessengerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            boolean flag = true;
            if (TextUtils.isEmpty(messengerId.trim())) {
                cashewidtextinput.setError(getString(R.string.error_field_required));
                flag = false;
                etMessengerId.requestFocus();

            }  else if(messengerId.length()>=5 && messengerId.length()<=25 ){
                if(!validate(messengerId)){
                    etMessengerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
                    cashewidtextinput.setError(getString(R.string.cashewid_valid));
                    flag = false;
                    etMessengerId.requestFocus();
                }
                else{
                    etMessengerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
                }
            }
            else{
                etMessengerId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
                cashewidtextinput.setError(getString(R.string.cashewid_valid));
                flag = false;
                etMessengerId.requestFocus();
            }

            if (!flag)
                return;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.single_step_register, container, false );
        // Lets onCreateOptionsMenu add the done item that triggers attemptRegister.
        setHasOptionsMenu(true);

        final Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).setTitle("Sign Up");
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);


        ((LauncherActivity) getActivity()).setOnBackPressedListener(this);


        et_username = (EditText) v.findViewById(R.id.et_username_register);
        et_password = (EditText) v.findViewById(R.id.et_password_register);
        et_email = (EditText) v.findViewById(R.id.et_email_register);
        et_mobile_number = (EditText) v.findViewById(R.id.reg_mobile);
        signUpCountryCode = (Button) v.findViewById(R.id.country_code);
        signUpCountryCodeOnly = (Button) v.findViewById(R.id.country_text);
        etMessengerId = (EditText)v.findViewById(R.id.et_messengerid_register);
         usernametextinput = (TextInputLayout)v.findViewById(R.id.usernametextinput);
        emailTextLayout = (TextInputLayout) v.findViewById(R.id.emailtextlayout);
        phonenumbertextlayout = (TextInputLayout)v.findViewById(R.id.phonenumbertextlayout);
        passwordtextlayout = (TextInputLayout)v.findViewById(R.id.passwordtextlayout);
        cashewidtextinput = (TextInputLayout)v.findViewById(R.id.cashewidtextinput);
        // Watchers are attached only after every view and layout is bound, because each one
        // touches its layout and field on the first edit.
        et_username.addTextChangedListener(watcher);
        et_password.addTextChangedListener(passwordWatcher);
        et_mobile_number.addTextChangedListener(mobileWatcher);
        et_email.addTextChangedListener(emailWatcher);
        etMessengerId.addTextChangedListener(messengerIdWatcher);

        // The fragment instance survives while CountrySearchFragment replaces it on the back
        // stack, so a code picked there is still in country_code when the view is rebuilt. It is
        // shown instead of being reset to the default.
        if (country_code != null && !country_code.trim().equals("")) {
            signUpCountryCode.setText(country_abbr + " + " + country_code);
            signUpCountryCodeOnly.setText(country_code);
        } else {
            setDefaultCountryCode();

        }
        signUpCountryCode.setOnClickListener(this);
        // Registers for country picks so they can update this form; the matching removal is in
        // onDestroy.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.selectCountry);
        return v;
    }

    /**
     * Writes to both country buttons, so it must run after they are bound in onCreateView. The
     * shown text has the form abbreviation + " + " + code.
     */
    public void setDefaultCountryCode(){

            country_name = "India";
            country_code = "91";
            country_abbr = "IN";
            signUpCountryCode.setText(country_abbr + " + " + country_code);
            signUpCountryCodeOnly.setText(country_code);
    }

    /**
     * Compiles CASHEWNUTID_PATTERN on each call and needs the whole string to match, not just a
     * part of it.
     */
    public boolean validate(String messengerid){
        return  Pattern.compile(CASHEWNUTID_PATTERN).matcher(messengerid).matches();
    }

    @Override
    public void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.selectCountry);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.new_signup_menu,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item starts validation and submission, and home pops one back-stack entry when
        // there is one. Both cases still fall through to the superclass call.
        switch (item.getItemId()){
            case R.id.done:
                attemptRegister();
                break;
            case android.R.id.home:
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the first failing field gets an error and focus, because every later check is gated on
     * !cancel. The username checks come first and need no gate.
     */
    private void attemptRegister() {
        // Blocks a second submit while a RegisterTask is running.
        if (attempting) {
            return;
        }
        boolean cancel = false;
        View focusView = null;


        // Clears errors on the views themselves, while the checks below set their messages on the
        // surrounding TextInputLayouts.
        et_username.setError(null);
        et_password.setError(null);
        signUpCountryCode.setError(null);
        et_mobile_number.setError(null);
        et_email.setError(null);
        etMessengerId.setError(null);


        username = et_username.getText().toString().trim();
        email = et_email.getText().toString().trim();
        password = et_password.getText().toString().trim();
        // The country code comes from the button text, not from the country_code field, so what
        // the user sees is what gets sent.
        country_code = signUpCountryCodeOnly.getText().toString().trim();
        mobile_number = et_mobile_number.getText().toString().trim();
        messengerId = etMessengerId.getText().toString().trim();
        if (TextUtils.isEmpty(username.trim())) {
            usernametextinput.setError(getString(R.string.error_field_required));
            focusView = et_username;
            cancel = true;
        } else if (username.length()<3) {
            usernametextinput.setError(getString(R.string.name_at_least_2_characters));
            focusView = et_username;
            cancel = true;
         }
         if (!cancel && TextUtils.isEmpty(email.trim())) {
            emailTextLayout.setError(getString(R.string.error_field_required));
            focusView = et_email;
            cancel = true;
        }
        // When the email is empty, cancel is already true, so the format check is skipped and only
        // the required error shows.
        if (!cancel && !isEmailValid(email.trim())) {
            emailTextLayout.setError(getString(R.string.signup_valid_email));
            focusView = et_email;
            cancel = true;
        }


         if (!cancel && TextUtils.isEmpty(password.trim())) {
            passwordtextlayout.setError(getString(R.string.error_field_required));
            focusView = et_password;
            cancel = true;
        } if (!cancel && password.length() < 4) {
            passwordtextlayout.setError(getString(R.string.edit_password_lessthan_4chars));
            focusView = et_password;
            cancel = true;
        }
        // The error goes on the code button and focusView is left as is, which is why the null
        // check before requestFocus is needed.
        if (!cancel && TextUtils.isEmpty(country_code.trim())) {
            signUpCountryCodeOnly.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (!cancel && TextUtils.isEmpty(mobile_number.trim())) {
            phonenumbertextlayout.setError(getString(R.string.error_field_required));
            focusView = et_mobile_number;
            cancel = true;
        }
        if (!cancel && mobile_number.length() < 7) {
            phonenumbertextlayout.setError(getString(R.string.signup_mobile_number_7char));
            focusView = et_mobile_number;
            cancel = true;
        }

        if (!cancel && TextUtils.isEmpty(messengerId.trim())) {
            cashewidtextinput.setError(getString(R.string.error_field_required));
            focusView = etMessengerId;
            cancel = true;
        }
      else  if(!cancel && (messengerId.length()<5 || messengerId.length()>25 || !validate(messengerId))  ){
            cashewidtextinput.setError(getString(R.string.cashewid_valid));
            focusView = etMessengerId;
            cancel = true;

        }


        if (cancel) {
            // an empty country code has no field to focus
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // Prefixing happens only after every check passes; for example, "44" + "2071234"
            // becomes "442071234", which is sent as the fifth argument and later stored in the
            // profile.
            mobile_number = country_code + mobile_number;

            // With no network, a toast is shown and attempting stays false, so the user can tap
            // done again.
            if (CashewnutApplication.isNetworkConnected()) {
                attempting = true;
                // The argument order matches RegisterTask's arg indexes 0 to 7. The messenger id
                // is lowercased, so "John.Doe" is sent as "john.doe", and the last argument is a
                // single space.
                new RegisterTask().execute(username, password, country_code, country_abbr, mobile_number, email,messengerId.toLowerCase()," ");
            } else {
                CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.country_code) {

            // Opens the country search in place of the activity content, passing
            // REQUEST_SELECT_COUNTRY under the key "SignUpFragment". Adding it to the back stack
            // brings this form back on back, and commitAllowingStateLoss does not throw if the
            // activity state has already been saved.
            Fragment countrysearchfragment = new CountrySearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putInt("SignUpFragment",REQUEST_SELECT_COUNTRY);
            countrysearchfragment.setArguments(bundle);

            transaction.replace(android.R.id.content, countrysearchfragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Expects args[0] to be an Intent with "Country", "Code" and "Abbr" extras. A wrong type
        // or an empty args array throws, and the catch below just prints the stack trace.
        if (id == NotificationCenter.selectCountry) {
            Intent intentData;
            try {
                intentData = (Intent) args[0];
                if (intentData != null) {
                    country_name = intentData.getStringExtra("Country");
                    country_code = intentData.getStringExtra("Code");
                    country_abbr = intentData.getStringExtra("Abbr");
                    // This path joins the abbreviation and code with two spaces, while the default
                    // and restore paths use " + ".
                    signUpCountryCode.setText(country_abbr + "  " + country_code);
                    signUpCountryCodeOnly.setText(country_code);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The same extras path as the notification, used only when the request code is
        // REQUEST_SELECT_COUNTRY and the result is RESULT_OK.
        if (requestCode == REQUEST_SELECT_COUNTRY && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                country_name = data.getStringExtra("Country");
                country_code = data.getStringExtra("Code");
                country_abbr = data.getStringExtra("Abbr");
                signUpCountryCode.setText(country_abbr + "  " + country_code);
                signUpCountryCodeOnly.setText(country_code);
            }
        }

    }


     /**
      * Full match against Android's Patterns.EMAIL_ADDRESS; used both by the email watcher and by
      * attemptRegister.
      */
     boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Runs the registration calls on a worker thread; onPreExecute and onPostExecute run on the UI
     * thread, around doInBackground.
     */
    private class RegisterTask extends AsyncTask<String, Void, Integer> {

        /**
         * Created in onPreExecute and dismissed at the end of onPostExecute.
         */
        protected ProgressDialog _pd;

        @Override
        protected Integer doInBackground(String... arg) {
            ProfileStore profileStore = ProfileStore.getInstance();
            // A status of 0 counts as success; any other value is passed unchanged to
            // onPostExecute, which picks the message.
            int registerNew = AccountHandler.getInstance().registerNew(arg[0], arg[1], arg[2], arg[3], arg[4], arg[5],arg[6],arg[7]);

            // This reads the fragment's fields, not arg. Only a successful registration stores
            // the profile.
            if (registerNew == 0) profileStore.insert(new TorrevexDataModel(username, password, email, email,
                    mobile_number, country_code, country_abbr, ""));
            // Runs only after a successful registration and uses the fragment's email field.
            if (registerNew == 0) {
                AccountHandler.getInstance().addDevice(email);
            }

            if(registerNew==0){

                // arg[6] is the lowercased messenger id. A false here turns the result into -1,
                // which onPostExecute shows as the server-connection error, even though
                // registration itself returned 0.
                if(!AccountHandler.getInstance().addAccount(arg[6],email)){
                    registerNew = -1;
                }

            }
            return registerNew;
        }


        @Override
        protected void onPostExecute(Integer result) {
            // Cleared first, so the form accepts another attempt whatever the result was.
            attempting = false;

            // A null fragment manager means the fragment is no longer attached, so no UI work is
            // done.
            if (getFragmentManager() == null) {
                return;
            }
            // On success, shows a toast with the email, opens MainTabsActivity and finishes the
            // host activity.
            if (result == 0) {

                TorrevexLog.i(TAG + "Registrastion Call Success");

                CashewnutApplication.showLongToast(getContext(), getString(R.string.signin_your_torrevex_id) + " " + email);
                TorrevexLog.i(TAG + " Registration for Cahewid Sueecess");
                Intent intent = new Intent(getActivity(), MainTabsActivity.class);
                startActivity(intent);
                cancel(true);
                getActivity().finish();


            } else if (result == 80101 || result == 80102 || result == 80103) {
                TorrevexLog.i(TAG + getString(R.string.invalid_promo));
                showAlert(getString(R.string.invalid_promo));

            } else if (result == 10102) {
                TorrevexLog.i(TAG + getString(R.string.email_registered));
                showAlert(getString(R.string.email_registered));
            } else if (result == 10104) {
                TorrevexLog.i(TAG + getString(R.string.Invalid_email_or_telephone_number));
                showAlert(getString(R.string.Invalid_email_or_telephone_number));
            } else if (result == -1) {
                TorrevexLog.i(TAG + getString(R.string.Error_connecting_to_server));
                showAlert(getString(R.string.Error_connecting_to_server));
            } else if (result == 30103 || result == 30203) {
                TorrevexLog.i(TAG + getString(R.string.msg_cashewnut_id_exist));
                showAlert(getString(R.string.msg_cashewnut_id_exist));
            }

            if (getFragmentManager() != null) {
                _pd.dismiss();
            }
        }

        /**
         * A cancelable dialog whose OK button only closes it.
         */
        private void showAlert(String msg) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton("OK", null)
                    .show();
        }


        @Override
        protected void onPreExecute() {
            // Shows an indeterminate progress dialog that the user cannot cancel, so the form is
            // covered until onPostExecute dismisses it.
            Resources resource = getActivity().getResources();
            _pd = ProgressDialog.show(getActivity(), "",
                    resource.getString(R.string.dlg_reg), true,
                    false);
        }


    }


    /**
     * Registered with the host in onCreateView; it pops one back-stack entry when there is one and
     * otherwise does nothing.
     */
    @Override
    public void doBack() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }

    }
}
