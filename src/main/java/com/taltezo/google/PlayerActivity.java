/*
 * Unity activity that runs Google Play in-app billing through IabHelper and reports each outcome
 * to a named Unity game object with UnitySendMessage. initBilling stores that object name and the
 * key, then starts helper setup; once setup succeeds, a receiver for purchase-update broadcasts
 * triggers a fresh inventory query. A purchase request first queries inventory: owned purchases
 * are reported as successes and recorded by order id, and only when none are owned is the purchase
 * flow launched for the pending product and payload. consume looks up a recorded purchase by order
 * id and removes it once consumption succeeds. onDestroy unregisters the receiver and disposes the
 * helper.
 */
package com.taltezo.google;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.taltezo.util.IabBroadcastReceiver;
import com.taltezo.util.IabHelper;
import com.taltezo.util.IabResult;
import com.taltezo.util.Inventory;
import com.taltezo.util.PermissionsUtils;
import com.taltezo.util.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerActivity extends MessagingUnityPlayerActivity implements IabBroadcastReceiver.IabBroadcastListener {

    //region Signin
    /**
     * 是否调试
     */
    boolean isDebug = true;
    /**
     * google login need id
     */
    String webClientId;
    private static final int RC_SIGN_IN = 10004;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Assigned in onCreate, so getInstance returns null until this activity has been created.
     */
    private static PlayerActivity instance;
    public static PlayerActivity getInstance() {
        return instance;
    }

    //endregion

    //region Billing
    private static String _billingGameObjectName;
    private static final String TAG = "PlayerActivityTag";
    // The helper object
    private IabHelper mHelper;
    //购买项id
    String purchaseId;
    /**
     * Together with purchaseId, this holds the pending purchase request; it is set by
     * purchaseInApp, passed as the last argument of launchPurchaseFlow, and cleared only after a
     * successful purchase.
     */
    String payload;
    /**
     * google pay need key
     */
    String base64EncodedPublicKey;

    /**
     * [Listener] When a new purchase is on-charged, show in screen and jump map!
     */
    IabBroadcastReceiver mBroadcastReceiver;

    //[All Product]
    final Map<String, Purchase> allPurchase = new HashMap<>();

    /**
     * Request code given to launchPurchaseFlow; the result of that flow comes back through
     * onActivityResult, which passes it to the helper.
     */
    private static final int RC_BILLING = 10003;

    /**
     * Callback passed to requestPermissions: granting does nothing, and refusing ends the process
     * with System.exit(0).
     */
    PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void passPermissons() {

        }

        @Override
        public void forbitPermissons() {
            System.exit(0);
        }
    };

    public void initBilling(String billingGameObject, String base64EncodedPublicKey, boolean isDebug) {
        if (isDebug)
            Log.i(TAG, "PlayerActivity initBilling 0");
        // Static, so the target object name persists across activity instances and is read by
        // every listener callback below.
        _billingGameObjectName = billingGameObject;
        this.isDebug = isDebug;//是否调试

        this.base64EncodedPublicKey = base64EncodedPublicKey;
        // A failure while creating or starting the helper is only logged, so Unity receives no
        // message about it.
        try {
            initHelper();
        } catch (Exception e) {
            if (isDebug)
                Log.i(TAG, "PlayerActivity initBilling 3" + e.toString());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes every permission result to the same PermissionsUtils instance that
        // requestPermissions uses.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    public void purchaseInApp(String product, String internal) {
        purchaseId = product;
        payload = internal;

        // The purchase is not launched directly: the inventory listener launches it only when
        // nothing is owned, so an earlier unconsumed purchase is reported first instead.
        queryPurchase();
    }


    public boolean chekPermissions(String permission) {
        // Expects a comma-separated list, for example
        // "android.permission.CAMERA,android.permission.RECORD_AUDIO" gives two names; split does
        // not trim spaces.
        String[] permissions = permission.split(",");
        return PermissionsUtils.getInstance().chekPermissions(this, permissions);
    }

    public void requestPermissions(String permission) {
        String[] permissions = permission.split(",");
        PermissionsUtils.getInstance().requestPermissions(this, permissions, permissionsResult);

    }

    public void initHelper() {
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                               @Override
                               public void onIabSetupFinished(IabResult result) {
                                   if (isDebug)
                                       Log.i(TAG, "初始化完成.");
                                   // On a setup failure this returns before registering the
                                   // receiver, so purchase-update broadcasts will never trigger
                                   // queries, and Unity is not told.
                                   if (!result.isSuccess()) {
                                       if (isDebug)
                                           Log.e(TAG, "Problem setting up in-app billing:初始化失败 " + result);
                                       return;
                                   }

                                   // Have we been disposed of in the meantime? If so, quit.
                                   if (mHelper == null) return;

                                   // Dynamically register for broadcast messages about updated purchases.
                                   mBroadcastReceiver = new IabBroadcastReceiver(PlayerActivity.this);
                                   // Play Store broadcast for purchase updates; receivedBroadcast
                                   // reacts to it by querying inventory again.
                                   IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                                   // Registered only after a successful setup; onDestroy
                                   // unregisters it.
                                   registerReceiver(mBroadcastReceiver, broadcastFilter);

                                   if (isDebug)
                                       Log.i(TAG, "Google初始化成功.");

                               }
                           }
        );
    }


    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (isDebug)
                Log.i(TAG, "查询库存完成.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                return;
            }


            // Is it a failure?
            if (result.isFailure()) {

                if (isDebug)
                    Log.e(TAG, "查询库存失败: " + result);
            } else {

                List<Purchase> list = inventory.getAllPurchases();

                if (isDebug)
                    Log.i(TAG, "查询库存成功." + list.size());

                try {
                    // When at least one purchase is owned, each one is reported and recorded and
                    // the pending purchase is not launched; for example, one unconsumed order
                    // yields one OnPurchaseSuccess, while purchaseId and payload stay set.
                    if (list.size() > 0) {
                        for (Purchase p : list) {
                            onPurchae(p);
                        }
                        return;
                    }


                } catch (Exception e) {
                    // An exception while reporting falls through to launching the pending purchase
                    // below.
                    if (isDebug)
                        Log.i(TAG, "Error QueryInventoryFinishedListener." + e);
                }

                // nothing owned yet, so start the pending purchase
                purchase(purchaseId, payload);
            }


        }
    };

    private void purchase(String product, String internal) {
        // Does nothing when no request is pending, for example when a broadcast-driven query runs
        // after a successful purchase has cleared both fields.
        if (product != null && internal != null) {
            if (isDebug)
                Log.i(TAG, "开始购买");


            try {

                mHelper.launchPurchaseFlow(this, product, RC_BILLING, mPurchaseFinishedListener, internal);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Another helper operation is still running; Unity gets OnPurchaseing with the
                // exception text, and the launch is not retried.
                UnityPlayer.UnitySendMessage(_billingGameObjectName, "OnPurchaseing", e.toString());
            } catch (IllegalStateException e) {
                if (isDebug)
                    Log.i(TAG, "无法完成谷歌支付:" + e);
                // Unity receives the exception text as the failure reason.
                UnityPlayer.UnitySendMessage(_billingGameObjectName, "OnPurchaseFail", e.toString());
            }
        }
    }


    public void queryPurchase() {
        try {
            // Results arrive in mGotInventoryListener, which decides between reporting owned
            // purchases and launching the pending one.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            if (isDebug)
                Log.i(TAG, "无法完成谷歌查询 " + e);
            // If the query cannot start because the helper is busy, the inventory check is skipped
            // and purchase is tried directly; it reports OnPurchaseing if the helper is still
            // busy.
            purchase(purchaseId, payload);
        }
    }

    //endregion

    //region Pay Callback

    /**
     * Callback for when a purchase is finished
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (isDebug)
                Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                // The helper was disposed in onDestroy, so a fixed reason string is sent instead
                // of a response code.
                UnityPlayer.UnitySendMessage(_billingGameObjectName, "OnPurchaseFail", "mHelper == null");
                return;
            }

            if (result.isFailure()) {
                if (isDebug)
                    Log.i(TAG, "Error purchasing: " + result);

                // Sends the numeric billing response code as a string.
                UnityPlayer.UnitySendMessage(_billingGameObjectName, "OnPurchaseFail", String.valueOf(result.getResponse()));
                return;
            }

            //Keep purchase result
            onPurchae(purchase);
            // Cleared only on success, so after a failed or cancelled purchase the request stays
            // pending, and a later query that finds nothing owned launches it again.
            purchaseId = null;
            payload = null;
        }
    };

    /**
     * 购买成功
     *
     * @param purchase
     */
    private void onPurchae(Purchase purchase) {
        // Unity receives Purchase.toString(); the same order can be reported more than once if
        // queries repeat before it is consumed.
        UnityPlayer.UnitySendMessage(_billingGameObjectName, "OnPurchaseSuccess", purchase.toString());

        // Keyed by order id, so a repeated report of the same order replaces its entry rather than
        // adding a second one; consume looks purchases up by this key.
        allPurchase.put(purchase.getOrderId(), purchase);
    }
