package net.torrevex.partner.ap.activities.list;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.sthithi.connection.TorrevexHttpConnection;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.json.JSONObject;

/**
 * The installed version and the newest one the version server reports (an alert offers a major update), and the
 * switch that protects screen content (the "ContentPreferences" preference, read by CashewnutActivity).
 */
public class Info extends CashewnutActivity implements CompoundButton.OnCheckedChangeListener {
    private static String TAG = "Info";
    private String installedVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        ((TextView) findViewById(R.id.app_version)).setText(installedVersion);
        SwitchCompat protect = (SwitchCompat) findViewById(R.id.protect_switch);
        protect.setChecked(getContentPreferences());
        protect.setOnCheckedChangeListener(this);
        if (CashewnutApplication.isInternetOn()) {
            new VersionTask().execute();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        getSharedPreferences("ContentPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("ContentPreferences", isChecked).commit();
        if (isChecked) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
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

    private class VersionTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                return new JSONObject(new TorrevexHttpConnection().sendGetRequest(AppConfiguration.VERSION_URL, null))
                        .getString("version");
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            if (onlineVersion == null) {
                return;
            }
            TextView status = (TextView) findViewById(R.id.update_status);
            if (!isOnlineVersionNewer(installedVersion, onlineVersion)) {
                status.setText(R.string.set_up_to_date);
                return;
            }
            String message = getString(R.string.set_update_text, onlineVersion);
            status.setText(message);
            if (isOnlineVersionMajorChaged(installedVersion, onlineVersion)) {
                showUpdateAlert(message);
            }
        }
    }
}
