/*
 * Lets the user set a new password with a recovery key for the email in the arguments. The key
 * field is prefilled from "KEY". onClick checks the fields before starting RecoverTask, which
 * posts the key and password to the account recovery endpoint and reads a JSON "status" from the
 * reply. On success with "FROMLOGIN", the stored password for that email is updated through
 * ProfileStore and only this fragment is popped. On success without it, the whole back stack is
 * popped.
 */
package net.torrevex.partner.ap.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.TorrevexHttpConnection;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password with the recovery key sent by email ("EMAIL", "KEY"; "FROMLOGIN" when this
 * device holds the profile of that email).
 */
public class EnterKeyFragment extends Fragment implements View.OnClickListener {

    private static String TAG = "EnterKeyFragment";
    private EditText key, newPassword, repeatPassword;
    private String email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_key, container, false);
        ((LauncherActivity) getActivity()).removeOnBackPressedListener();
        // The arguments must hold "EMAIL"; it fills the label and is used in the request path.
        email = getArguments().getString("EMAIL");
        ((TextView) view.findViewById(R.id.email)).setText(email);
        key = (EditText) view.findViewById(R.id.key);
        key.setText(getArguments().getString("KEY"));
        newPassword = (EditText) view.findViewById(R.id.new_password);
        repeatPassword = (EditText) view.findViewById(R.id.repeat_password);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Both values are trimmed, so leading and trailing spaces never count toward the password.
        String keyText = key.getText().toString().trim();
        String password = newPassword.getText().toString().trim();
        // The checks run in a fixed order: required fields, then length, then the repeat match,
        // then the network. For example, "abc" fails at the length check before the repeat is
        // compared.
        if (keyText.equals("") || password.equals("")) {
            CashewnutApplication.showShortToast(getContext(), getString(R.string.error_field_required));
        } else if (password.length() < 4) {
            CashewnutApplication.showShortToast(getContext(), getString(R.string.edit_password_lessthan_4chars));
        } else if (!password.equals(repeatPassword.getText().toString().trim())) {
            CashewnutApplication.showShortToast(getContext(), getString(R.string.edit_new_repeat_passwords_not_same));
        } else if (CashewnutApplication.isNetworkConnected()) {
            // The key and password are passed as args[0] and args[1].
            new RecoverTask().execute(keyText, password);
        } else {
            CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
        }
    }

    /**
     * An inner class, so it reads the fragment's email and arguments directly.
     */
    private class RecoverTask extends AsyncTask<String, Void, String> {
        private ProgressDialog _pd;
        /**
         * Kept from doInBackground so that onPostExecute can store the same password locally.
         */
        private String password;

        @Override
        protected void onPreExecute() {
            _pd = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected String doInBackground(String... args) {
            password = args[1];
            // Posts form fields "key" and "password" to STHITHIAPI/user/<email>/account/recovery
            // and returns the response body as a string.
            return new TorrevexHttpConnection().sendPost(AppConfiguration.STHITHIAPI + "/user/" + email + "/account/recovery",
                    new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("key", args[0]),
                            new BasicNameValuePair("password", password))));
        }

        @Override
        protected void onPostExecute(String result) {
            _pd.dismiss();
            // Skips all UI work when the fragment has been detached while the request ran.
            if (getFragmentManager() == null) {
                return;
            }
            // An empty or whitespace-only body is reported as a connection error.
            if (result.trim().equals("")) {
                CashewnutApplication.showShortToast(getContext(), getString(R.string.Error_connecting_to_server));
                return;
            }
            // Starts at -1, so a reply that cannot be parsed, or that lacks "status", counts as an
            // invalid key.
            int status = -1;
            try {
                status = new JSONObject(result).getInt("status");
            } catch (JSONException e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            // Only status 0 counts as success; any other value shows the invalid-key toast.
            if (status != 0) {
                CashewnutApplication.showShortToast(getContext(), getString(R.string.onb_key_invalid));
            } else if (getArguments().getBoolean("FROMLOGIN", false)) {
                // The torrevex id is set to the email so that the update matches the stored
                // profile for that email.
                TorrevexDataModel torrevexDataModel = new TorrevexDataModel();
                torrevexDataModel.setTorrevexId(email);
                torrevexDataModel.setPassword(password);
                ProfileStore.getInstance().updateTorrevexAccountPassword(torrevexDataModel);
                CashewnutApplication.showShortToast(getContext(), getString(R.string.onb_password_set));
                // Pops only this fragment, returning to the screen underneath.
                getFragmentManager().popBackStack();
            } else {
                CashewnutApplication.showShortToast(getContext(), getString(R.string.onb_password_set));
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }
}
