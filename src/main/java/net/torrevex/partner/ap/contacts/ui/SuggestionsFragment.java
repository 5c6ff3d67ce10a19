/*
 * Builds a list of contact suggestions for the user. onCreateView returns an empty ListView at
 * once and, once READ_CONTACTS is granted (now or through the permission callback), runs
 * SuggestionsTask. In the background the task sends the device's phone numbers and e-mails, each
 * mapped to its device contact id, to AccountHandler.getCashewId and stores the returned matches
 * through the phone-number and e-mail mappers. It then reads every stored suggestion back, and
 * onPostExecute attaches the rows to the list on the main thread.
 */
package net.torrevex.partner.ap.contacts.ui;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.contacts.ContactsDataReceiver;
import net.torrevex.partner.ap.contacts.ContactsRecord;
import net.torrevex.partner.ap.contacts.database.mapper.ContactSuggestionsMapper;
import net.torrevex.partner.ap.contacts.database.mapper.EmailIdMapper;
import net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper;
import net.torrevex.partner.ap.contacts.model.ContactSuggestionsModel;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server which of the device's contacts (phone numbers and e-mails not stored as contacts
 * yet) are users, stores the matches as suggestions and lists one row per device contact not yet
 * accepted.
 */
public class SuggestionsFragment extends Fragment {
    /**
     * Prefix for log lines; the exception message is appended to it with no separator.
     */
    private static String TAG = "SuggestionsFragment";
    /**
     * Created in onCreateView and only given an adapter by onPostExecute, so it stays empty until
     * the task finishes.
     */
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // Reading contacts needs the runtime permission; without it the task is started from
        // onRequestPermissionsResult once the user grants it, and request code 1 is not checked
        // there.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            new SuggestionsTask().execute();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 1);
        }
        return listView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, which matches the single permission asked for; a denial
        // or an empty result (a cancelled request) starts nothing and leaves the list empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new SuggestionsTask().execute();
        }
    }

    /**
     * Runs the server lookup and the database reads off the main thread and hands the finished
     * rows to onPostExecute.
     */
    private class SuggestionsTask extends AsyncTask<Void, Void, ArrayList<ContactsRecord>> {

        @Override
        protected ArrayList<ContactsRecord> doInBackground(Void... params) {
            try {
                // Both maps are keyed by phone number or e-mail address with the device contact id
                // as value, as storeMatches uses them: the value becomes the suggestion's request
                // id, which the listing shows as the contact id.
                ContentResolver cr = CashewnutApplication.app.getContentResolver();
                ContactsDataReceiver receiver = new ContactsDataReceiver();
                HashMap<String, String> phones = receiver.getContactPhoneNumbers(cr, cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null));
                HashMap<String, String> emails = receiver.getContactsEmailIds(cr, cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null));
                // The server gets one flat object with phone numbers and e-mails side by side,
                // each key mapped to its contact id.
                JSONObject contact = new JSONObject();
                for (String phone : phones.keySet()) {
                    contact.put(phone, phones.get(phone));
                }
                for (String email : emails.keySet()) {
                    contact.put(email, emails.get(email));
                }
                // With no phone numbers or e-mails there is nothing to ask, so the server call is
                // skipped and only already stored suggestions are listed.
                if (contact.length() > 0) {
                    TorrevexDataModel lm = ProfileStore.getInstance().getTorrevexData();
                    String response = AccountHandler.getInstance().getCashewId(lm.getTorrevexId(), lm.getPassword(), contact);
                    // An empty response means nothing to store; otherwise its matches array is
                    // parsed and saved.
                    if (!response.equals("")) {
                        storeMatches(new JSONObject(response).getJSONArray("matches"), phones, emails);
                    }
                }
            } catch (Exception e) {
                // Any exception while reading contacts, calling the server or parsing is only
                // logged, so the stored suggestions below are still listed.
                TorrevexLog.i(TAG + e.getMessage());
            }
            ArrayList<ContactsRecord> records = new ArrayList<>();
            Set<String> listed = new HashSet<>();
            // Rows come from all stored suggestions, not just this run's matches. Only statuses
            // below 1 are shown (new matches are stored as -1), and the set keeps the first such
            // suggestion per contact id, so a contact matched by both a phone and an e-mail gets
            // one row.
            for (ContactSuggestionsModel suggestion : ContactSuggestionsMapper.getInstance().getSuggestions()) {
                if (suggestion.getAcceptanceStatus() < 1 && listed.add(suggestion.getRequestId())) {
                    ContactsRecord record = new ContactsRecord(suggestion.getServerName());
                    record.setContactId(suggestion.getRequestId());
                    record.setAcceptanceStatus(suggestion.getAcceptanceStatus());
                    records.add(record);
                }
            }
            return records;
        }

        /** Stores each match {key, cashew_id, name} once, under the device contact id of its phone or e-mail. */
        private void storeMatches(JSONArray matches, HashMap<String, String> phones, HashMap<String, String> emails) throws Exception {
            // Keys of the form "cashewId value" are built from what is already stored, using the
            // phone number, or the e-mail when the phone is null, so running the task again does
            // not insert the same match twice.
            Set<String> stored = new HashSet<>();
            for (ContactSuggestionsModel suggestion : ContactSuggestionsMapper.getInstance().getSuggestions()) {
                stored.add(suggestion.getCashewId() + " " + (suggestion.getPhoneNumber() != null ? suggestion.getPhoneNumber() : suggestion.getEmailId()));
            }
            for (int i = 0; i < matches.length(); i++) {
                JSONObject match = matches.getJSONObject(i);
                String key = match.getString("key");
                ContactSuggestionsModel suggestion = new ContactSuggestionsModel();
                suggestion.setCashewId(match.getString("cashew_id"));
                suggestion.setServerName(match.optString("name"));
                // -1 marks a match not yet acted on; being below 1, it makes the listing show it.
                suggestion.setAcceptanceStatus(-1);
                // The key is added before the contact lookup, so a duplicate within the same
                // response is skipped as well as one already in the database.
                if (!stored.add(suggestion.getCashewId() + " " + key)) {
                    continue;
                }
                // A key found in neither map is not stored.
                if (phones.containsKey(key)) {
                    suggestion.setRequestId(phones.get(key));
                    suggestion.setPhoneNumber(key);
                    PhoneNumberMapper.getInstance().insert(suggestion);
                } else if (emails.containsKey(key)) {
                    suggestion.setRequestId(emails.get(key));
                    suggestion.setEmailId(key);
                    EmailIdMapper.getInstance().insert(suggestion);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ContactsRecord> records) {
            // The fragment may have been detached while the task ran; with no activity there is no
            // context for the adapter, so the rows are dropped.
            if (getActivity() != null) {
                listView.setAdapter(new SuggestionsAdapter(getActivity(), R.layout.suggestion_item, records));
            }
        }
    }
}
