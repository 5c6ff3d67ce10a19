/*
 * Asks the account server for a bill before a purchase and parses its reply.
 * getBillIdDetailsForPurchase builds a URL from the stored profile id, the product id and the
 * device id, posts the stored password and returns the raw reply text.
 * parseBillIdDetailsForPurchase turns a status 0 reply into an InAppBillingModel holding the bill
 * id, the bill date, the full reply text and both statuses set to 0. It returns null for anything
 * else.
 */
package net.torrevex.partner.ap.sthithi.connection;

import java.util.ArrayList;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.InAppBillingModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a bill on the account server before an in-app purchase.
 */
public class SthithiInAppBillingHandler {

    private static String TAG = "SthithiInAppBillingHandler";

    private static SthithiInAppBillingHandler _instance;

    private SthithiInAppBillingHandler() {

    }

    public static synchronized SthithiInAppBillingHandler getInstance() {
        if (_instance == null) {
            _instance = new SthithiInAppBillingHandler();
        }
        return _instance;
    }

    /**
     * Asks the server for a new bill id; answers the response, or null when there is none.
     */
    public String getBillIdDetailsForPurchase() {
        TorrevexDataModel data = ProfileStore.getInstance().getTorrevexData();
        // The path is STHITHIAPI, then /user/ and the id, /product/ and PRODUCT_ID, /device/ and
        // the device id, then /playstore/purchase. String joining turns a null id into the text
        // "null".
        String BILL_URL = AppConfiguration.STHITHIAPI + "/user/" + data.getTorrevexId() + "/product/"
                + AppConfiguration.PRODUCT_ID + "/device/" + AccountHandler.getInstance().getDeviceID()
                + "/playstore/purchase";
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(AccountHandler.PASSWORD, data.getPassword()));
        String response = new TorrevexHttpConnection().sendPost(BILL_URL, params);
        // A reply that is empty or only whitespace counts as no reply.
        if (response.trim().equals("")) {
            return null;
        }
        return response;
    }

    public static InAppBillingModel parseBillIdDetailsForPurchase(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A non-zero status, a missing key or text that is not JSON all end in null. Only
            // JSONException is caught.
            if (json.getInt("status") == 0) {
                InAppBillingModel model = new InAppBillingModel();
                model.setSthithiBillId(json.getString("bill_id"));
                model.setSthithiBillDate(json.getString("bill_date"));
                // The whole reply text is kept alongside the parsed fields.
                model.setSthithiBillRequestDetails(response);
                model.setGoogleStatus(0);
                model.setSthithiStatus(0);
                return model;
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return null;
    }
}
