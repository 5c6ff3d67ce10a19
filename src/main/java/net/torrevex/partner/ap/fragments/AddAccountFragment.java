/*
 * Lets the user pick one of their cashewnut ids for an email taken from the fragment arguments.
 * The "self" ids are listed first and the "other" ids after them, all in one list. Tapping an
 * entry starts AccountTask, which shows a progress dialog and calls AccountHandler.addAccount off
 * the main thread. On success it opens MainTabsActivity and finishes the host activity; on failure
 * it shows a toast. The create button replaces the screen with SignUpCashewIdFragment, which
 * receives the email.
 */
package net.torrevex.partner.ap.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.LauncherActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.activities.MainTabsActivity;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;

/**
 * Lists the user's cashewnut ids ("self": bound to this device, "other": on other devices); a tap
 * binds the id to this device, "create" opens SignUpCashewIdFragment.
 */
public class AddAccountFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String email;
    /**
     * List positions in the view match indexes in this list, because the adapter is built directly
     * on it.
     */
    private ArrayList<String> ids = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_account, container, false);
        ((LauncherActivity) getActivity()).removeOnBackPressedListener();

        // The fragment must be created with an argument bundle; a missing bundle throws
        // NullPointerException here.
        Bundle bundle = getArguments();
        email = bundle.getString("email");
        // Cleared because onCreateView runs again when the view is recreated, for example on
        // return from the back stack, and would otherwise add duplicates.
        ids.clear();
        // Either list may be absent from the bundle, and absent lists are skipped.
        if (bundle.getStringArrayList("self") != null) {
            ids.addAll(bundle.getStringArrayList("self"));
        }
        if (bundle.getStringArrayList("other") != null) {
            ids.addAll(bundle.getStringArrayList("other"));
        }

        ListView list = (ListView) view.findViewById(R.id.account_list);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ids));
        list.setOnItemClickListener(this);
        view.findViewById(R.id.create_new_id).setOnClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a connection only a toast appears and no task starts.
        if (CashewnutApplication.isNetworkConnected()) {
            // The tapped id and the email become args[0] and args[1] of the task.
            new AccountTask(this).execute(ids.get(position), email);
        } else {
            CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
        }
    }

    @Override
    public void onClick(View v) {
        SignUpCashewIdFragment fragment = new SignUpCashewIdFragment();
        Bundle bundle = new Bundle();
        // The email is passed under "EMAIL", not the lowercase "email" key that this fragment
        // reads.
        bundle.putString("EMAIL", email);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replaces the activity's root content. addToBackStack lets Back return to this list.
        transaction.replace(android.R.id.content, fragment);
        transaction.addToBackStack(null);
        // Does not throw when called after the activity saved its state, but the transaction can
        // be lost in that case.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Binds the id (args[0]) of the email (args[1]) to this device, then opens the main screen;
     * used by SignUpCashewIdFragment as well.
     */
    static class AccountTask extends AsyncTask<String, Void, Boolean> {
        private final Fragment fragment;
        private ProgressDialog _pd;

        AccountTask(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled by the user, so it stays until
            // onPostExecute dismisses it.
            _pd = ProgressDialog.show(fragment.getActivity(), "", fragment.getString(R.string.dlg_add_cashewnut_id), true, false);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Runs on a background thread; the result decides which branch onPostExecute takes.
            return AccountHandler.getInstance().addAccount(args[0], args[1]);
        }

        @Override
        protected void onPostExecute(Boolean status) {
            _pd.dismiss();
            // A null fragment manager means the fragment is no longer attached, so no UI work is
            // attempted.
            if (fragment.getFragmentManager() == null) {
                return;
            }
            if (status) {
                fragment.startActivity(new Intent(fragment.getActivity(), MainTabsActivity.class));
                // Finishing the host activity keeps Back from returning to this flow after the
                // main screen opens.
                fragment.getActivity().finish();
            } else {
                CashewnutApplication.showShortToast(fragment.getContext(), fragment.getString(R.string.msg_cashewnut_id_exist));
            }
        }
    }
}
