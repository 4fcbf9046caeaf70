/*
 * Keeps the app's subscription tier in step across Google Play Billing, a Parse "Subscription"
 * table and SharedPreferences, all through static state. setup must run first: it stores the
 * activity used for preferences, builds the shared billing client and connects, reconnecting on
 * each disconnect. resumeBilling reads owned subscriptions and maps each SKU to
 * MainActivity.subscription (-1 none, 0 unlimited, 1 monthly, 2 yearly) plus the buy_type label,
 * acknowledging new ones through verifyPurchase. checkParseSubs reconciles that state with the
 * user's Parse record. Each tier change is saved by setupSubscriptionPrefs and read back by
 * getSubscriptionPrefs, and the buy methods start a purchase flow for one SKU.
 */
package com.elnorex.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.elnorex.MainActivity;
import com.elnorex.data.ParseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyPurchases {


    /**
     * Shared by every static method and null until setup runs, so buyWithBilling, resumeBilling
     * and verifyPurchase need setup to have been called first.
     */
    static public BillingClient billingClient;

    /**
     * Play product IDs: setPurchases maps the monthly, yearly and unlimited IDs to tiers 1, 2 and
     * 0, and getProductDetails queries exactly those three as subscriptions.
     */
    static String MONTHLY_SUBSCRIPTION = "monthly_subscription";
    static String YEARLY_SUBSCRIPTION = "yearly_subscription14_99";
    static String SINGLE_ROUTE = "route";
    static String UNLIMITED_ACCESS = "unlimited_access";

    static final String TAG = "ElnoRex In-App Purchases";


    // BILLING
    static final int RC_REQUEST = 10001;
    /**
     * Label of the tier last learned from billing or Parse ("Monthly", "Yearly", "Unlimited"), or
     * null when none is known; checkParseSubs uses null to decide whether to clear the tier or
     * write it to Parse.
     */
    static String buy_type;

    /**
     * Context for SharedPreferences access; set by setup, which must run before
     * setupSubscriptionPrefs or getSubscriptionPrefs.
     */
    static Activity _activity;

    private MyPurchases(){

    }

    static public void setup(Activity activity){

        _activity = activity;

        Log.d(TAG, "Starting setup.");

        // New purchase results arrive here; the loop narrows them to completed purchases not yet
        // acknowledged, while the tier and acknowledgement are handled through resumeBilling.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            if (!purchase.isAcknowledged()) {

                            }
                        }
                    }
                }
            }
        }).build();

        connectToGooglePlayBilling();
    }

    /**
     * Runs only for a signed-in Parse user and returns at once; the result is applied later in the
     * query callback, so MainActivity.subscription has not changed yet when this method returns.
     */
    public static void checkParseSubs() {
        System.out.println("checking parse subs" + MainActivity.subscription);
        if(ParseUser.getCurrentUser() != null){
            Calendar cal = Calendar.getInstance();
            cal.getTime();

            ParseQuery<ParseObject> caseOne = ParseQuery.getQuery("Subscription");

            ParseQuery<ParseObject> caseTwo = ParseQuery.getQuery("Subscription");
            // Together with caseThree this forms an OR: a row matches if it is not canceled or its
            // endDate is now or later. For example, a canceled yearly plan that ends next month
            // still counts.
            caseTwo.whereNotEqualTo("status", "canceled");

            ParseQuery<ParseObject> caseThree = ParseQuery.getQuery("Subscription");
            caseThree.whereGreaterThanOrEqualTo("endDate", cal.getTime());

            List<ParseQuery<ParseObject>> queries = new ArrayList<>();
            queries.add(caseTwo);
            queries.add(caseThree);

            ParseQuery<ParseObject> superQuery = ParseQuery.or(queries);
            // Applied to the combined query, so only the current user's rows are considered.
            superQuery.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
            superQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {


                    if(e == null){
                        if(!objects.isEmpty()){
                            System.out.println("checking parse subs" + objects);

                            // Only the first match is used; the query sets no sort order, so when
                            // there are several rows, which one comes first is not fixed here.
                            ParseObject object = objects.get(0);


                            String renewInterval = object.getString("renewInterval");
                            // True only when sourcePlatform is exactly "googleplay"; a missing
                            // field leaves it false.
                            Boolean sourcePlatform = false;
                            if(object.getString("sourcePlatform") != null){
                                sourcePlatform =  object.getString("sourcePlatform").equals("googleplay");
                            }



                            // Non-Play rows map by renewInterval: null or "Unlimited" gives tier
                            // 0, "Yearly" gives 2, and any other value gives 1. Example:
                            // renewInterval "Monthly" with no sourcePlatform falls to the fourth
                            // branch and sets tier 1 and buy_type "Monthly".
                            if(renewInterval == null && !sourcePlatform){
                                MainActivity.subscription = 0;
                                buy_type = "Unlimited";
                                MyPurchases.setupSubscriptionPrefs();

                            } else if(object.getString("renewInterval").equals("Unlimited") && !sourcePlatform){

                                MainActivity.subscription = 0;
                                buy_type = "Unlimited";
                                MyPurchases.setupSubscriptionPrefs();
                                // valid unlimited
                                Log.d("subs", "valid unlimited sub found "+object.getString("renewInterval") );
                            } else if(object.getString("renewInterval").equals("Yearly") && !sourcePlatform){
                                MainActivity.subscription = 2;
                                buy_type = "Yearly";
                                MyPurchases.setupSubscriptionPrefs();
                                Log.d("subs", "valid year sub found "+object.getString("renewInterval") );
                            } else if(!sourcePlatform){
                                Log.d("subs", "valid month sub found "+object.getString("renewInterval") );
                                buy_type = "Monthly";
                                MyPurchases.setupSubscriptionPrefs();
                                MainActivity.subscription = 1;
                            } else if(sourcePlatform){
                                // Google Play subscription: sync it back to Parse
                                System.out.println("update parse google subs");
                                // For a Play-sourced row the tier is not taken from Parse; the
                                // current local tier is saved, and the row is updated with the
                                // buy_type that came from billing.
                                MyPurchases.setupSubscriptionPrefs();
                                ParseManager.updateParseSubscription(object.getObjectId(), buy_type);

                            }
                        } else {

                            // no subscription stored in Parse, but one is known locally
                            if(MainActivity.subscription != -1){
                                // Reached when Parse has no matching row but a tier is held
                                // locally. Without a billing label the tier is cleared; with one,
                                // a new Parse row is created from buy_type.
                                System.out.println("adding parse subs" + objects.size());
                                if(buy_type == null){
                                    MainActivity.subscription = -1;
                                } else {
                                    ParseManager.addSubscriptionToParse(buy_type);
                                }

                                // Saved in both cases so the preferences match the outcome.
                                MyPurchases.setupSubscriptionPrefs();

                            }

                        }

                    } else {
                        // A failed query keeps the tier when billing reported one (buy_type set);
                        // otherwise the tier is reset to -1 and saved.
                        Log.d("no subs", "show us the money");
                        // cancel subscription if no billing purchase is known
                        if(buy_type == null){
                            MainActivity.subscription = -1;
                            System.out.println("cancel parse subs");
                            MyPurchases.setupSubscriptionPrefs();
                        }
                    }
                }
            });
        }
    }
    /**
     * Writes MainActivity.subscription to preferences; commit writes synchronously, so a following
     * getSubscriptionPrefs reads the new value.
     */
    private static void setupSubscriptionPrefs() {


        SharedPreferences sharedPref = _activity.getSharedPreferences("subscription_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("SubscriptionType", MainActivity.subscription);

        System.out.println("Preference setting to:" + MainActivity.subscription);
        editor.commit();

    }

    public static void getSubscriptionPrefs(){
        SharedPreferences sharedPref = _activity.getSharedPreferences("subscription_Prefs", Context.MODE_PRIVATE);
        // Defaults to -1, meaning no subscription, when nothing has been saved yet.
        MainActivity.subscription  = sharedPref.getInt("SubscriptionType", -1);
        System.out.println("Preference set to:"+sharedPref.getInt("SubscriptionType", -1));

    }

    public static void buyMonthlyNew(Activity activity){
        MyPurchases.buyWithBilling(MONTHLY_SUBSCRIPTION, activity);
    }
    public static void buyYearlNew(Activity activity){
        MyPurchases.buyWithBilling(YEARLY_SUBSCRIPTION, activity);
    }

    /**
     * Looks up the SKU as a subscription and launches the Play purchase dialog on the given
     * activity with the first result. A non-OK response or an empty list starts nothing, and the
     * purchase outcome goes to the listener built in setup.
     */
    public static void buyWithBilling(String billingKey, Activity activity) {


        List<String> skuList = new ArrayList<>();
        skuList.add(billingKey);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList !=null && !skuDetailsList.isEmpty()) {
                    SkuDetails skuDetails = skuDetailsList.get(0);
                    // charge a user
                    System.out.println("billing info:" + skuDetails.getTitle() + " " + skuDetails.getPrice());

                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                    billingClient.launchBillingFlow(activity, flowParams);

                }

            }
        });

    }


    public static void resumeBilling() {

        // Queries the subscriptions the Play account currently owns; each one is applied through
        // setPurchases.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : list) {
                        System.out.println("skus are:"+purchase.getSkus());

                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                            // The tier is applied before acknowledgement, so a purchased but
                            // unacknowledged subscription already counts locally.
                            setPurchases(purchase);

                            if (!purchase.isAcknowledged()) {

                                verifyPurchase(purchase);

                            }

                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                    // entitled to these subs because of this
                    for(Purchase purchase: list){
                        // In this branch every returned purchase is applied, whatever its purchase
                        // state.
                        setPurchases(purchase);
                    }
                }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                    // A user-canceled response clears the tier and the label; prefs are saved
                    // before buy_type is nulled, and buy_type matters only to later Parse checks.
                    MainActivity.subscription = -1;
                    MyPurchases.setupSubscriptionPrefs();
                    buy_type = null;
                    System.out.println("billing cancelled:");
                }
            }
        });



    }

    /**
     * Maps each SKU on the purchase to a tier; if several match, the last one wins, and SKUs such
     * as SINGLE_ROUTE leave the state as it was. Example: "yearly_subscription14_99" sets tier 2
     * and buy_type "Yearly".
     */
    private static void setPurchases(Purchase purchase){
        for(String purchaseID : purchase.getSkus()){

            if(purchaseID.equals(YEARLY_SUBSCRIPTION)){
                MainActivity.subscription = 2;
                MyPurchases.setupSubscriptionPrefs();
                buy_type = "Yearly";
            } else if(purchaseID.equals(MONTHLY_SUBSCRIPTION)){
                MainActivity.subscription = 1;
                MyPurchases.setupSubscriptionPrefs();
                buy_type = "Monthly";
            } else if(purchaseID.equals(UNLIMITED_ACCESS)){
                MainActivity.subscription = 0;
                MyPurchases.setupSubscriptionPrefs();
                buy_type = "Unlimited";
            }

        }
    }


    private static void connectToGooglePlayBilling() {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects immediately on every disconnect, with no delay and no limit on
                // attempts.
                connectToGooglePlayBilling();
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Product details are fetched only after a successful setup.
                    getProductDetails();

                }
            }
        });

    }

    private static void verifyPurchase(final Purchase purchase) {


        // checkParseSubs only starts a background query, so the test below reads
        // MainActivity.subscription as it stood before that query completes.
        checkParseSubs();
        System.out.println("purchase sub" + MainActivity.subscription);
        if(MainActivity.subscription != -1){
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {


                        System.out.println("purchase acknowledged:"+purchase.getPackageName());
                    }
                }
            });
        }


        // Independently of the branch above, the same token is acknowledged for every purchase
        // passed in.
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    System.out.println("purchase acknowledged");
                }
            }
        });

    }

    /**
     * Fetches the title and price of the three subscription SKUs and only logs them; the results
     * are not stored.
     */
    private static void getProductDetails() {

        List<String> skuList = new ArrayList<>();
        skuList.add(YEARLY_SUBSCRIPTION);
        skuList.add(MONTHLY_SUBSCRIPTION);
        skuList.add(UNLIMITED_ACCESS);

        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {

                    for (SkuDetails skuDetails : list) {

                        if (YEARLY_SUBSCRIPTION.equals(skuDetails.getSku())) {

                            System.out.println("billing year info:" + skuDetails.getTitle() + " " + skuDetails.getPrice());


                        } else if (MONTHLY_SUBSCRIPTION.equals(skuDetails.getSku())) {

                            System.out.println("billing month info:" + skuDetails.getTitle() + " " + skuDetails.getPrice());

                        } else if (UNLIMITED_ACCESS.equals(skuDetails.getSku())) {
                            System.out.println("billing unlimited info:" + skuDetails.getTitle() + " " + skuDetails.getPrice());
                        }
                    }


                }
            }
        });


    }

    public static void setGUIManager(){

    }
}