//endregion


    //region Consume
    //消费掉
    public void consume(String orderID) {
        // An empty map or an unknown order id leads to no helper call and no message to Unity; the
        // argument must be the order id, not a product id.
        if (allPurchase.size() > 0)
            try {
                Purchase purchase = allPurchase.get(orderID);
                if (purchase != null)
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (Exception e) {

                if (isDebug)
                    Log.e(TAG, "消费失败 " + e.toString());
            }
    }

    /**
     * 当购买项被消费掉后，调用此函数
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (isDebug)
                Log.i(TAG, "消耗： " + purchase + ", result: " + result);

            // When the helper has been disposed, neither ConsumeSuccess nor ConsumeFail is sent.
            if (mHelper != null) {
                if (result.isSuccess()) {
                    if (isDebug)
                        Log.i(TAG, "消费成功。Provisioning.");

                    // Removed only on success, so after a failed consumption the purchase stays in
                    // the map and consume can be called again for it.
                    allPurchase.remove(purchase.getOrderId());

                    UnityPlayer.UnitySendMessage(_billingGameObjectName, "ConsumeSuccess", purchase.toString());

                } else {
                    if (isDebug)
                        Log.i(TAG, "Error while consuming: " + result);
                    // Sends the numeric billing response code as a string.
                    UnityPlayer.UnitySendMessage(_billingGameObjectName, "ConsumeFail", String.valueOf(result.getResponse()));
                }

            }
        }
    };
//endregion


    //region Activity

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isDebug still has its default value of true here, because initBilling runs later.
        if (isDebug)
            Log.i(TAG, "onCreate");

        instance = this;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isDebug)
            Log.i(TAG, "onActivityResult 0");

        // The helper gets the first look at each result; when it handles the result, the base
        // activity never sees it.
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            if (isDebug)
                Log.i(TAG, "onActivityResult handleActivityResult true");
            return;
        } else {

            if (isDebug)
                Log.i(TAG, "onActivityResult handleActivityResult false");

        }

        // Results the helper did not handle, or all results before the helper exists, go to the
        // base Unity activity.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void receivedBroadcast() {
        // Each purchase-update broadcast reports owned purchases again, and it launches the
        // pending purchase if nothing is owned and a request is still set.
        queryPurchase();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only if helper setup succeeded.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            // Nulling the field makes the listeners' mHelper checks stop any callback that arrives
            // after disposal.
            mHelper = null;
        }
    }



    //endregion





}
