/*
 * Shows a search screen. The search button normalizes the typed phone number or e-mail, SearchTask
 * asks AccountHandler for matching users off the main thread, and onPostExecute puts the matches
 * into users, the list the adapter draws. Each row has a button that builds a contact request with
 * SenderHandler and passes it to sendRequest. It then marks that match as sent in its own
 * JSONObject, so the row shows the sent label instead of the button. A new search replaces the
 * list, so it forgets which matches were sent.
 */
package net.torrevex.partner.ap.contacts.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.sender.SenderHandler;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the users with a phone number or e-mail and sends a contact request to the one chosen.
 */
public class SingleContactSearch extends CashewnutActivity {
    private static String TAG = "SingleContactSearch";
    /**
     * The adapter is built on this same list, so changing it and then calling notifyDataSetChanged
     * redraws the results.
     */
    ArrayList<JSONObject> users = new ArrayList<>();
    ArrayAdapter<JSONObject> adapter;
    EditText searchContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_contact_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.main_add_by_phone_email);
        searchContact = (EditText) findViewById(R.id.search_contact);
        adapter = new ArrayAdapter<JSONObject>(this, R.layout.suggestion_item, R.id.contact_names, users) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The parent fills contact_names with the object's toString; the next lines
                // overwrite it.
                View view = super.getView(position, convertView, parent);
                final JSONObject user = getItem(position);
                final String name = user.optString("name");
                ((TextView) view.findViewById(R.id.contact_names)).setText(name + " (" + user.optString("cashew_id") + ")");
                ((ImageView) view.findViewById(R.id.contact_image)).setImageBitmap(Utilities.getBitmap(name));
                // Row views are reused for other matches, so both visibilities and the click
                // listener are set on every call, not only for new views.
                Button inviteButton = (Button) view.findViewById(R.id.inviteButton);
                inviteButton.setText(R.string.add_friend);
                inviteButton.setVisibility(user.optBoolean("sent") ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.requestedSent).setVisibility(user.optBoolean("sent") ? View.VISIBLE : View.GONE);
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String key = user.getString("key");
                            // The last argument is true when the key has no @, which is the case
                            // for a phone number key.
                            sendRequest(SenderHandler.getInstance().constructMessage(cashewnutId, user.getString("cashew_id"), key, name, !key.contains("@")));
                            // The flag is stored in the match itself, so the row keeps showing the
                            // sent label each time it is redrawn.
                            user.put("sent", true);
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            // A failure, such as a match with no key or cashew_id, is only logged,
                            // and the row stays unsent.
                            TorrevexLog.i(TAG + e.getMessage());
                        }
                    }
                });
                return view;
            }
        };
        ((ListView) findViewById(R.id.search_results)).setAdapter(adapter);
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contact = searchContact.getText().toString().trim();
                // A phone number is sent as its digits only, as the device contacts are.
                contact = contact.contains("@") ? contact : contact.replaceAll("[^0-9]+", "");
                if (contact.equals("")) {
                    searchContact.setError(getString(R.string.error_field_required));
                } else if (!CashewnutApplication.isNetworkConnected()) {
                    CashewnutApplication.showShortToast(SingleContactSearch.this, getString(R.string.no_interner_connection));
                } else {
                    new SearchTask().execute(contact);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Answers the matches {key, cashew_id, name} for one phone number or e-mail. */
    private class SearchTask extends AsyncTask<String, Void, ArrayList<JSONObject>> {

        @Override
        protected ArrayList<JSONObject> doInBackground(String... params) {
            ArrayList<JSONObject> found = new ArrayList<>();
            try {
                // The query is a JSON object whose only key is the search text, for example
                // {"15550102030":""}.
                String response = AccountHandler.getInstance().getCashewId(torrevexDataModel.getTorrevexId(), torrevexDataModel.getPassword(), new JSONObject().put(params[0], "").toString());
                // An empty response counts as no matches; a response without a matches array
                // throws and is logged below.
                if (!response.equals("")) {
                    JSONArray matches = new JSONObject(response).getJSONArray("matches");
                    for (int i = 0; i < matches.length(); i++) {
                        found.add(matches.getJSONObject(i));
                    }
                }
            } catch (Exception e) {
                // After a failure, found is empty or only partly filled, and the screen shows
                // whatever was read.
                TorrevexLog.i(TAG + e.getMessage());
            }
            return found;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> found) {
            // Runs on the main thread, the one the adapter draws from, so users is changed only
            // there.
            users.clear();
            users.addAll(found);
            adapter.notifyDataSetChanged();
            if (found.isEmpty()) {
                // Also shown when the search failed, since that case also ends with an empty list.
                CashewnutApplication.showShortToast(SingleContactSearch.this, getString(R.string.main_no_users_found));
            }
        }
    }
}
