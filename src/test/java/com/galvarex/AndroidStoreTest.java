/*
 * Robolectric tests drive AndroidStore through its Unity-facing calls against the billing Store,
 * whose catalogue, purchases and setup responses each test sets up. Results are read back two
 * ways: messages logged under the "Unity" tag, and the getters of the AndroidStoreInterface that
 * init() fetches. setUp resets Store and seeds two one-time products and three subscriptions with
 * different pricing phases, so every test starts from the same catalogue. sent() and await() use
 * the seen counter so each assertion sees only the messages that arrived since the previous read.
 */
package com.galvarex;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static com.android.billingclient.api.BillingClient.ProductType.INAPP;
import static com.android.billingclient.api.BillingClient.ProductType.SUBS;
import static com.android.billingclient.api.ProductDetails.RecurrenceMode.FINITE_RECURRING;
import static com.android.billingclient.api.ProductDetails.RecurrenceMode.INFINITE_RECURRING;
import static org.junit.Assert.*;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Store;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AndroidStoreTest {
    private Activity act;
    private AndroidStore store;
    private AndroidStoreInterface ui;
    /**
     * Number of Unity log lines already returned by sent(). It starts at zero in each test because
     * JUnit 4 builds a new instance per test method.
     */
    private int seen;

    /**
     * Every phase is monthly ("P1M") and in USD; only the price text, micros, cycle count and
     * recurrence mode vary.
     */
    private static PricingPhase phase(String price, long micros, int cycles, int mode) {
        return new PricingPhase(price, micros, "USD", "P1M", cycles, mode);
    }

    /**
     * The first offer, id + "-a", holds the given phases in order. A second offer, "-b", with a
     * single $4.99 infinite phase is added only when more than one phase is given, so "basic" ends
     * up with exactly one offer.
     */
    private static ProductDetails sub(String id, PricingPhase... firstOffer) {
        List<SubscriptionOfferDetails> offers = new ArrayList<>(List.of(new SubscriptionOfferDetails(id + "-a", List.of(firstOffer))));
        if (firstOffer.length > 1) {
            offers.add(new SubscriptionOfferDetails(id + "-b", List.of(phase("$4.99", 4990000, 0, INFINITE_RECURRING))));
        }
        // The one-time offer details are null because this builds a SUBS product with only
        // subscription offers.
        return new ProductDetails(id, SUBS, "T", "D", null, offers);
    }

    /**
     * The tests use state 0 for bought and 4 for pending, the same values the purchase test reads
     * back after PURCHASED and PENDING flows.
     */
    private static String pj(String id, String token, int state) {
        return "{\"productId\":\"" + id + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}";
    }

    @Before
    public void setUp() {
        // Clearing Store first keeps products and purchases added by an earlier test out of this
        // one.
        Store.reset();
        for (String id : new String[] {"gem", "coin"}) {
            Store.addProduct(new ProductDetails(id, INAPP, "T", "D", new ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990000, "USD"), null));
        }
        // "vip" has a free one-week trial, then three cycles at $1.99, then $4.99 with no end;
        // productInfo expects these as freeTrialPeriod, the introductory price and the regular
        // price.
        Store.addProduct(sub("vip", new PricingPhase("Free", 0, "USD", "P1W", 1, FINITE_RECURRING),
                phase("$1.99", 1990000, 3, FINITE_RECURRING), phase("$4.99", 4990000, 0, INFINITE_RECURRING)));
        // "pro" has no zero-price phase, so it has an introductory price but no free trial.
        Store.addProduct(sub("pro", phase("$0.49", 490000, 2, FINITE_RECURRING), phase("$3.99", 3990000, 0, INFINITE_RECURRING)));
        Store.addProduct(sub("basic", phase("$2.99", 2990000, 0, INFINITE_RECURRING)));
        act = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = act;
        store = new AndroidStore();
    }

    @After
    public void tearDown() {
        // Stops any reconnection attempt still pending, so a retry from one test cannot log
        // messages into the next.
        store.EndRetry();
    }

    // Unity messages to the store's game object since the last call, after the main looper ran
    private String sent() {
        // Runs the callbacks posted to the main looper first, so messages the store sends through
        // it are already logged.
        ShadowLooper.idleMainLooper();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        List<String> m = new ArrayList<>();
        for (ShadowLog.LogItem item : logs.subList(seen, logs.size())) {
            // Strips the "IAP." object name passed to Init and the empty "()", so that
            // "IAP.RequestOnIAPSupported()" compares as "RequestOnIAPSupported".
            m.add(item.msg.replace("IAP.", "").replace("()", ""));
        }
        seen = logs.size();
        return String.join(",", m);
    }

    /**
     * Polls for at most 500 × 20 ms, about 10 s, until count new messages have arrived, for
     * callbacks that come from retries or other threads. On timeout it returns whatever did
     * arrive, so the calling assertion fails and shows the partial list.
     */
    private String await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").size() < seen + count; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return sent();
    }

    /**
     * Connects through Init and fetches the interface that most assertions read. It returns the
     * messages the connection produced.
     */
    private String init() {
        store.Init(true, "IAP");
        ui = store.GetInterface();
        return sent();
    }

    /**
     * Requests only in-app details (null subscription list), so later Purchase, Acknowledge and
     * Consume calls can find the cached product. It also asserts that the request succeeded.
     */
    private void cache(String... ids) {
        store.RequestProductInfo(ids, null);
        assertEquals("RequestProductInfoReceived", sent());
    }

    private static void echo(AndroidStoreInterface.ConsumeHolder h, String token, String product, String id) {
        // Compares all three echoed fields as one array, so a failure shows every field at once.
        assertArrayEquals(new String[] {token, product, id}, new String[] {h.GetPurchaseToken(), h.GetProductId(), h.GetTransactionId()});
    }

    @Test
    public void initTellsSupportAndRetriesUntilConnected() throws Exception {
        assertEquals("RequestOnIAPSupported,RequestOnSubsSupported", init());
        // After a disconnect the store reconnects by itself and reports support again. EndRetry
        // returning false afterwards means no retry is left pending.
        Store.disconnect();
        assertEquals("RequestOnIAPSupported,RequestOnSubsSupported", await(2));
        assertFalse(store.EndRetry());

        store = new AndroidStore();
        // The first setup attempt is answered with BILLING_UNAVAILABLE and the response is set
        // back to OK before any retry, so the two support messages can only come from a retry.
        Store.setSetupResponse(BILLING_UNAVAILABLE);
        store.Init(true, "IAP"); // this setup fails, the retry connects
        Store.setSetupResponse(OK);
        assertEquals("RequestOnIAPSupported,RequestOnSubsSupported", await(2));
        assertFalse(store.EndRetry());

        store = new AndroidStore();
        // In-app billing still connects, but the subscription check reports that subscriptions are
        // not supported.
        Store.setSubscriptionsSupported(false);
        assertEquals("RequestOnIAPSupported,RequestOnSubsNotSupported", init());
    }

    @Test
    public void cleanupEndsConnection() throws Exception {
        init();
        cache("gem");
        Store.addPurchase(INAPP, new Purchase(pj("gem", "t1", 0), "s"));
        // The catalogue entry and the owned purchase still exist after Cleanup. Each call below
        // therefore fails only because the connection is closed, and each one reports its own
        // Failed message in call order.
        store.Cleanup();
        store.RequestProductInfo(new String[] {"gem"}, null);
        store.Purchase("gem", false);
        store.QueryPurchases();
        store.Acknowledge("t1", "gem", "o1");
        store.Consume("t1", "gem", "o1");
        assertEquals("RequestProductInfoFailed,RequestPurchaseFailed,RequestPurchaseInfoFailed,RequestAcknowledgeFailed,RequestConsumeFailed", sent());
        assertEquals("Failed Iap billing client not ready", ui.GetProductInfoFailedMessage());
    }

    @Test
    public void productInfo() throws Exception {
        init();
        // 41 ids in which only index 20 ("coin") and index 40, the last one ("gem"), exist. The
        // result holds only the found products, in request order.
        String[] ids = new String[41];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = "x" + i;
        }
        ids[20] = "coin";
        ids[40] = "gem";
        store.RequestProductInfo(ids, new String[] {"vip", "pro", "basic"});
        assertEquals("RequestProductInfoReceived", sent());
        AndroidStoreInterface.ProductInfoHolder info = ui.GetProductInfo();
        // The holder is handed out once; a second read returns null until another request
        // completes.
        assertNull(ui.GetProductInfo());
        String inapp = "\"type\":\"inapp\",\"title\":\"T\",\"description\":\"D\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}";
        assertArrayEquals(new String[] {"{\"productId\":\"coin\"," + inapp, "{\"productId\":\"gem\"," + inapp}, info.GetIap().GetArray());
        String[] subs = info.GetSubs().GetArray();
        // The free trial period comes from the zero-price phase (P1W). The introductory price and
        // its 3 cycles come from the next phase. The price, currency and subscription period come
        // from the final infinite phase.
        assertEquals("{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"T\",\"description\":\"D\",\"freeTrialPeriod\":\"P1W\","
                + "\"introductoryPrice\":\"$1.99\",\"introductoryPriceAmountMicros\":1990000,\"introductoryPricePeriod\":\"P1M\","
                + "\"introductoryPriceCycles\":3,\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\","
                + "\"subscriptionPeriod\":\"P1M\"}", subs[0]);
        JSONObject pro = new JSONObject(subs[1]);
        assertFalse(pro.has("freeTrialPeriod"));
        // pro's first paid phase ($0.49 for 2 cycles) becomes the introductory price and $3.99
        // becomes the price.
        assertEquals("$0.49 2 $3.99", pro.getString("introductoryPrice") + " " + pro.getInt("introductoryPriceCycles") + " " + pro.getString("price"));
        JSONObject basic = new JSONObject(subs[2]);
        assertEquals("$2.99 P1M false", basic.getString("price") + " " + basic.getString("subscriptionPeriod") + " " + basic.has("introductoryPrice"));

        // An unknown subscription next to a known in-app product still counts as received, with an
        // empty subs array.
        store.RequestProductInfo(new String[] {"gem"}, new String[] {"nope"});
        assertEquals("RequestProductInfoReceived", sent());
        assertEquals(0, ui.GetProductInfo().GetSubs().GetArray().length);
        // When nothing at all is found the request fails, and the message lacks the "billing
        // client not ready" reason seen after Cleanup.
        store.RequestProductInfo(new String[] {"nope"}, new String[0]);
        assertEquals("RequestProductInfoFailed", sent());
        assertEquals("Failed Iap", ui.GetProductInfoFailedMessage());
    }

    @Test
    public void purchase() throws Exception {
        init();
        cache("gem");
        Store.reset(); // the store's catalogue is empty now: only cached details can launch a flow
        Store.completeNextFlowAs(Purchase.PurchaseState.PURCHASED);
        store.Purchase("gem", false);
        assertEquals("RequestPurchaseSuccess", sent());
        AndroidStoreInterface.SinglePurchaseDataHolder bought = ui.GetSinglePurchaseData();
        JSONObject json = new JSONObject(bought.GetPurchaseData());
        assertEquals("gem 0", json.getString("productId") + " " + json.getInt("purchaseState"));
        // The data and signature from the completed flow verify against Store's public key.
        assertTrue(store.Verify(bought.GetPurchaseData(), bought.GetDataSignature(), Store.publicKey()));

        // "vip" was never cached and the catalogue is now empty, so the store cannot obtain
        // details and the failure data mentions the re-query.
        store.Purchase("vip", true);
        assertEquals("RequestPurchaseFailed", sent());
        assertTrue(ui.GetPurchaseFailedData().contains("re-query failed"));

        Store.addProduct(sub("vip", phase("$4.99", 4990000, 0, INFINITE_RECURRING)));
        Store.completeNextFlowAs(Purchase.PurchaseState.PENDING);
        store.Purchase("vip", true);
        assertEquals("RequestPurchasePending", sent());
        json = new JSONObject(ui.GetPendingPurchaseData().GetPurchaseData());
        assertEquals("vip 4", json.getString("productId") + " " + json.getInt("purchaseState"));

        // No completion is queued for this flow; it ends as USER_CANCELED, which the failure data
        // carries in its billingResponse field.
        store.Purchase("vip", true);
        assertEquals("RequestPurchaseFailed", sent());
        assertEquals(USER_CANCELED, new JSONObject(ui.GetPurchaseFailedData()).getInt("billingResponse"));
    }

    @Test
    public void queryPurchases() throws Exception {
        // Two purchases are bought (gem, vip) and one is pending (coin, state 4). They are
        // registered before init so the query finds them.
        String a = pj("gem", "t1", 0), b = pj("coin", "t2", 4), c = pj("vip", "t3", 0);
        Store.addPurchase(INAPP, new Purchase(a, "sa"));
        Store.addPurchase(INAPP, new Purchase(b, "sb"));
        Store.addPurchase(SUBS, new Purchase(c, "sc"));
        init();
        store.QueryPurchases();
        assertEquals("RequestPurchaseInfoReceived", sent());
        AndroidStoreInterface.PurchasesInfoHolder owned = ui.GetPurchasesInfo(), pending = ui.GetPendingInfo();
        // Owned purchases from INAPP and SUBS share one set of parallel lists (product, data,
        // signature at the same index). The pending coin appears only in the pending holder.
        assertArrayEquals(new String[] {"gem", "vip"}, owned.GetPurchaseItemList().GetArray());
        assertArrayEquals(new String[] {a, c}, owned.GetPurchaseDataList().GetArray());
        assertArrayEquals(new String[] {"sa", "sc"}, owned.GetPurchaseSignatureList().GetArray());
        assertArrayEquals(new String[] {"coin", b, "sb"}, new String[] {pending.GetPurchaseItemList().GetArray()[0],
                pending.GetPurchaseDataList().GetArray()[0], pending.GetPurchaseSignatureList().GetArray()[0]});
        assertEquals(1, pending.GetPurchaseItemList().GetArray().length);

        // Uses PurchaseQuery directly with its own client. The looper is idled so the query's
        // callbacks run before the lookups.
        PurchaseQuery query = new PurchaseQuery(BillingClient.newBuilder(act).build(), true, true, false);
        query.BeginQuery(result -> assertTrue(result));
        ShadowLooper.idleMainLooper();
        assertEquals(c, query.GetPurchaseDataForProduct("vip"));
        // coin is only pending, so the lookup gives the empty string rather than its data or null.
        assertEquals("", query.GetPurchaseDataForProduct("coin"));
    }

    @Test
    public void acknowledgeAndConsume() throws Exception {
        Store.addPurchase(INAPP, new Purchase(pj("gem", "t1", 0), "s"));
        init();
        cache("gem");
        // t1 is acknowledged and then consumed; the echo checks show both holders returning the
        // token, product and transaction id that were passed in.
        store.Acknowledge("t1", "gem", "o1");
        store.Consume("t1", "gem", "o2");
        assertEquals("RequestAcknowledgeSuccess,RequestConsumeSuccess", sent());
        echo(ui.GetAcknowledgeData(), "t1", "gem", "o1");
        echo(ui.GetConsumeData(), "t1", "gem", "o2");

        // An empty token and an unknown product fail at once, while o5 and o8 reach billing with
        // the already consumed t1 and report later. That is why the two failures from billing come
        // last in the message list.
        store.Acknowledge("", "gem", "o3");
        store.Acknowledge("t1", "nope", "o4");
        store.Acknowledge("t1", "gem", "o5");
        store.Consume("", "gem", "o6");
        store.Consume("t1", "nope", "o7");
        store.Consume("t1", "gem", "o8");
        assertEquals("RequestAcknowledgeFailed,RequestAcknowledgeFailed,RequestConsumeFailed,RequestConsumeFailed,"
                + "RequestAcknowledgeFailed,RequestConsumeFailed", sent());
        // Failure holders come back one per read, in the order their failures were reported.
        echo(ui.GetAcknowledgeFailedData(), "", "gem", "o3");
        echo(ui.GetAcknowledgeFailedData(), "t1", "nope", "o4");
        echo(ui.GetAcknowledgeFailedData(), "t1", "gem", "o5");
        echo(ui.GetConsumeFailedData(), "", "gem", "o6");
        echo(ui.GetConsumeFailedData(), "t1", "nope", "o7");
        echo(ui.GetConsumeFailedData(), "t1", "gem", "o8");
    }

    @Test
    public void verify() throws Exception {
        // Signs purchase JSON with a fresh 2048-bit RSA key using SHA1withRSA and passes the
        // Base64 signature and the Base64 X.509 public key, the form Verify accepts.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        String data = pj("gem", "t1", 0);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        Base64.Encoder b64 = Base64.getEncoder();
        String sig = b64.encodeToString(signer.sign()), key = b64.encodeToString(pair.getPublic().getEncoded());
        assertTrue(store.Verify(data, sig, key));
        // Changed data, another key pair's public key, and bytes that are not a key each give
        // false; the last case returns false instead of throwing.
        assertFalse(store.Verify(data.replace("t1", "t2"), sig, key));
        assertFalse(store.Verify(data, sig, b64.encodeToString(gen.generateKeyPair().getPublic().getEncoded())));
        assertFalse(store.Verify(data, sig, b64.encodeToString("no key".getBytes("UTF-8"))));
    }

    @Test
    public void responseCodesMatchBilling() {
        init();
        // Each interface getter must return the matching BillingResponseCode constant, compared in
        // one array so any mismatch shows its position.
        assertArrayEquals(new int[] {OK, USER_CANCELED, SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, DEVELOPER_ERROR,
                ERROR, ITEM_ALREADY_OWNED, ITEM_NOT_OWNED, SERVICE_DISCONNECTED, FEATURE_NOT_SUPPORTED, SERVICE_TIMEOUT},
                new int[] {ui.GetOKCode(), ui.GetUserCancelledCode(), ui.GetServiceUnavailableCode(), ui.GetUserBillingUnavailableCode(),
                        ui.GetItemUnavailableCode(), ui.GetUserDeveloperErrorCode(), ui.GetErrorCode(), ui.GetItemAlreadyOwnedCode(),
                        ui.GetItemNotOwnedCode(), ui.GetServiceDisconnectedCode(), ui.GetFeatureNotSupportedCode(), ui.GetServiceTimeoutCode()});
    }
}
