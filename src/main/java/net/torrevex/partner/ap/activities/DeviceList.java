package net.torrevex.partner.ap.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's other devices (extra "devicesList", the server's device array without this device). A tap offers
 * to deactivate the device or to wipe it remotely. Closes with result DEVICELIST and "activeDeviceCount", the
 * number of other devices still active.
 */
public class DeviceList extends CashewnutActivity implements AdapterView.OnItemClickListener {
    private static String TAG = "DeviceList";
    private final ArrayList<JSONObject> devices = new ArrayList<JSONObject>();
    private ArrayAdapter<JSONObject> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String ownDeviceId = ProfileStore.getInstance().getTorrevexData().getDeviceId();
        try {
            JSONArray list = new JSONArray(getIntent().getStringExtra("devicesList"));
            for (int i = 0; i < list.length(); i++) {
                if (!list.getJSONObject(i).optString("device_id").equals(ownDeviceId)) {
                    devices.add(list.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        adapter = new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).optString("name"));
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).optString("status"));
                return row;
            }
        };
        ListView listView = (ListView) findViewById(R.id.device_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        String[] actions = {getString(R.string.set_deactivate), getString(R.string.set_wipe)};
        new AlertDialog.Builder(this).setTitle(devices.get(position).optString("name"))
                .setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (CashewnutApplication.isInternetOn()) {
                            new DeviceTask(devices.get(position), which == 1).execute();
                        } else {
                            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                        }
                    }
                }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        int active = 0;
        for (JSONObject device : devices) {
            if (device.optString("status").equals("active")) {
                active++;
            }
        }
        Intent result = new Intent();
        result.putExtra("activeDeviceCount", "" + active);
        setResult(DEVICELIST, result);
        finish();
    }

    private class DeviceTask extends AsyncTask<Void, Void, JSONObject> {
        private final JSONObject device;
        private final boolean wipe;

        DeviceTask(JSONObject device, boolean wipe) {
            this.device = device;
            this.wipe = wipe;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            TorrevexDataModel data = ProfileStore.getInstance().getTorrevexData();
            String deviceId = device.optString("device_id");
            return wipe ? AccountHandler.getInstance().getRemoteWipe(data.getTorrevexId(), deviceId)
                    : AccountHandler.getInstance().deviceDeactivate(data.getTorrevexId(), deviceId);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null && result.optInt("status", -1) == 0) {
                try {
                    device.put("status", wipe ? "wipe" : "inactive");
                } catch (JSONException e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
                adapter.notifyDataSetChanged();
            } else {
                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.set_device_failed));
            }
        }
    }
}
