package net.torrevex.partner.ap.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;

import org.json.JSONObject;

/**
 * The network state and the server's statistics of this account's messages (sent, received, pending).
 */
public class Diagnosis extends CashewnutActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnosis);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        boolean online = CashewnutApplication.isNetworkConnected();
        ((TextView) findViewById(R.id.network_state)).setText(online ? R.string.set_connected : R.string.set_not_connected);
        if (online) {
            new StatisticsTask().execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class StatisticsTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            return AccountHandler.getInstance().messagesCount();
        }

        @Override
        protected void onPostExecute(JSONObject stats) {
            if (stats != null && stats.optInt("status", -1) == 0) {
                ((TextView) findViewById(R.id.stat_sent)).setText(stats.optString("sent"));
                ((TextView) findViewById(R.id.stat_received)).setText(stats.optString("received"));
                ((TextView) findViewById(R.id.stat_pending)).setText(stats.optString("pending"));
            }
        }
    }
}
