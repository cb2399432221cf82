// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's Purchase: read from the purchase JSON and its signature.
 * The JSON names its products in "productIds" (array) or "productId", and carries "purchaseToken"
 * and "purchaseState" coded as in Play's purchase data (0 purchased, 4 pending; 0 when absent).
 */
public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String m_originalJson;
    private final String m_signature;
    private final String m_purchaseToken;
    private final int m_purchaseState;
    private final ArrayList<String> m_skus = new ArrayList<>();

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        m_originalJson = jsonPurchaseInfo;
        m_signature = signature;
        m_purchaseToken = json.optString("purchaseToken");
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                m_skus.add(ids.getString(i));
            }
        } else if (json.has("productId")) {
            m_skus.add(json.getString("productId"));
        }
        int state = json.optInt("purchaseState", 0);
        // Other codes give UNSPECIFIED_STATE here, unlike Play Billing, which reads every code but
        // 4 as PURCHASED.
        m_purchaseState = state == 0 ? PurchaseState.PURCHASED : state == 4 ? PurchaseState.PENDING : PurchaseState.UNSPECIFIED_STATE;
    }

    public String getOriginalJson() {
        return m_originalJson;
    }

    public String getSignature() {
        return m_signature;
    }

    public String getPurchaseToken() {
        return m_purchaseToken;
    }

    public int getPurchaseState() {
        return m_purchaseState;
    }

    public ArrayList<String> getSkus() {
        return m_skus;
    }
}
