/*
 * Replaces Google Play's billing for Robolectric runs. As a shadow of BillingClient.Builder, it
 * records the purchase listener the app registers and builds a Client in place of the real one.
 * The Client connects at once. It describes the first product id of any details query as a one-off
 * in-app product at a fixed price. On launchBillingFlow it calls the recorded listener with either
 * a user cancel or, when pays is set, one paid purchase of the last queried product. Static fields
 * carry state from the builder shadow to the client, so setListener and a details query must run
 * before the purchase flow.
 */
package it.melleren.loquis;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Tests only: Google Play's side of billing, which this machine lacks. As a shadow of the real
 * library's client builder it hands the app a client that sells every product asked for at one
 * price and, only where a test sets {@link #pays}, answers the purchase flow as paid; otherwise the
 * user cancels.
 */
@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class TestBilling {

    /** Set by a test to have the purchase flow answer paid. */
    static boolean pays;
    /**
     * The app's listener from setListener. launchBillingFlow reports its outcome here, not through
     * its return value.
     */
    static PurchasesUpdatedListener purchases;
    /**
     * Product id of the latest details query, reused as the product of the paid purchase and
     * inside its purchase token.
     */
    static String lastSku;

    /**
     * The builder being shadowed, handed back from setListener so the app's chained builder calls
     * keep working.
     */
    @RealObject
    BillingClient.Builder builder;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        purchases = listener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        return new Client();
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static class Client extends BillingClient {

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Reports setup as finished synchronously, inside startConnection, so the app's setup
            // callback runs before this call returns.
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            try {
                // Only the first requested id is described; any further ids in the same query get
                // no details.
                lastSku = params.getSkusList().get(0);
                SkuDetails sku = new SkuDetails(new JSONObject().put("productId", lastSku).put("type", "inapp")
                    .put("price", "€2.99").toString());
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), List.of(sku));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            try {
                if (!pays) {
                    // The cancel carries a null purchase list.
                    purchases.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                } else {
                    Purchase paid = new Purchase(new JSONObject().put("productId", lastSku).put("purchaseState", 1)
                        .put("purchaseToken", "test-token-" + lastSku).toString(), "test-signature");
                    purchases.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(paid));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // The launch itself always reports OK; the paid or cancelled outcome has already
            // reached the listener before this returns.
            return result(BillingResponseCode.OK);
        }

        @Override
        public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void endConnection() {
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            return result(BillingResponseCode.OK);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String type) {
            // Returns null rather than a result object, so a caller of this synchronous query gets
            // nothing to read.
            return null;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                PriceChangeConfirmationListener listener) {
        }

        @Override
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        }

        @Override
        public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        }
    }
}
