/*
 * Wraps the Play Billing client for the three VIP subscription products: it connects once at
 * construction, then loads product details and current subscription purchases. subscribe looks up
 * a product's details and launches the purchase flow. The outcome comes back through
 * onPurchasesUpdated, which acknowledges each new purchase and sends it to the backend through
 * verifySubs. A successful verification sets the profile's VIP status in memory and in the
 * "profile" preference group, and events are posted on the default EventBus. checkPurchaseStatus
 * reuses verifySubs to restore VIP status from a purchase found by queryPurchases.
 */
package com.galdenix.bbwoo.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.CallBack;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.event.PurchaseDoneEvent;
import com.galdenix.bbwoo.event.VipStatusChangeEvent;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.util.CommonLib;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Registered as the client's purchase listener, so every purchase flow outcome arrives in
 * onPurchasesUpdated.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    private static final String TAG = "BillingClient";

    public static final String SKU_ONE_MONTH = "bbwoo_vip_1";
    public static final String SKU_ONE_YEAR = "bbwoo_vip_12";
    public static final String SKU_SIX_MONTH = "bbwoo_vip_6";

    private Context mContext;
    private BillingClient billingClient;
    /**
     * Replaced as a whole by each successful product query, and empty until the first one
     * completes.
     */
    private List<SkuDetails> skuDetailList = new ArrayList<>();
    /**
     * Response code of the latest product query; it starts at 0, which equals
     * BillingResponseCode.OK, so subscribe treats the service as available before any query
     * returns.
     */
    private int curRespondCode;
    /**
     * The last PURCHASED subscription seen by queryPurchases, or null if none was found.
     */
    private Purchase activePurchase;

    /**
     * Activity of the last launched flow, passed with the backend request in verifySubs; it is
     * null when verification starts from checkPurchaseStatus before any subscribe call.
     */
    private Activity curPurchaseActivity;

    public BillingHelper(final Context context) {
        mContext = context;
        Log.i(TAG, "Starting billing client setup");

        /*
         * Set the listener
         * Allows for pending purchases allows user to pay later after purchase get done
         */
        billingClient = BillingClient.newBuilder(mContext).setListener(this)
                .enablePendingPurchases().build();

        // Setup is asynchronous, so the product list and activePurchase stay empty until this
        // callback reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "Billing client setup finished");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    //Billing client setup OK, query skus & Purchases for further usage
                    querySkuDetailsAsync(null);
                    queryPurchases();
                } else {
                    Log.e(TAG, "Failed setup billing client: " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; later calls see the lost connection through isReady or through the
                // product query's response code.
                Log.e(TAG, "Can not connect the Google billing service");
            }
        });
    }

    /**
     * Queries all three subscription ids in one request; the listener, if given, receives the list
     * only on an OK response.
     */
    public void querySkuDetailsAsync(OnSkuDetailListener skuDetailListener) {
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_ONE_MONTH);
        skuList.add(SKU_ONE_YEAR);
        skuList.add(SKU_SIX_MONTH);

        billingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build(),
                (billingResult, skuDetailsList) -> {
                    // Recorded for every response, OK or not, so subscribe can tell a service
                    // outage from a missing product.
                    curRespondCode = billingResult.getResponseCode();
                    if (curRespondCode == BillingClient.BillingResponseCode.OK) {
                        skuDetailList = skuDetailsList;

                        //interface just for callback provided from caller when it is necessary
                        if (skuDetailListener != null) {
                            skuDetailListener.onResponse(skuDetailsList);
                        }
                    }
                });
    }

    /**
     * A synchronous query of the client's cached subscription purchases; it needs a finished
     * setup, which the constructor ensures by calling it from the setup callback.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult result =
                billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }

        List<Purchase> list = result.getPurchasesList();
        if (!CommonLib.empty(list)) {
            // If several purchases are PURCHASED, the last one in the list is kept.
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.i(TAG, "Found canceled purchase: " + purchase);
                    activePurchase = purchase;
                }
            }
        }
    }

    /**
     * Linear scan by product id; returns null when the id is unknown or the product list has not
     * loaded yet.
     */
    public SkuDetails getSkuDetails(String skuId) {
        SkuDetails targetSkuDetail = null;
        for (SkuDetails skuDetails : skuDetailList) {
            if (CommonLib.isObjectEquals(skuDetails.getSku(), skuId)) {
                targetSkuDetail = skuDetails;
            }
        }

        return targetSkuDetail;
    }

    public void subscribe(Activity activity, String skuId) {
        // Any of these three service errors from the last product query triggers a fresh query and
        // an alert instead of a purchase flow.
        if (curRespondCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || curRespondCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || curRespondCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {

            querySkuDetailsAsync(null);
            DialogFactory.showAlertDialog(activity, activity.getString(R.string.billing_service_unavailable));
        } else {

            SkuDetails selectedSkuDetail = getSkuDetails(skuId);
            // A null lookup result ends the call here.
            if (selectedSkuDetail != null) {
                subscribe(activity, selectedSkuDetail);
            }
        }
    }

    public void subscribe(Activity activity, SkuDetails skuDetails) {
        // launchBillingFlow needs a connected client, so a client that is not ready gets an alert
        // instead.
        if (!billingClient.isReady()) {
            DialogFactory.showAlertDialog(activity, R.string.billing_not_setup);
            return;
        }
        // Saved before launching so verifySubs can attach its request to this activity when
        // onPurchasesUpdated arrives later.
        curPurchaseActivity = activity;
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        // Only these three codes are shown to the user here; an OK launch reports its outcome
        // later through onPurchasesUpdated.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                DialogFactory.showAlertDialog(activity, R.string.canceled);

                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                DialogFactory.showAlertDialog(activity, R.string.item_unavailable);

                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                DialogFactory.showAlertDialog(activity, R.string.owned_purchase);

                break;
        }
    }

    public List<SkuDetails> getSkuDetails() {
        return skuDetailList;
    }

    public Purchase getActivePurchase() {
        return activePurchase;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Cancelled or failed flows and empty lists are ignored; each returned purchase is handled
        // separately.
        if (responseCode == BillingClient.BillingResponseCode.OK && !CommonLib.empty(purchases)) {
            //ok response code, continue with backend check for each purchase
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Pending purchases are skipped until a later update reports them as PURCHASED.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledgement runs asynchronously and its result is only logged; backend
            // verification starts without waiting for it.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    Log.i(TAG, "Acknowledge subs result: " + billingResult.getResponseCode());
                });
            }
            // Both events are posted whether verification succeeds or fails, because
            // PurchaseDoneEvent carries the result and the message.
            verifySubs(purchase, (result, msg) -> {
                EventBus.getDefault().post(new VipStatusChangeEvent());
                EventBus.getDefault().post(new PurchaseDoneEvent(result, msg));
            });
        }
    }

    public void verifySubs(final Purchase purchase, final OnPurchaseListener listener) {

        // Sends the purchase JSON together with its signature so the backend can check the
        // purchase.
        RequestParams params = new RequestParams();
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());

        NetClient.getInstance().submitRequest(
                curPurchaseActivity,
                "base/android_purchase_verify",
                params,
                new NetClient.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject jObject) {
                        // Only a vip_status of 1 counts as success; a missing field reads as 0
                        // through optInt and falls through to onFail.
                        if (jObject.optInt("vip_status") == 1) {
                            UserInfoHolder.getInstance().getProfile().setVipStatus(1);
                            // Also written to the "profile" preference group that getProfile reads
                            // when it loads a fresh profile.
                            BBWooApp.getSharedPrefUtil().updatePreference("profile", "vip_status", 1);
                            if (listener != null) {
                                listener.onPurchaseDone(true, "");
                            }
                        } else {
                            onFail(jObject);
                        }
                    }

                    @Override
                    public void onFail(JSONObject jsonObject) {
                        if (listener != null) {
                            // Backend failures and non-VIP replies both surface the same localized
                            // verification-failure message.
                            listener.onPurchaseDone(false, mContext.getResources().getString(R.string.purchase_verify_fail));
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Verifies a found active purchase when the user is not yet marked as VIP
     */
    public void checkPurchaseStatus(final CallBack callback) {
        if (activePurchase != null && !UserInfoHolder.getInstance().getProfile().isVip()) {
            Log.i(TAG, "There is active purchase to verify");
            // The callback fires only on successful verification; a failure leaves it uncalled.
            verifySubs(activePurchase, (result, msg) -> {
                if (result) {
                    UserInfoHolder.getInstance().getProfile().setVipStatus(1);

                    if (callback != null) {
                        callback.process();
                    }
                }
            });
        }
    }
}
