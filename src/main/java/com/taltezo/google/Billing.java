/*
 * Exposes a single retained fragment that a Unity script obtains through init and then uses to
 * forward purchase, query and consume calls to the current Unity activity, which is expected to be
 * a PlayerActivity. init creates the instance on first use, stores the debug flag, hands the game
 * object name and key to the activity's billing setup, and attaches the fragment to the activity's
 * fragment manager. The forwarding methods act only after initSetting has stored the activity
 * reference. If the cast to PlayerActivity fails, the reference stays null and those calls are
 * silently ignored.
 */
package com.taltezo.google;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class Billing extends Fragment {

    private final static String TAG = "Billing";

    /**
     * Shared across init calls, so every caller gets the same fragment and the same stored
     * activity reference.
     */
    private static Billing _instance;

    boolean isDebug;
    PlayerActivity playerActivity;

    public static Billing init(String gameObject, String base64EncodedPublicKey, boolean isDebug) {
        if (_instance == null) {
            Log.i(TAG, "Billing initBilling 0");
            _instance = new Billing();
        }

        // Set on every call, including when the instance is reused, so the flag from the latest
        // init call wins.
        _instance.isDebug = isDebug;

        if (isDebug)
            Log.i(TAG, "Billing initBilling 1");


        _instance.initSetting(gameObject, base64EncodedPublicKey, isDebug);
        // The singleton fragment is added once; a later init call finds it already added.
        if (!_instance.isAdded())
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(_instance, TAG).commit();
        if (isDebug)
            Log.i(TAG, "Billing initBilling 2");
        return _instance;
    }


    void initSetting(String gameObject, String base64EncodedPublicKey, boolean isDebug) {

        try {
            if (isDebug)
                Log.i(TAG, "Billing initSetting 0");


            // Cleared before the cast so that a failed cast leaves null here rather than an
            // activity from an earlier call.
            playerActivity = null;
            playerActivity = (PlayerActivity) UnityPlayer.currentActivity;
            if (isDebug)
                Log.i(TAG, "Billing initSetting 1");

            playerActivity.initBilling(gameObject, base64EncodedPublicKey, isDebug);
        } catch (Exception e) {
            if (isDebug)
                Log.i(TAG, "Billing " + e.toString());
        }


    }


    //购买商品
    public void purchaseInApp(String product, String internal) {
        // Null until initSetting has cast the activity successfully, so calls made before init or
        // after a failed cast do nothing.
        if (playerActivity != null)
            playerActivity.purchaseInApp(product, internal);
    }


    //Query Purchase
    public void queryPurchase() {
        if (playerActivity != null)
            playerActivity.queryPurchase();
    }

    //消费掉
    public void consume(String sku) {
        if (playerActivity != null)
            playerActivity.consume(sku);
    }


    /**
     * Method called first time a Fragment is attached to an Activity. This
     * will not be called after a rotation (though onDestroy() is called on the
     * Fragment on rotations...)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (isDebug)
            Log.i(TAG, "Billing onDetach");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs here; billing results are handed to the helper in PlayerActivity's own
        // onActivityResult.
        super.onActivityResult(requestCode, resultCode, data);
        if (isDebug)
            Log.i(TAG, "Billing onActivityResult");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isDebug)
            Log.i(TAG, "Billing onHiddenChanged");
    }


}
