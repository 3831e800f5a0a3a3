/*
 * Drives Play's billing service through a bound IInAppBillingService: startSetup binds and asks
 * whether billing is supported, and the query, purchase and consume calls are refused until that
 * answer is OK. flagStartAsync admits one operation at a time by recording its name in
 * mAsyncOperation. The operation clears that name just before calling its listener, so a call in
 * between throws IabAsyncInProgressException. Queries and consumes are posted to mHandler and run
 * later, while a purchase opens Play's screen and completes only when the host passes the activity
 * result to handleActivityResult. Purchase data from a query or the purchase screen is accepted
 * only after verifyPurchase checks it against the key given to the constructor.
 */
package com.taltezo.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play's in-app billing (version 3) for in-app items: one operation at a time, results on the main thread,
 * and only purchases whose signature verifies with the public key.
 */
public class IabHelper {

    // Google Play's response codes, and the helper's own failures
    static final int OK = 0, BILLING_UNAVAILABLE = 3;
    static final int REMOTE_EXCEPTION = -1001, BAD_RESPONSE = -1002, VERIFICATION_FAILED = -1003,
            SEND_INTENT_FAILED = -1004, USER_CANCELLED = -1005;
    /**
     * The item type sent with every service call here, so only one-time in-app items are handled,
     * never subscriptions.
     */
    private static final String INAPP = "inapp";

    boolean mDebugLog;
    /**
     * True only after isBillingSupported answered OK; flagStartAsync refuses every operation until
     * then, and disposeWhenFinished clears it.
     */
    boolean mSetupDone;
    /**
     * Set by disposeWhenFinished and cleared nowhere here, so a disposed helper ignores a
     * connection that arrives late and drops work already posted.
     */
    boolean mDisposed;
    String mAsyncOperation;
    /**
     * The application context rather than the caller's, so the binding and the helper keep no
     * activity alive.
     */
    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so posted queries and consumes, and their listeners, run on the
     * main thread whichever thread started them.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Together with mPurchaseListener, marks the one purchase awaiting a result; both are set only
     * after Play returns an OK buy intent.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binding is asynchronous: the listener is called from onServiceConnected once Play connects,
     * or at once with BILLING_UNAVAILABLE when bindService returns false.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks about API version 3 with in-app items; any answer but OK, or a
                    // RemoteException reported as -1001, leaves mSetupDone false while the
                    // listener still receives the code.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), INAPP);
                } catch (RemoteException e) {
                    response = REMOTE_EXCEPTION;
                }
                mSetupDone = response == OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing unsupported."));
            }
        };
        // Names the service by action and limits the intent to Play's package, so only Play can
        // answer the bind.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds at once; an operation still pending then never calls its listener. */
    public void disposeWhenFinished() {
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // Dropping the listener makes handleActivityResult refuse a purchase result that arrives
        // after dispose.
        mPurchaseListener = null;
    }

    /**
     * Claims the operation slot at once but queries only when the main looper runs the posted
     * task, so this returns before any service call.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) return;
                Inventory inv = new Inventory();
                IabResult result = new IabResult(OK, "Inventory refresh successful.");
                try {
                    String continueToken = null;
                    do {
                        // Each call returns one page of owned items; the loop asks again with that
                        // page's continuation token until the token is null or empty.
                        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, continueToken);
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        int response = getResponseCode(owned);
                        // An OK reply missing either list is treated as BAD_RESPONSE, so the loop
                        // below never reads a null list.
                        if (response == OK && (data == null || signatures == null)) response = BAD_RESPONSE;
                        if (response != OK) {
                            result = new IabResult(response, "Error refreshing inventory.");
                            break;
                        }
                        // Pairs each purchase with the signature at the same index; one that fails
                        // verification is left out and the query still succeeds.
                        for (int i = 0; i < data.size(); i++) {
                            if (verifyPurchase(data.get(i), signatures.get(i))) inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                        }
                        continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (!TextUtils.isEmpty(continueToken));
                } catch (RemoteException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "Remote exception.");
                } catch (JSONException e) {
                    result = new IabResult(BAD_RESPONSE, "Bad purchase data.");
                }
                // Cleared before the listener so it may start the next operation; after an error,
                // inv still holds whatever earlier pages gathered.
                mAsyncOperation = null;
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /**
     * Runs on the caller's thread: it gets a buy intent and starts Play's screen for a result,
     * ending later in handleActivityResult, while any failure here calls the listener at once with
     * a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // On this path mAsyncOperation stays set until handleActivityResult takes the
                // result, so other operations are refused meanwhile.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(REMOTE_EXCEPTION, "Remote exception.");
        }
        mAsyncOperation = null;
        listener.onIabPurchaseFinished(result, null);
    }

    /** Takes the purchase screen's result; false when it is not for the purchase in progress. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one with no purchase pending, changes nothing and
        // is left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so the listener may start another operation and a
        // repeat of the same result is refused.
        mPurchaseListener = null;
        mAsyncOperation = null;

        // A missing result intent becomes an empty one, whose absent RESPONSE_CODE reads as OK and
        // whose purchase data and signature read as null.
        if (data == null) data = new Intent();
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase = null;
        IabResult result = new IabResult(OK, "Success.");
        // Checked in this order: cancel, then Play's code, then the signature, then the JSON. For
        // example, RESULT_OK with code 0 and a signature that does not verify gives
        // VERIFICATION_FAILED (-1003) and a null purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(USER_CANCELLED, "User canceled.");
        } else if (response != OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (!verifyPurchase(purchaseData, signature)) {
            result = new IabResult(VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                purchase = new Purchase(purchaseData, signature);
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Bad purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Posted like the query; the service's reply code becomes the result as it is, so a non-zero
     * reply reaches the listener as a failure, not an exception.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) return;
                IabResult result;
                try {
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consuming order " + purchase.getOrderId());
                } catch (RemoteException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "Remote exception.");
                }
                mAsyncOperation = null;
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** SHA1withRSA over the purchase data, with the base64 X.509 public key; anything bad or missing fails. */
    boolean verifyPurchase(String purchaseData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the JSON string exactly as Play sent it, read here in the
            // platform's default charset, so any change to the string fails the check.
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            if (mDebugLog) Log.d("IabHelper", "Purchase signature verification failed: " + e);
            return false;
        }
    }

    // left out when OK; an Integer or a Long
    int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // No bundle or no key gives OK, any Number is narrowed to int, and anything else gives
        // BAD_RESPONSE; for example, a Long 7 gives 7 and a String "7" gives -1002.
        return o == null ? OK : o instanceof Number ? ((Number) o).intValue() : BAD_RESPONSE;
    }

    /**
     * Checks setup before busyness: a helper not set up throws the unchecked
     * IllegalStateException, a busy one the checked IabAsyncInProgressException, and only a free
     * one records the operation.
     */
    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up: " + operation);
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException(operation + ": " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
    }
}
