/*
 * Drives the phone-number step of account sign-up: it collects user name, email, password, country
 * code and mobile number, validates them, and registers in the background. Text watchers give live
 * feedback per field, while attemptRegister re-reads every view and repeats the checks in a fixed
 * order before starting RegisterTask. The country is chosen in a separate fragment and comes back
 * either through a NotificationCenter selectCountry event or onActivityResult, updating the shared
 * country fields and both buttons. The attempting flag is shared by all paths: it is set when the
 * task starts and cleared in onPostExecute, and while set it silences the watchers and blocks
 * repeat submissions. On a zero result the profile is stored locally and the screen moves on to
 * the next sign-up fragment.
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

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.NotificationCenter;

public class SignUpPhoneNumberFragment extends Fragment implements View.OnClickListener, OnBackPressedListener,
                                                                   NotificationCenter.NotificationCenterDelegate {

    private static String TAG = "SignUpPhoneNumberFragment";
    /**
     * Request code placed in the country picker's arguments under the key "SignUpFragment" and
     * matched again in onActivityResult.
     */
    private static final int REQUEST_SELECT_COUNTRY = 100;

    /**
     * Country fields are shared by the picker callbacks, the watchers and the register task; they
     * live on the fragment rather than the view, so they survive when the view is rebuilt after
     * returning from the back stack.
     */
    private String country_name;
    private String country_code;
    private String email;
    private String password;
    /**
     * Holds the country code plus digits once validated, for example "91" and "1234567" become
     * "911234567"; mobile_number is also overwritten by mobileWatcher on every edit.
     */
    private String mobile_number;
    private String userName;

    private EditText et_username;
    private EditText et_password;
    private EditText et_email;
    private EditText et_mobile_number;

    private TextInputLayout emailTextLayout;

    private TextInputLayout passwordtextlayout;

    private TextInputLayout phonenumbertextlayout;

    View rootView = null;

    private Button signUpCountryCode;
    private Button signUpCountryCodeOnly;
    /**
     * Starts empty rather than null, so the label concatenation in onCreateView never prints
     * "null" for the abbreviation.
     */
    private String country_abbr = "";

    /**
     * True from the moment RegisterTask is started until onPostExecute runs; guards against double
     * submission and keeps the watchers from flagging fields meanwhile.
     */
    private boolean attempting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_signup_phone, container, false);

        setHasOptionsMenu(true);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).setTitle("SIGN UP");

        ((LauncherActivity) getActivity()).setOnBackPressedListener(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The user name passed in by the caller only pre-fills the field; attemptRegister
            // reads the field again, so any edit wins.
            userName = bundle.getString("USER_NAME");
        }

        et_username = rootView.findViewById(R.id.user_name);
        et_password = rootView.findViewById(R.id.et_password_register);
        et_email = rootView.findViewById(R.id.et_email_register);
        et_mobile_number = rootView.findViewById(R.id.reg_mobile);

        emailTextLayout = rootView.findViewById(R.id.emailtextlayout);
        phonenumbertextlayout = rootView.findViewById(R.id.phonenumbertextlayout);
        passwordtextlayout = rootView.findViewById(R.id.passwordtextlayout);

        signUpCountryCode = rootView.findViewById(R.id.country_code);
        signUpCountryCodeOnly = rootView.findViewById(R.id.country_text);

        et_email.addTextChangedListener(emailWatcher);
        et_password.addTextChangedListener(passwordWatcher);
        et_mobile_number.addTextChangedListener(mobileWatcher);

        //Setting UserName by default, in edit text field dynamically.
        et_username.setText(userName);

        // A non-empty country_code means this instance already had a country, typically chosen
        // before the view was destroyed, so that choice is shown again instead of being reset to
        // the default.
        if (country_code != null && !country_code.trim().equals("")) {
            signUpCountryCode.setText(country_abbr + " + " + country_code);
            signUpCountryCodeOnly.setText(country_code);

        } else {
            setDefaultCountryCode();
        }

        signUpCountryCode.setOnClickListener(SignUpPhoneNumberFragment.this);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Registered on each view creation and removed only in onDestroy, so selection events can
        // arrive while the picker fragment has replaced this one.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.selectCountry);

        return rootView;
    }

    /**
     * Fills the three country fields and both labels with a fixed default, for example the label
     * "IN + 91" and the code button "91".
     */
    public void setDefaultCountryCode() {
        country_name = "India";
        country_code = "91";
        country_abbr = "IN";

        signUpCountryCode.setText(country_abbr + " + " + country_code);
        signUpCountryCodeOnly.setText(country_code);
    }

    @Override
    public void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.selectCountry);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.new_signup_menu, menu);
    }

    /**
     * Validates in a fixed order and stops at the first failure: email empty, email pattern,
     * password empty, password shorter than 4, country code empty, mobile empty, mobile shorter
     * than 7. Only one error is shown at a time because each step runs only while validData is
     * still true.
     */
    private void attemptRegister() {
        if(attempting){
            return;
        }

        // Clears old errors on the EditTexts and the code button; errors set on the
        // TextInputLayouts are cleared by the watchers instead.
        et_password.setError(null);
        signUpCountryCode.setError(null);
        et_mobile_number.setError(null);
        et_email.setError(null);

        userName = et_username.getText().toString().trim();
        email = et_email.getText().toString().trim();
        // The password is trimmed before its length check, so "abc " becomes "abc" and fails the
        // four-character minimum.
        password = et_password.getText().toString().trim();
        // The code is taken from the code-only button's text, so whatever the picker last wrote
        // there is what gets sent.
        country_code = signUpCountryCodeOnly.getText().toString().trim();
        mobile_number = et_mobile_number.getText().toString().trim();

        boolean validData = true;


        if (TextUtils.isEmpty(email.trim())) {
            emailTextLayout.setError(getString(R.string.error_field_required));
            et_email.requestFocus();
            validData = false;
        }

        if (validData) {
            if (!isEmailValid(email.trim())) {
                emailTextLayout.setError(getString(R.string.signup_valid_email));
                et_email.requestFocus();
                validData = false;
            }

        }

        if (validData) {
            if (TextUtils.isEmpty(password.trim())) {
                passwordtextlayout.setError(getString(R.string.error_field_required));
                et_password.requestFocus();
                validData = false;
            }

        }

        if (validData) {
            if (password.length() < 4) {
                passwordtextlayout.setError(getString(R.string.edit_password_lessthan_4chars));
                et_password.requestFocus();
                validData = false;
            }
        }

        if (validData) {
            if (TextUtils.isEmpty(country_code.trim())) {
                signUpCountryCodeOnly.setError(getString(R.string.error_field_required));
                validData = false;
            }

        }

        if (validData) {
            if (TextUtils.isEmpty(mobile_number.trim())) {
                phonenumbertextlayout.setError(getString(R.string.error_field_required));
                et_mobile_number.requestFocus();
                validData = false;
            }
        }

        if (validData) {
            if (mobile_number.length() < 7) {
                phonenumbertextlayout.setError(getString(R.string.signup_mobile_number_7char));
                et_mobile_number.requestFocus();
                validData = false;
            }
        }


        if (validData) {
            // Prefixes the digits with the country code, for example "91" and "1234567" give
            // "911234567", the value the task sends and stores.
            mobile_number = country_code + mobile_number;
        } else {
            return;
        }

        // With no connection only a toast is shown and attempting stays false, so the user can try
        // again.
        if (CashewnutApplication.isNetworkConnected()) {
            attempting = true;
            // Argument order must match doInBackground's use of args: user name, password, country
            // abbreviation, prefixed mobile number, email.
            new RegisterTask().execute(userName, password, country_abbr, mobile_number, email);
        } else {
            CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
        }

    }

    /**
     * Uses the platform email pattern; an empty string does not match it.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.country_code:
                // Opens the country picker over the whole content area and pushes it on the back
                // stack, so doBack or the home button returns here with this instance's fields
                // intact.
                Fragment fragment = new CountrySearchFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putInt("SignUpFragment", REQUEST_SELECT_COUNTRY);
                fragment.setArguments(bundle);
                transaction.replace(android.R.id.content, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();

                break;
        }
    }

    @Override
    public void doBack() {
        // Pops only when an entry exists; with an empty back stack the back press does nothing
        // here.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                break;
            }

            // The done menu item is the only trigger for registration in this class.
            case R.id.done:
                attemptRegister();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gives live email feedback: a required-field error when empty, a red icon when the pattern
     * fails, a green icon when it matches.
     */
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

            if(attempting){
                return;
            }

            emailTextLayout.setError(null);
            userName = et_username.getText().toString().trim();
            email = et_email.getText().toString().trim();
            // The right-hand icon is cleared first so a stale success or error icon never outlives
            // the text that earned it.
            et_email.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

            isValidData = true;

            if(TextUtils.isEmpty(email.trim())) {
                emailTextLayout.setError(getString(R.string.error_field_required));
                et_email.requestFocus();
                isValidData = false;
            }

            if(isValidData) {
                if (!isEmailValid(email.trim())) {
                    et_email.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_error_red_24dp,0);
                    et_email.requestFocus();
                    isValidData = false;
                }
            }

             // Checked apart from isValidData; an empty string fails the pattern, so the green
             // icon appears only for a matching address.
             if(isEmailValid(email.trim())) {
                 et_email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
             }

            if(!isValidData){
                return;
            }

        }
    };

    /**
     * Mirrors attemptRegister's password rules as the user types, showing the error on the layout
     * rather than with an icon.
     */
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

            if(attempting){
                return;
            }

            passwordtextlayout.setError(null);
            password = et_password.getText().toString().trim();
            isValidData = true;

            if(TextUtils.isEmpty(password.trim())) {
                passwordtextlayout.setError(getString(R.string.error_field_required));
                et_password.requestFocus();
                isValidData = false;
            }

            if(isValidData) {
                if (password.length() < 4) {
                    passwordtextlayout.setError(getString(R.string.edit_password_lessthan_4chars));
                    et_password.requestFocus();
                    isValidData = false;
                }
            }

            if(!isValidData){
                return;
            }

        }
    };


    /**
     * Shows no icon when the number is empty, a red icon below 7 characters and a green one
     * otherwise; the icon is left cleared when the country code is empty.
     */
    TextWatcher mobileWatcher = new TextWatcher() {
        boolean isValidData;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            if(attempting){
                return;
            }

            phonenumbertextlayout.setError(null);
            country_code = signUpCountryCodeOnly.getText().toString().trim();
            mobile_number = et_mobile_number.getText().toString().trim();

            isValidData = true;
            et_mobile_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);


            // With no country code the empty and length branches are skipped and control reaches
            // the else branch, so the green icon is shown.
            if (TextUtils.isEmpty(country_code.trim())) {
                isValidData = false;
            }

            if (isValidData && TextUtils.isEmpty(mobile_number.trim())) {
                et_mobile_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                et_mobile_number.requestFocus();
                isValidData = false;
            } else if (isValidData && mobile_number.length() < 7) {
                et_mobile_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
                et_mobile_number.requestFocus();
                isValidData = false;
            } else {
                et_mobile_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
            }

            // Runs whether or not the input is valid, so mobile_number always holds the prefixed
            // form after an edit; attemptRegister re-reads the field, so this value is not what
            // gets sent.
            mobile_number = country_code + mobile_number;

            if(!isValidData){
                return;
            }

        }
    };

    /**
     * Handles the picker's selectCountry event, whose first argument is an Intent carrying the
     * Country, Code and Abbr extras.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {

        if(id==NotificationCenter.selectCountry){

            try{
                Intent mData = (Intent) args[0];
                if(mData != null ){

                    country_name = mData.getStringExtra("Country");
                    country_code = mData.getStringExtra("Code");
                    country_abbr = mData.getStringExtra("Abbr");

                    // This label joins abbreviation and code with two spaces, unlike the " + "
                    // used by the default and the rebuilt view.
                    signUpCountryCode.setText(country_abbr + "  " + country_code);
                    signUpCountryCodeOnly.setText(country_code);

                }

            }catch (Exception e){
                // A missing argument or a non-Intent first argument lands here and leaves the
                // current country unchanged.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Second way a country choice can arrive; it reads the same three extras as the
        // notification path.
        if(requestCode == REQUEST_SELECT_COUNTRY && resultCode == Activity.RESULT_OK){

            if(data != null ){

                country_name = data.getStringExtra("Country");
                country_code = data.getStringExtra("Code");
                country_abbr = data.getStringExtra("Abbr");

                signUpCountryCode.setText(country_abbr + "  " + country_code);
                signUpCountryCodeOnly.setText(country_code);
            }
        }
    }

    /**
     * Runs registration off the main thread, stores the profile and registers the device on
     * success, then routes the result to navigation or an alert on the main thread.
     */
    private class RegisterTask extends AsyncTask<String, Void, Integer> {

        protected ProgressDialog _pd;

        @Override
        protected Integer doInBackground(String... args) {
            Integer res;
            ProfileStore store = ProfileStore.getInstance();
            // A return of 0 means success; -1 and two other codes are given their own alerts in
            // onPostExecute.
            res = AccountHandler.getInstance().register(args[0], args[1], args[2], args[3], args[4]);

            // The profile is built from the fragment's fields, not from args, and is inserted
            // only when register returned 0.
            if (res == 0) {
                store.insert(
                        new TorrevexDataModel(
                                userName,
                                password,
                                email,
                                email,
                                mobile_number,
                                country_code,
                                country_abbr,
                                ""
                        )
                );
            }

            if (res == 0) {
                // Device registration runs only after a successful account registration and is
                // keyed by the email.
                if (AccountHandler.getInstance().addDevice(email)) {
                    res = 0;
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(Integer res) {
            // Cleared before any other check, so a later submission is possible even if the
            // fragment is detached.
            attempting = false;
            // A null fragment manager means the fragment is no longer attached; no navigation or
            // alert is attempted.
            if (getFragmentManager() == null) {
                return;
            }
            if (res == 0) {
                TorrevexLog.i(TAG + "Registrastion Call Success");
                CashewnutApplication.showLongToast(getContext(), getString(R.string.signin_your_torrevex_id) + " " + email);

                // The next fragment replaces this one without a back stack entry and receives the
                // email under "EMAIL".
                Fragment fragment = new SignUpCashewIdFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        R.anim.slide_left, R.anim.slide_left_away,
                        R.anim.slide_right_away, R.anim.slide_right
                );
                Bundle data = new Bundle();
                data.putString("EMAIL", email);
                fragment.setArguments(data);

                ft.replace(android.R.id.content, fragment);
                ft.commitAllowingStateLoss();

            } else if (res == 10102) {
                TorrevexLog.i(TAG + getString(R.string.email_registered));
                showAlert(getString(R.string.email_registered));

            } else if (res == 10104) {
                TorrevexLog.i(TAG + getString(R.string.Invalid_email_or_telephone_number));
                showAlert(getString(R.string.Invalid_email_or_telephone_number));

            } else if (res == -1) {
                TorrevexLog.i(TAG + getString(R.string.Error_connecting_to_server));
                showAlert(getString(R.string.Error_connecting_to_server));
            }

            if (getFragmentManager() != null) {
                _pd.dismiss();
            }
        }

        /**
         * Builds the alert from the hosting activity; tapping OK or outside only dismisses it.
         */
        private void showAlert(String message) {
            new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(true).setPositiveButton("OK", null).show();
        }

        @Override
        protected void onPreExecute() {
            Resources r = getActivity().getResources();
            // Indeterminate and not cancelable, so the user cannot interact with the form until
            // onPostExecute dismisses it.
            _pd = ProgressDialog.show(getActivity(), "", r.getString(R.string.dlg_reg), true, false);
        }

    }
}
