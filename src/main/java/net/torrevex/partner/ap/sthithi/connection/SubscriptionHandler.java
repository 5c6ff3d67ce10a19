/*
 * Decides from the stored profile whether the subscription is current, fetches fresh subscription
 * data from the account server, and stores a status 0 reply through ProfileStore. Fetching and
 * storing are separate calls. subscriptionStatus stores whatever status 0 JSON it is given.
 */
package net.torrevex.partner.ap.sthithi.connection;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.json.JSONObject;

/**
 * The user's subscription: the stored record that gates sending, and its refresh from the account server.
 */
public class SubscriptionHandler {

    private static String TAG = "SubscriptionHandler";

    private static SubscriptionHandler _instance;

    private SubscriptionHandler() {

    }

    public static synchronized SubscriptionHandler getInstance() {
        if (_instance == null) {
            _instance = new SubscriptionHandler();
        }
        return _instance;
    }

    /**
     * True only for a stored subscription that is active and whose end date is today or later.
     */
    public boolean getSubscriptionStatusFromDB() {
        try {
            TorrevexDataModel data = ProfileStore.getInstance().getTorrevexData();
            // The status must equal "Active" exactly after trimming, so case matters. A null
            // status or a null end date returns false before any parsing.
            if (data.getSubscriptionStatus() == null || !data.getSubscriptionStatus().trim().equals("Active")
                    || data.getEndDate() == null) {
                return false;
            }
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            Date end = day.parse(data.getEndDate().trim());
            // Both sides are compared by day: today is formatted and reparsed to its midnight,
            // like the end date. An end date equal to today's date gives the same instant, before
            // is false, and the result is true. A parse error is logged and returns false.
            return !end.before(day.parse(day.format(new Date())));
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return false;
    }

    public JSONObject getSubscriptionDataFromSthithi() {
        String torrevexId = ProfileStore.getInstance().getTorrevexData().getTorrevexId();
        // With no stored id, no request is made and null is returned.
        if (torrevexId == null || torrevexId.trim().equals("")) {
            return null;
        }
        return AccountHandler.getInstance().fetchPurchaseData(torrevexId);
    }

    public void subscriptionStatus(JSONObject json, boolean flag) {
        try {
            // getInt throws when status is missing or not a number. That is logged, and nothing is
            // stored.
            if (json.getInt("status") == 0) {
                TorrevexDataModel model = new TorrevexDataModel();
                // Only the id and the subscription fields are set, and every other field of the
                // model stays null.
                model.setTorrevexId(ProfileStore.getInstance().getTorrevexData().getTorrevexId());
                // Missing keys become "" rather than null. A stored empty status then reads as not
                // Active in getSubscriptionStatusFromDB.
                model.setSubscriptionId(json.optString("subscription_id", ""));
                model.setSubscriptionType(json.optString("subscription_type", ""));
                model.setSubscriptionStatus(json.optString("subscription_status", ""));
                model.setStartDate(json.optString("start_date", ""));
                model.setEndDate(json.optString("end_date", ""));
                model.setFeatureEnabled(json.optString("audi_video_feature", ""));
                ProfileStore.getInstance().updateSubscriptionData(model);
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }
}
