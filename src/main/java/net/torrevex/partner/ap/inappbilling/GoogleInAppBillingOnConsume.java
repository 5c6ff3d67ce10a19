/*
 * Opens its own Play Billing connection, and once setup succeeds lists the owned subscriptions.
 * Each one with the app's SKU is confirmed on its own thread, using the bill id stored by
 * onConsume. On a status 0 reply, every stored bill with that id is marked confirmed, given the
 * reply text, and a paymentUpdate notification follows. onConsume must come first, because it
 * creates the client and sets the bill id that the callbacks and threads read.
 */
package net.torrevex.partner.ap.inappbilling;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import net.torrevex.partner.ap.database.InAppBillingStore;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.InAppBillingModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.NotificationCenter;

import org.json.JSONObject;

/**
 * Confirms a bill that Play reports paid to the account server: the Play purchase owned for it is sent with the
 * bill id; once the server accepts it, the bill is marked confirmed and paymentUpdate is posted. Without an owned
 * purchase nothing happens.
 */
public class GoogleInAppBillingOnConsume implements BillingClientStateListener, PurchasesUpdatedListener {
    private final Context context;
    /**
     * A new client is built for each onConsume call; onBillingSetupFinished queries through it.
     */
    private BillingClient billingClient;
    /**
     * Read by the confirm threads; it is assigned before the connection starts, so it is set by
     * the time they run.
     */
    private String billId;

    public GoogleInAppBillingOnConsume(Context context) {
        this.context = context;
    }

    public void onConsume(String sthithiBillId) {
        billId = sthithiBillId;
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        // The setup result arrives later in onBillingSetupFinished.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        // A failed setup ends here with no retry and no notification.
        if (responseCode != BillingClient.BillingResponse.OK) {
            return;
        }
        // Reads the owned subscriptions synchronously; a non-OK result ends the flow silently.
        Purchase.PurchasesResult owned = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (owned.getResponseCode() != BillingClient.BillingResponse.OK) {
            return;
        }
        // Each matching purchase starts its own thread, so two matching purchases would send two
        // confirmations for the same bill.
        for (final Purchase purchase : owned.getPurchasesList()) {
            if (purchase.getSku().equals(InAppBillingActivity.SKU)) {
                // confirm waits for updatePurchaseData to return its reply, so the work is moved
                // off the billing callback's thread.
                new Thread(new Runnable() {
                    public void run() {
                        confirm(purchase);
                    }
                }).start();
            }
        }
    }

    /** Purchases are made in InAppBillingActivity; this client only reads them. */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    }

    private void confirm(Purchase purchase) {
        // The current profile supplies the torrevex id and the password sent with the purchase
        // JSON.
        TorrevexDataModel data = ProfileStore.getInstance().getTorrevexData();
        JSONObject answer = AccountHandler.getInstance().updatePurchaseData(data.getTorrevexId(), billId,
                purchase.getOriginalJson(), data.getPassword());
        // A null reply, or a status other than 0 (a missing status reads as -1), leaves the stored
        // bill untouched and posts nothing.
        if (answer == null || answer.optInt("status", -1) != 0) {
            return;
        }
        InAppBillingStore store = new InAppBillingStore();
        // Scans all stored bills and updates every row with this bill id, not just the first one.
        for (InAppBillingModel bill : store.getInAppBillingDataList()) {
            if (bill.getSthithiBillId().equals(billId)) {
                // Server-side status set to 1, alongside the googleStatus that
                // InAppBillingActivity set to 1.
                bill.setSthithiStatus(1);
                bill.setSthithiInappFinalBillDetails(answer.toString());
                store.updateInAppBillingData(bill);
            }
        }
        // Posted only after a successful reply, with this object as the sender.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.paymentUpdate, this);
    }
}
