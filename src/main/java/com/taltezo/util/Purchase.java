package com.taltezo.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play sends it: its JSON and the signature over that JSON.
 */
public class Purchase {
    String mOrderId;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // Text that is not a JSON object throws; a missing orderId or purchaseToken gives an empty
        // string.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    /** The JSON as Google Play sent it, which is what Unity receives. */
    @Override
    public String toString() {
        return mOriginalJson;
    }
}
