/*
 * Wraps a Google Play BillingClient for one-time in-app products. start connects and asks for the
 * details of one product code; prepare launches the purchase screen for a code found in
 * skuDetailsList; onPurchasesUpdated turns the outcome into IapListener callbacks and observer
 * commands. skuDetailsList is public and is only cleared here, never filled, so prepare and
 * getSkuDetails find only what callers store there, for example the details passed to start's
 * listener. queryPurchases caches the purchase history that isProductPurchased and getPurchase
 * search, and initialize must run before getInstance returns anything.
 */
package it.melleren.loquis.model;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.melleren.loquis.adapter.IapListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.annotation.Nullable;

public class IapManager extends Observable implements PurchasesUpdatedListener {
    public IapListener listener = null;
    private BillingClient mBillingClient;
    public Context context;
    /**
     * Null until a successful queryPurchases response arrives; until then the lookups swallow the
     * NullPointerException and report nothing found.
     */
    List<PurchaseHistoryRecord> purchasesList;
    public List<SkuDetails> skuDetailsList;
    /**
     * The first purchase of the latest OK update, kept for callers to read.
     */
    public Purchase order;

    private static IapManager instance;
    private IapManager(Context context) {
        this.context = context;
        // This object is its own PurchasesUpdatedListener, so every purchase result reaches
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }
    public static IapManager getInstance() {
        return instance;
    }

    /**
     * Always replaces the instance and builds a new BillingClient; the previous instance's
     * connection is not ended here.
     */
    public static void initialize(Context context) {
        instance = new IapManager(context);
        instance.context = context;
    }

    /**
     * The details query runs only after setup reports OK, and the listener then receives the
     * details asynchronously; a failed setup or a disconnect is only logged, and the listener is
     * never called.
     */
    public void start(String code, SkuDetailsResponseListener listener) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<> ();
                    skuList.add(code);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(), listener);
                } else {
                    // Handle error
                    LLog.log("billing result.getResponseCode()  "+billingResult.getResponseCode());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                LLog.log("billing serviceDisconnected");

            }
        });
    }

    public void stop() {
        LLog.log("billing stop");

        // The connection is ended only when it is ready; the clear below swallows the
        // NullPointerException when no details list was ever set.
        if (mBillingClient.isReady()) {
            mBillingClient.endConnection();
            LLog.log ("billing endConnection");
        }
        //give back resources
        try {skuDetailsList.clear();} catch (Exception e) {;}

    }

    /**
     * Returns true only when the code is in skuDetailsList and Play accepts the launch; the
     * purchase outcome arrives later in onPurchasesUpdated. A null list throws and gives false.
     */
    public boolean prepare(Activity activity, String code) {
        try {
            SkuDetails selectedSku = null;
            for (SkuDetails sku : skuDetailsList) {
                if (sku.getSku().equals(code)) {
                    selectedSku = sku;
                    break;
                }
            }
            if (selectedSku != null) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(selectedSku)
                        .build();
                BillingResult responseCode = mBillingClient.launchBillingFlow(activity, flowParams);
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Dispatches on the response code; the OK branch reports through the listener only, while
     * every other branch also posts a command string to observers.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            try {
                // Only the first purchase is used; an empty list, or a null listener on the next
                // call, throws into the catch, which reports onPurchaseError when a listener is
                // set.
                order = purchases.get(0);
                switch (order.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        LLog.log("PURCHASED");
                        break;
                    case Purchase.PurchaseState.PENDING:
                        LLog.log("PENDING");
                        break;
                }
                // Called for both the PURCHASED and PENDING states.
                listener.onPurchaseOk();
            } catch (Exception e) {
                if (listener != null)
                    listener.onPurchaseError();
            }
        }                else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
               // ITEM_ALREADY_OWNED, USER_CANCELED and any other code each call the matching
               // listener method when a listener is set, then notify observers with the same name.
               if (listener != null)
                   listener.onItemAlreadyOwned();
            setChanged(); notifyObservers("onItemAlreadyOwned");
        }
        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (listener != null)
                listener.onPurchaseCanceled();
            setChanged(); notifyObservers("onPurchaseCanceled");
        }
        else {
            if (listener != null)
                listener.onPurchaseError();
            setChanged(); notifyObservers("onPurchaseError");
        }

    }


    /**
     * purchasesList is replaced only on an OK result with a non-null list; otherwise the earlier
     * cache, possibly null, stays.
     */
    public void queryPurchases() {
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchases) {
                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchases != null) {
                        purchasesList = purchases;
                        for (PurchaseHistoryRecord purchase : purchases) {
                        }

                    }
                }
            }
        });
    }

    /**
     * Compares only the first SKU of each history record; returns false when the history has not
     * been loaded.
     */
    public boolean isProductPurchased(String product) {
        try {
            for (PurchaseHistoryRecord purchase : purchasesList) {
                String sku = purchase.getSkus().get(0);
                if (sku.equals(product)) {
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Uses the same match as isProductPurchased but returns the record, or null.
     */
    public PurchaseHistoryRecord getPurchase(String product) {
        try {
            for (PurchaseHistoryRecord purchase : purchasesList) {
                String sku = purchase.getSkus().get(0);
                if (sku.equals(product)) {
                    return purchase;
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Returns null when the code is absent or skuDetailsList is null.
     */
    public SkuDetails getSkuDetails(String code) {
        try {
            for (SkuDetails sku : skuDetailsList) {
                if (sku.getSku().equals(code)) {
                    return sku;
                }
            }
        } catch (Exception e) {}
        return null;
    }
}
