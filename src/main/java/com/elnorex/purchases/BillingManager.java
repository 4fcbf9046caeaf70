/*
 * Wraps a Play Billing client tied to one activity. The constructor builds the client with this
 * object as the purchase listener and pending purchases enabled, then opens the connection; the
 * setup result and any disconnect are only logged.
 */
package com.elnorex.purchases;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    private final BillingClient mBillingClient;
    private final Activity mActivity;

    public BillingManager(Activity activity) {

        mActivity = activity;

        // Registering this object as listener sends purchase results to the two-argument
        // onPurchasesUpdated; the billing library requires enablePendingPurchases before build.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();

        // The connection starts asynchronously, so the client is not ready when the constructor
        // returns; its readiness shows only in the log.
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "onBillingSetupFinished() response: " + billingResult.getResponseCode());
                } else {
                    Log.w(TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "onBillingServiceDisconnected()");
            }
        });

    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

    }

    /**
     * Overload taking a bare response code rather than a BillingResult, so it is not the listener
     * callback; it logs the code it receives.
     */
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

        Log.i(TAG, "onPurchasesUpdated() response: " + responseCode);

    }

    public void startPurchaseFlow(String skuId, String billingType) {

    }

}
