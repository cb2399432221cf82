// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play side of billing, behind the BillingClient stand-in: the product
 * catalogue and the purchases the user holds. Both start empty and billing flows end unpaid.
 * Only tests call the public methods here.
 */
public final class Store {
    static final Map<String, ProductDetails> s_products = new LinkedHashMap<>(); // by key(type, id)
    static final Map<String, Purchase> s_purchases = new LinkedHashMap<>(); // by purchase token
    static final Map<String, String> s_purchaseTypes = new HashMap<>(); // purchase token -> product type
    static final List<BillingClient> s_clients = new ArrayList<>(); // connected clients
    static int s_setupResponse = BillingClient.BillingResponseCode.OK;
    static boolean s_subscriptionsSupported = true;
    private static int s_nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int s_flowCount = 0;
    private static KeyPair s_signingKey; // the store's key; its purchases are signed with SHA1withRSA

    private Store() {
    }

    /** Adds the product to the catalogue, replacing one of the same id and type. */
    public static void addProduct(ProductDetails product) {
        s_products.put(key(product.getProductType(), product.getProductId()), product);
    }

    /** The store then holds the purchase, under its purchase token, as one of the given product type. */
    public static void addPurchase(String productType, Purchase purchase) {
        s_purchases.put(purchase.getPurchaseToken(), purchase);
        s_purchaseTypes.put(purchase.getPurchaseToken(), productType);
    }

    /** Lets the next billing flow only end as Purchase.PurchaseState.PURCHASED or PENDING. */
    public static void completeNextFlowAs(int purchaseState) {
        s_nextFlowState = purchaseState;
    }

    /** Later connection setups end with this BillingClient.BillingResponseCode (OK at first). */
    public static void setSetupResponse(int responseCode) {
        s_setupResponse = responseCode;
    }

    /** Whether the store offers subscriptions (at first it does). */
    public static void setSubscriptionsSupported(boolean supported) {
        s_subscriptionsSupported = supported;
    }

    /** The billing service goes away: every connected client loses its connection. */
    public static void disconnect() {
        for (BillingClient client : new ArrayList<>(s_clients)) {
            client.loseConnection();
        }
    }

    public static void reset() {
        s_clients.clear();
        s_setupResponse = BillingClient.BillingResponseCode.OK;
        s_subscriptionsSupported = true;
        s_products.clear();
        s_purchases.clear();
        s_purchaseTypes.clear();
        s_nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        s_flowCount = 0;
    }

    /** The store's public key, X.509 encoded in base64, as an app gets it for checking signatures. */
    public static String publicKey() {
        return Base64.getEncoder().encodeToString(signingKey().getPublic().getEncoded());
    }

    private static synchronized KeyPair signingKey() {
        if (s_signingKey == null) {
            try {
                s_signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return s_signingKey;
    }

    static String key(String productType, String productId) {
        return productType + "/" + productId;
    }

    /** Ends a billing flow for the product: null when unpaid, else the new purchase, which the store now holds. */
    static Purchase completeFlow(ProductDetails product) {
        int state = s_nextFlowState;
        s_nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (state != Purchase.PurchaseState.PURCHASED && state != Purchase.PurchaseState.PENDING) {
            return null;
        }
        s_flowCount++;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STAND-IN-" + s_flowCount)
                    .put("productId", product.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state == Purchase.PurchaseState.PURCHASED ? 0 : 4)
                    .put("purchaseToken", "token-" + s_flowCount)
                    .put("acknowledged", false);
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey().getPrivate());
            signer.update(json.toString().getBytes("UTF-8"));
            Purchase purchase = new Purchase(json.toString(), Base64.getEncoder().encodeToString(signer.sign()));
            addPurchase(product.getProductType(), purchase);
            return purchase;
        } catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
