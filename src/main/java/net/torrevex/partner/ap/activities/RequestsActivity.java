package net.torrevex.partner.ap.activities;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.sender.SenderHandler;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.TorrevexLog;

/**
 * The pending incoming contact requests. Accept (status 1) or reject (status 2) stores and sends the
 * answer; an accepted requester is stored as a contact. The mappers post `updateRequests` and
 * `addContact` for the contacts page.
 */
public class RequestsActivity extends CashewnutActivity {
    private static String TAG = "RequestsActivity";
    ArrayList<ContactMessageModel> requests = new ArrayList<>();
    ArrayAdapter<ContactMessageModel> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.requests);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.main_requests);
        adapter = new ArrayAdapter<ContactMessageModel>(this, R.layout.request_item, R.id.request_name, requests) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                final ContactMessageModel request = getItem(position);
                String name = request.getServerName();
                ((TextView) view.findViewById(R.id.request_name)).setText(name == null || name.equals("") ? request.getFrom() : name + " (" + request.getFrom() + ")");
                view.findViewById(R.id.request_accept).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AnswerTask().execute(request, 1);
                    }
                });
                view.findViewById(R.id.request_reject).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AnswerTask().execute(request, 2);
                    }
                });
                return view;
            }
        };
        ((ListView) findViewById(R.id.requests_list)).setAdapter(adapter);
        loadRequests();
    }

    private void loadRequests() {
        requests.clear();
        Cursor c = null;
        try {
            c = ContactMessageMapper.getInstance().getRequestMessageList(0);
            while (c != null && c.moveToNext()) {
                ContactMessageModel request = ContactMessageMapper.getInstance().getContactHeaderById(c.getString(c.getColumnIndex("local_id")), true);
                if (request != null) {
                    requests.add(request);
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Params: the request and the answer status. */
    private class AnswerTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            ContactMessageModel request = (ContactMessageModel) params[0];
            try {
                request.setStatus((Integer) params[1]);
                ContactMessageMapper.getInstance().update(request, request.getServerId(), false);
                SenderHandler.getInstance().sendContact(request, request.getLocalId());
                if (request.getStatus() == 1) {
                    AccountHandler.getInstance().getNameFromSthithi(torrevexDataModel.getTorrevexId(), torrevexDataModel.getPassword(), request.getFrom());
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadRequests();
        }
    }
}
