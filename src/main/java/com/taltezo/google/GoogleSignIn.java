/*
 * Keeps one GoogleSignIn fragment instance, created on the first init call, and updates its debug
 * flag on each call. The game object and client id arguments are accepted but not stored here.
 */
package com.taltezo.google;

import android.app.Fragment;
import android.util.Log;

public final class GoogleSignIn extends Fragment {

    private final static String TAG = "GoogleSignIn";

    private static GoogleSignIn _instance;

    boolean isDebug;
    PlayerActivity playerActivity;

    public static GoogleSignIn init(String gameObject, String webClientId, boolean isDebug) {
        if (_instance == null) {
            Log.i(TAG, "GoogleSignIn initBilling 0");
            _instance = new GoogleSignIn();
        }

        _instance.isDebug = isDebug;

        if (isDebug)
            Log.i(TAG, "GoogleSignIn initBilling 1");

        return _instance;
    }


}
