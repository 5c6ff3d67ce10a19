/*
 * Validates an address typed by the user and requests account recovery for it on a background
 * task, then either moves on to EnterKeyFragment or shows a failure toast. onCreateView wires the
 * OK button to onClick. onClick checks for empty input, then the address format, then
 * connectivity. ForgotPasswordTask shows a modal dialog, sends the request off the UI thread, and
 * reads the returned status on the UI thread. The address is kept in the task so the result step
 * can show it and hand it to the next screen.
 */
package net.torrevex.partner.ap.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.sthithi.connection.TorrevexHttpConnection;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forgot password on a device without a profile: asks for the email, has the recovery key sent to
 * it and opens EnterKeyFragment.
 */
public class EnterUsernameFragment extends Fragment implements View.OnClickListener {

    /**
     * Prefixes the log line written when the response cannot be parsed as JSON.
     */
    private static String TAG = "EnterUsernameFragment";
    private EditText et_username;
    private TextInputLayout et_testinputusername;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.enter_username, container, false);
        ((LauncherActivity) getActivity()).removeOnBackPressedListener();
        et_username = (EditText) view.findViewById(R.id.et_username);
        et_testinputusername = (TextInputLayout) view.findViewById(R.id.et_testinputusername);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String email = et_username.getText().toString().trim();
        // Clears any earlier error first, so a corrected entry does not keep showing an old
        // message.
        et_testinputusername.setError(null);
        // Only the first failing check reports: "abc" fails the format check and never reaches the
        // network check.
        if (email.equals("")) {
            et_testinputusername.setError(getString(R.string.error_field_required));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            et_testinputusername.setError(getString(R.string.signin_enter_valid_email));
        } else if (CashewnutApplication.isNetworkConnected()) {
            // The trimmed address is the task's single argument and is read back as args[0].
            new ForgotPasswordTask().execute(email);
        } else {
            CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
        }
    }

    /**
     * Inner, not static, so that after the request it can call getActivity, getString and
     * getFragmentManager of the enclosing fragment.
     */
    private class ForgotPasswordTask extends AsyncTask<String, Void, String> {
        private ProgressDialog _pd;
        private String primaryEmail;

        @Override
        protected void onPreExecute() {
            // The last two arguments make the dialog indeterminate and not cancelable, so the back
            // key cannot dismiss it while the request runs.
            _pd = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected String doInBackground(String... args) {
            // Kept in a field because onPostExecute receives only the response text but still
            // needs the address for the toasts and the next fragment's arguments.
            primaryEmail = args[0];
            // Runs off the UI thread and sends a GET with no parameters to the API base + "/user/"
            // + address + "/account/recovery".
            return new TorrevexHttpConnection().sendGetRequest(AppConfiguration.STHITHIAPI + "/user/" + primaryEmail + "/account/recovery", null);
        }

        @Override
        protected void onPostExecute(String result) {
            _pd.dismiss();
            // getFragmentManager returns null once the fragment is detached, and this return then
            // skips the toasts and the transaction.
            if (getFragmentManager() == null) {
                return;
            }
            // -1 stands for malformed JSON or a missing "status" key, so either case falls into
            // the failure toast.
            int status = -1;
            try {
                status = new JSONObject(result).getInt("status");
            } catch (JSONException e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            // Only status 0 counts as sent; any other value, including -1 from a parse failure,
            // shows the failure message.
            if (status == 0) {
                CashewnutApplication.showLongToast(getActivity(), getString(R.string.login_link_sent_to) + " " + primaryEmail);
                EnterKeyFragment enterKeyFragment = new EnterKeyFragment();
                Bundle bundle = new Bundle();
                bundle.putString("EMAIL", primaryEmail);
                enterKeyFragment.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Replaces the whole activity content; addToBackStack lets back return to this
                // screen.
                transaction.replace(android.R.id.content, enterKeyFragment);
                transaction.addToBackStack(null);
                // This runs whenever the request returns, possibly after the activity saved its
                // state, where a plain commit would throw IllegalStateException.
                transaction.commitAllowingStateLoss();
            } else {
                CashewnutApplication.showLongToast(getActivity(), getString(R.string.login_failed_to_send1) + " " + primaryEmail + " " + getString(R.string.login_failed_to_send2));
            }
        }
    }
}
