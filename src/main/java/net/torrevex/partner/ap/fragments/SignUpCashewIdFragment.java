/*
 * Validates a chosen id and hands it, together with the email from this fragment's arguments, to
 * AddAccountFragment.AccountTask. The id is trimmed and lowercased before any check, so the value
 * that is checked is the value that is sent. Checks run in order: empty, then length and pattern,
 * then network. Only the first one that fails is reported.
 */
package net.torrevex.partner.ap.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;

/**
 * Creates a new cashewnut id for an already registered email ("EMAIL") and binds it to this device.
 */
public class SignUpCashewIdFragment extends Fragment implements View.OnClickListener {

    private EditText etMessengerId;
    private TextInputLayout cashewidtextinput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_cashewid, container, false);
        ((LauncherActivity) getActivity()).removeOnBackPressedListener();
        etMessengerId = (EditText) view.findViewById(R.id.et_messengerid_register);
        cashewidtextinput = (TextInputLayout) view.findViewById(R.id.cashewidtextinput);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Lowercasing first means "AbCdE" is checked and sent as "abcde".
        String id = etMessengerId.getText().toString().trim().toLowerCase();
        cashewidtextinput.setError(null);
        if (id.equals("")) {
            cashewidtextinput.setError(getString(R.string.error_field_required));
        } else if (id.length() < 5 || id.length() > 25 || !id.matches(AppConfiguration.ID_PATTERN)) {
            cashewidtextinput.setError(getString(R.string.cashewid_valid));
        } else if (CashewnutApplication.isNetworkConnected()) {
            // Requires arguments with an "EMAIL" entry from whoever opened this fragment; the task
            // gets this fragment, then the id and the email in that order.
            new AddAccountFragment.AccountTask(this).execute(id, getArguments().getString("EMAIL"));
        } else {
            CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
        }
    }
}
