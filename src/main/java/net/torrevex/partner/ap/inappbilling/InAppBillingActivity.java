/*
 * Connects to Play Billing when created and, once connected, launches the subscription purchase
 * flow tagged with the bill id. Play's answer comes back in onPurchasesUpdated. Every failure path
 * goes through notPaid. On success, the first purchase's JSON is stored on each matching bill row,
 * and GoogleInAppBillingOnConsume is started to confirm it with the server. The screen then
 * finishes with RESULT_OK.
 */
package net.torrevex.partner.ap.inappbilling;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.database.InAppBillingStore;
import net.torrevex.partner.ap.model.InAppBillingModel;

/**
 * Pays the bill opened on the account server (extra "sthithiResponse" = its bill id) with a Play purchase. A paid
 * purchase is stored with the bill and confirmed to the server by GoogleInAppBillingOnConsume; otherwise the bill
 * stays unpaid and the screen closes with RESULT_CANCELED.
 */
public class InAppBillingActivity extends CashewnutActivity implements BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Package-private so that GoogleInAppBillingOnConsume matches owned purchases against the same
     * product.
     */
    static final String SKU = "cashewnut_subscription";

    private BillingClient billingClient;
    private String billId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bill id is sent with the purchase as its account id and is used to find the stored
        // bill rows.
        billId = getIntent().getStringExtra("sthithiResponse");
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            // setAccountId ties this subscription purchase to the bill id.
            BillingFlowParams params = BillingFlowParams.newBuilder().setSku(SKU)
                    .setType(BillingClient.SkuType.SUBS).setAccountId(billId).build();
            // On OK the outcome arrives later in onPurchasesUpdated; a failed launch or a failed
            // setup falls through to notPaid.
            if (billingClient.launchBillingFlow(this, params) == BillingClient.BillingResponse.OK) {
                return;
            }
        }
        notPaid();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A user cancel, an error, or a null or empty list all count as not paid.
        if (responseCode != BillingClient.BillingResponse.OK || purchases == null || purchases.isEmpty()) {
            notPaid();
            return;
        }
        InAppBillingStore store = new InAppBillingStore();
        for (InAppBillingModel bill : store.getInAppBillingDataList()) {
            if (bill.getSthithiBillId().equals(billId)) {
                bill.setGoogleStatus(1);
                // Only the first purchase's JSON is stored, even if Play reports several.
                bill.setGoogleInappBillDetails(purchases.get(0).getOriginalJson());
                store.updateInAppBillingData(bill);
            }
        }
        // Confirmation continues in its own callbacks and threads after this activity finishes.
        new GoogleInAppBillingOnConsume(this).onConsume(billId);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The shared exit for every failure path: toast, RESULT_CANCELED, finish.
     */
    private void notPaid() {
        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.set_not_paid));
        setResult(RESULT_CANCELED);
        finish();
    }
}
