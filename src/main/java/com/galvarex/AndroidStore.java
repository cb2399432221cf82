/*
 * Connects Unity game code to the Android billing library: Unity calls the public methods, most of
 * which move their work onto the UI thread, use one BillingClient, and report results back through
 * AndroidStoreInterface. Init must run first, because it creates the client and starts the
 * connection. When that connection succeeds, the state listener stops retrying and records in-app
 * and subscription support; when it fails or drops, the listener starts a reconnect timer.
 * RequestProductInfo stores product details by id in a shared map, which Purchase, Acknowledge and
 * Consume read. New purchases arrive in onPurchasesUpdated, existing ones through QueryPurchases,
 * and Verify checks a purchase signature against a Base64 public key.
 */
package com.galvarex;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/// <summary>
/// Android native layer for managing purchases
/// </summary>
public class AndroidStore implements PurchasesUpdatedListener
{
    /**
     * Log tag used only by Log, so nothing reaches logcat unless logging was enabled in Init.
     */
    private static final String TAG = "AndroidStore";

    // Delay before the first retry of connecting to the billing service, in milliseconds
    private static final long RETRY_DELAY_MS = 0L;

    /**
     * Together with the zero RETRY_DELAY_MS, the first reconnect attempt runs as soon as
     * BeginRetry schedules it, and later attempts follow at 15 s, 30 s, 45 s and so on until
     * EndRetry cancels the timer.
     */
    private static final long RETRY_PERIOD_MS = 15 * 1000; // 15 seconds
    /**
     * Both codes are 0 and go out as a pair when a failure starts in this class rather than in a
     * billing response, so Unity receives 0 as the response code in those cases.
     */
    private static final int ANDROID_BILLING_ERROR = 0;
    private static final int GALVAREX_ERROR = 0;

    private static final int REQUEST_CODE_IAP = 1001;

    // Retry timer for reconnecting to the billing service
    private Timer m_retryInitTimer = null;

    /**
     * Set in Init; it gates Log and is passed on to every query object that is created.
     */
    private boolean m_logEnabled = false;

    // State
    private boolean m_iapSupported = false;
    /**
     * Both support flags are written only by OnIAPSupported and OnSubsSupported, and both stay
     * false until a connection succeeds. Until then PurchaseUIThread rejects every purchase, and
     * PurchaseQuery is built with both flags false.
     */
    private boolean m_subsSupported = false;

    /**
     * Captured in Init. Purchase, QueryPurchases, Acknowledge, Consume and Cleanup call
     * runOnUiThread on it, so these must not be called before Init.
     */
    private Activity m_unityActivity;

    /**
     * Built in InitUIThread once the posted runnable runs, so it can still be null just after Init
     * returns. Each user checks for null and then for isReady before using it.
     */
    private BillingClient m_billingClient;

    /**
     * Null until Init. Every callback helper logs and returns when it is null, so results produced
     * before Init are dropped rather than sent to Unity.
     */
    private AndroidStoreInterface m_storeInterface = null;
    /**
     * Product id to details. Entries are added or overwritten by AddProducts and never removed;
     * the wrapper synchronizes each single get and put.
     */
    private Map<String, ProductDetails> m_productDetailsList = Collections.synchronizedMap(new HashMap<String, ProductDetails>());
    /**
     * Kept so that RetryInitUIThread can pass the same listener to every reconnect attempt.
     */
    private GalvaRexBillingClientStateListener m_billingListener;

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // Functions
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    AndroidStore()
    {
    }

    // ------------------------------------------------------------------------
    // Init interaction
    // ------------------------------------------------------------------------

    // -----------------------------------------
    // Initialises the connection
    public void Init(boolean logenabled, String gameObjectName)
    {
        // The interface is created before the thread switch, so callbacks triggered from
        // InitUIThread already have somewhere to go.
        m_storeInterface = new AndroidStoreInterface(gameObjectName, this);
        m_logEnabled = logenabled;

        // Read on the calling thread. The BillingClient is built with this activity, and every
        // later UI-thread hop and billing flow uses it.
        m_unityActivity = UnityPlayer.currentActivity;
        m_unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitUIThread();
            }
        });
    }

    // -----------------------------------------
    // (Part 1 - Thread switch)
    private void InitUIThread()
    {
        // Passing this as the listener sends purchase results to onPurchasesUpdated. Enabling
        // pending one-time purchases lets a purchase come back in the PENDING state, which
        // onPurchasesUpdated forwards as PurchasePending.
        m_billingClient = BillingClient.newBuilder(m_unityActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();

        // Created once here; the same instance handles the first connection and every retry.
        m_billingListener = new GalvaRexBillingClientStateListener(this);
        // Asynchronous: the outcome arrives later in onBillingSetupFinished, or in
        // onBillingServiceDisconnected if the connection drops.
        m_billingClient.startConnection(m_billingListener);

        Log("Initialising store");
    }

    // -----------------------------------------
    // (Part 1 - Thread switch) Used by timer tasks
    private void RetryInitUIThread()
    {
        // Runs on the timer thread, so the reconnect is posted to the UI thread, the same thread
        // the client was built on.
        m_unityActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Reuses the existing client and listener instead of building a new client for
                // each attempt.
                m_billingClient.startConnection(m_billingListener);
            }
        });
    }

    // -----------------------------------------
    // This kicks off a retry of binding the service
    // Will try to bring service back
    public synchronized boolean BeginRetry()
    {
        // Make sure we don't have multiple retry timers in place
        if(m_retryInitTimer == null)
        {

            // True here means a non blocking timer thread, as it should be
            m_retryInitTimer = new Timer(true);

            Log("Beginning retry init");

            // In milliseconds
            m_retryInitTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    RetryInitUIThread();
                }
            },
                    RETRY_DELAY_MS,
                    RETRY_PERIOD_MS);
            // Returns true only when this call created the timer. Because the method is
            // synchronized, two callers racing here cannot both start one.
            return true;
        }
        else
        {
            Log("Retry init already happening");
            // A timer already exists, so nothing is rescheduled and the existing schedule
            // continues.
            return false;
        }
    }

    // -----------------------------------------
    // Ends a retry
    public synchronized boolean EndRetry()
    {
        // A false return only means there was no timer to cancel; Cleanup and a successful setup
        // both call this without checking.
        if(m_retryInitTimer != null)
        {
            Log("Retry stopping");
            // Cancel will prevent any further triggers
            m_retryInitTimer.cancel();
            // A cancelled Timer cannot be scheduled again, so clearing the field lets the next
            // BeginRetry create a fresh one.
            m_retryInitTimer = null;
            return true;
        }
        else
        {
            Log("Retry already stopped, or not started. This is not a problem");
            return false;
        }
    }

    // -----------------------------------------
    public AndroidStoreInterface GetInterface()
    {
        // Returns null if Init has not run yet.
        return m_storeInterface;
    }

    // ------------------------------------------------------------------------
    // Product Related Functions
    // ------------------------------------------------------------------------

    // -----------------------------------------
    // Request Product Descriptions
    //
    // Makes ready the product descriptions
    // To be displayed on store page.
    // This is also a prerequisite step to trying
    // to purchase anything as we need an object
    // referenced in this call.
    //
    // This function fetches all available product info.
    //
    // This potentially does two queries in order
    // for us to break up subscription/iap calls
    // If one call comes back, it's fine and we ignore the
    // other
    public void RequestProductInfo(final String[] inappIds, final String[] subsIds)
    {
        // May be called from any thread. The readiness checks run on the caller's thread, and only
        // the actual query is posted to the UI thread.
        Log("Requesting Iap info not ui thread");

        // Don't bother to request if we have no connection
        if (m_billingClient == null)
        {
            // Returns here because the isReady check below would otherwise dereference null.
            ProductInfoFailed("Failed Iap Null billing client");
            return;
        }

        // No queueing or retry happens here; a request made before the connection is ready fails
        // at once and must be repeated by the caller.
        if (!m_billingClient.isReady())
        {
            ProductInfoFailed("Failed Iap billing client not ready");
        }
        else
        {
            // The id arrays are captured as they are, so the caller should not modify them before
            // the UI-thread runnable reads them.
            m_unityActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    RequestProductInfoUIThread(inappIds, subsIds);
                }
            });
        }
    }

    // -----------------------------------------
    private void RequestProductInfoUIThread(final String[] inappIds, final String[] subsIds)
    {
        Log("Requesting Iap info");

        // Both queries are started back to back even if one id array is empty, and their results
        // are joined by the counter below.
        final ProductInformationQuery iapQuery = new ProductInformationQuery(BillingClient.ProductType.INAPP, m_billingClient, inappIds, m_logEnabled);
        final ProductInformationQuery subsQuery = new ProductInformationQuery(BillingClient.ProductType.SUBS, m_billingClient, subsIds, m_logEnabled);

        // One-element arrays let the anonymous callbacks record results, because captured locals
        // must be effectively final.
        final boolean[] gotIap = {false};
        final boolean[] gotSubs = {false};


        // TODO: Send some information about which failed, to make sure we control set states correctly
        // Add some cancelation support as well

        final int[] awaiting = {2}; // One for each
        // awaiting starts at 2 and each callback decrements it. Only the callback that brings it
        // to 0 calls CompleteProductInfo. Example: the in-app query finishes first, leaving
        // remaining at 1 and storing gotIap; the subscription query then finishes, leaving
        // remaining at 0, and passes gotIap[0] together with its own result.
        iapQuery.RequestProductInfo(new AsyncResult()
        {
            @Override
            public void OnResult(boolean result)
            {
                int remaining = --awaiting[0];

                gotIap[0] = result;

                // Everything has completed
                if (remaining == 0)
                {
                    // result is the value just stored in gotIap[0], and gotSubs[0] was set by the
                    // subscription callback that already ran.
                    CompleteProductInfo(result, gotSubs[0], iapQuery, subsQuery);
                }
            }
        });

        subsQuery.RequestProductInfo(new AsyncResult()
        {
            @Override
            public void OnResult(boolean result)
            {
                int remaining = --awaiting[0];

                gotSubs[0] = result;

                // Everything has completed
                if (remaining == 0)
                {
                    // Mirror of the in-app branch: this side's own result is passed directly, and
                    // the other side's stored flag is read.
                    CompleteProductInfo(gotIap[0], result, iapQuery, subsQuery);
                }
            }
        });
    }

    // -----------------------------------------
    // Completes a product info request
    private void CompleteProductInfo(boolean gotIap, boolean gotSubs, ProductInformationQuery iapQuery, ProductInformationQuery subsQuery)
    {
        // Empty defaults mean a side that failed still reaches Unity as a non-null, empty array.
        String[] iapIds = {};
        String[] subsIds = {};

        if (gotIap)
        {
            // toArray with a zero-length array allocates a new array sized to the list and returns
            // it, which is why the result is reassigned.
            iapIds = iapQuery.GetProductInfoArrayList().toArray(iapIds);
            // The details are cached here, so a later Purchase for these ids can skip a re-query.
            AddProducts(iapQuery);
        }

        if (gotSubs)
        {
            subsIds = subsQuery.GetProductInfoArrayList().toArray(subsIds);
            AddProducts(subsQuery);
        }

        // Only a total failure is reported as failure. Example: in-app succeeds and subscriptions
        // fail, so Unity receives ProductInfoReceived with the in-app ids and an empty
        // subscription array.
        if (!gotIap && !gotSubs)
        {
            ProductInfoFailed("Failed Iap");
        }
        else
        {
            ProductInfoReceived(iapIds, subsIds);
        }
    }

    // -----------------------------------------
    // Adds a product to our internal struct
    // This way we don't need to re-query on purchase
    private void AddProducts(ProductInformationQuery query)
    {
        for (ProductDetails product : query.GetProductDetails())
        {
            // put replaces any earlier details for the same id, so the most recent query wins.
            m_productDetailsList.put(product.getProductId(), product);
        }
    }

    // ------------------------------------------------------------------------
    // Basic Support query
    // ------------------------------------------------------------------------

    // -----------------------------------------
    // Make a query on whether billing is supported on this device for iaps
    private void queryBillingSupported()
    {

        // Without a client or connection, both kinds are reported as unsupported, and Unity is
        // notified of both.
        if (m_billingClient == null)
        {
            String msg = "queryBillingSupported failed billing client null";
            Log(msg);
            OnIAPSupported(false);
            OnSubsSupported(false);
            return;
        }

        if (!m_billingClient.isReady())
        {
            String msg = "queryBillingSupported failed billing client not ready";
            Log(msg);

            OnIAPSupported(false);
            OnSubsSupported(false);

            return;
        }

        // Only subscription support is probed; in-app support is assumed because this method runs
        // after a successful setup.
        BillingResult result = m_billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        OnIAPSupported(true);  // Google must be supported for this to be here
        // Only an OK response counts as supported; any other code records false, and the whole
        // result is logged.
        OnSubsSupported(result.getResponseCode() == BillingClient.BillingResponseCode.OK);
        Log("Subs support error code : " + result);
    }

    // -----------------------------------------
    private void OnIAPSupported(boolean supported)
    {
        // The flag is stored before the null check, so purchase gating follows it even when Unity
        // cannot be notified.
        m_iapSupported = supported;

        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        if (supported)
        {
            m_storeInterface.OnIAPSupported();
        }
        else
        {
            m_storeInterface.OnIAPNotSupported();
        }
    }

    // -----------------------------------------
    private void OnSubsSupported(boolean supported)
    {
        // Stored before the null check for the same reason as m_iapSupported; PurchaseUIThread
        // reads it for subscription purchases.
        m_subsSupported = supported;

        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        if (supported)
        {
            m_storeInterface.OnSubsSupported();
        }
        else
        {
            m_storeInterface.OnSubsNotSupported();
        }
    }

    // ------------------------------------------------------------------------
    // Cleanup
    // ------------------------------------------------------------------------

    // -----------------------------------------
    // Make sure we unbind the service
    public void Cleanup()
    {
        // Retries are stopped synchronously first; otherwise a timer tick still scheduled could
        // call startConnection again after the connection has been ended.
        EndRetry();
        // Billing clean up should happen on Main thread
        m_unityActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CleanupUIThread();
            }
        });
    }

    // -----------------------------------------
    private void CleanupUIThread()
    {
        if (m_billingClient != null)
        {
            Log("Unbinding service");
            // The client reference is kept, so later calls get past the null check and fail at
            // isReady instead.
            m_billingClient.endConnection();
        }
    }

    // ------------------------------------------------------------------------
    // Callback functions (to be sent over JNI and back)
    // ------------------------------------------------------------------------

    // -----------------------------------------
    private void ProductInfoReceived(String[] iap, String[] subs)
    {
        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        Log("Sending product info to Unity");
        // The in-app and subscription ids go out as two separate holders, and either one may be
        // empty.
        m_storeInterface.ProductInfoReceived(new ArrayHolder(iap), new ArrayHolder(subs));
    }

    // -----------------------------------------
    private void ProductInfoFailed(String msg)
    {
        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        Log("Product info failed: " + msg);
        m_storeInterface.ProductInfoFailed(msg);
    }

    // -----------------------------------------
    // Informs Unity that purchase request failed
    private void PurchaseFailed(final String msg, final int errorCode,final int responseCode )
    {
        if (m_storeInterface == null)
        {
            Log("Purchase failed, null store interface");
            return;
        }
        Log("Purchase failed: " + msg);
        // errorCode and responseCode are passed through as given: local failures send 0 and 0, and
        // billing failures send 0 plus the library's response code.
        m_storeInterface.PurchaseFailed(msg, errorCode,responseCode);
    }

    // -----------------------------------------
    private void PurchaseSuccess(String msg, String signature)
    {
        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        Log("Purchase success");
        // msg is the purchase's original JSON and signature its signature, the same pair that
        // Verify takes as signedData and signature.
        m_storeInterface.PurchaseSuccess(msg, signature);
    }

    // -----------------------------------------
    private void PurchasePending(String msg, String signature)
    {
        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        Log("Purchase pending");
        // Sends the same JSON and signature pair as a success, but for a purchase whose payment
        // has not completed yet.
        m_storeInterface.PurchasePending(msg, signature);
    }

    // -----------------------------------------
    private void PurchaseInfoFailed(String msg)
    {
        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        Log("Purchase info failed" + msg);
        m_storeInterface.PurchaseInfoFailed(msg);
    }

    // -----------------------------------------
    private void PurchaseInfoReceived(String purchaseItems[], String purchaseData[], String purchaseSignatures[], String pendingItems[], String pendingData[], String pendingSignatures[])
    {
        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        // Purchased and pending results go out as two separate groups of ids, data and signatures,
        // each wrapped in its own holder.
        m_storeInterface.PurchaseInfoReceived(new ArrayHolder(purchaseItems), new ArrayHolder(purchaseData), new ArrayHolder(purchaseSignatures), new ArrayHolder(pendingItems), new ArrayHolder(pendingData), new ArrayHolder(pendingSignatures));
    }

    /**
     * The token, product id and purchase id are echoed back unchanged so Unity can match each
     * result to its request; the other three consume and acknowledge helpers do the same.
     */
    private void ConsumeFailed(String purchaseToken, String productId, String purchaseId)
    {
        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        // The token may be null or empty here, because ConsumeUIThread reports those inputs as
        // failures too.
        m_storeInterface.ConsumeFailed(purchaseToken, productId, purchaseId);
    }

    private void ConsumeSuccess(String purchaseToken, String productId, String purchaseId)
    {
        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        m_storeInterface.ConsumeSuccess(purchaseToken, productId, purchaseId);
    }

    /**
     * Called only from the acknowledge response callback when the code is OK.
     */
    private void AcknowledgeSuccess(String purchaseToken, String productId, String purchaseId)
    {
        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        m_storeInterface.AcknowledgeSuccess(purchaseToken, productId, purchaseId);
    }

    private void AcknowledgeFailed(String purchaseToken, String productId, String purchaseId)
    {
        if (m_storeInterface == null)
        {
            Log("Null store interface");
            return;
        }

        m_storeInterface.AcknowledgeFailed(purchaseToken, productId, purchaseId);
    }

    // ------------------------------------------------------------------------
    // Log
    // ------------------------------------------------------------------------

    // -----------------------------------------
    public void Log(String msg)
    {
        // Callers still build their message strings when logging is off; only the Log.d call is
        // skipped.
        if (m_logEnabled)
        {
            Log.d(TAG, msg);
        }
    }

    // ------------------------------------------------------------------------
    // Purchase
    // ------------------------------------------------------------------------

    // -----------------------------------------
    public void Purchase(final String id, final boolean subscriptions)
    {
        // No checks are made on the calling thread; every validation happens in PurchaseUIThread.
        m_unityActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                PurchaseUIThread(id, subscriptions);
            }
        });
    }

    // -----------------------------------------
    private void PurchaseUIThread(final String id, boolean subscriptions)
    {
        // Check if billing client exists
        if (m_billingClient == null)
        {
            // Local failures send GALVAREX_ERROR and ANDROID_BILLING_ERROR, both 0, because no
            // billing response code exists for them.
            PurchaseFailed("No billing client", GALVAREX_ERROR, ANDROID_BILLING_ERROR);
            return;
        }
        // Readiness is checked after the null check, because isReady needs a client.
        if (!m_billingClient.isReady())
        {
            PurchaseFailed("Billing client not ready", GALVAREX_ERROR, ANDROID_BILLING_ERROR);
            return;
        }

        // Check if billing is supported
        if ((!m_iapSupported && !subscriptions) || (!m_subsSupported && subscriptions))
        {
            // Example: a call with subscriptions set to true fails here when m_subsSupported is
            // false, even if in-app purchases are supported. Before setup completes, both flags
            // are false, so every purchase fails here.
            PurchaseFailed("Iap type not supported", GALVAREX_ERROR, ANDROID_BILLING_ERROR);
            return;
        }

        // Find the associated sku details object
        ProductDetails productDetails = m_productDetailsList.get(id);
        // A cache hit launches the flow at once; a miss runs a single-id query first.
        if (productDetails == null)
        {
            // The product type for the re-query comes from the subscriptions flag passed by the
            // caller.
            ReQuerySingle(id, subscriptions);
        }
        else
        {
            LaunchBillingflow(productDetails, id);
        }
    }

    // -----------------------------------------
    /**
     *
     Shouldn't really need this, as we should always ask
     for details on game start.
     But if we somehow gained the new purchase/can-purchase
     outside of game start, this would of course never fire. good to have just in case
     */
    private void ReQuerySingle(final String id, boolean subscriptions)
    {
        Log("Doing re-query for single product " + id);

        // Do a requery
        String[] productIdList = {id};
        final ProductInformationQuery query;
        if (subscriptions)
        {
            // A one-element id list is queried, so at most this single product can be added to the
            // cache.
            query = new ProductInformationQuery(BillingClient.ProductType.SUBS, m_billingClient, productIdList, m_logEnabled);
        }
        else
        {
            query = new ProductInformationQuery(BillingClient.ProductType.INAPP, m_billingClient, productIdList, m_logEnabled);
        }
        query.RequestProductInfo(new AsyncResult()
        {
            @Override
            public void OnResult(boolean success)
            {
                // The success flag is not read. Whether the purchase goes ahead depends only on
                // whether the id is in the cache after AddProducts.
                AddProducts(query);
                // Try to get the product again
                final ProductDetails productDetails = m_productDetailsList.get(id);
                // If the id is still missing, the purchase fails with the product id appended to
                // the message.
                if (productDetails == null)
                {
                    PurchaseFailed("Null sku details for product id, re-query failed" + id, GALVAREX_ERROR, ANDROID_BILLING_ERROR);
                    return;
                }

                // Launching the billing flow is posted to the UI thread because this callback is
                // not assumed to run there.
                m_unityActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LaunchBillingflow(productDetails, id);
                    }
                });
            }
        });
    }

    // -----------------------------------------
    private void LaunchBillingflow(ProductDetails productDetails, String id)
    {
        // A null check kept here as well, since two paths lead into this method.
        if (productDetails == null)
        {
            PurchaseFailed("Null product details for product id in LaunchBillingflow " + id, GALVAREX_ERROR, ANDROID_BILLING_ERROR);
            return;
        }

        // TODO: multi-quantity support? Soon?
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        // Only INAPP is treated as a one-time product; every other type takes the subscription
        // branch, which needs an offer token.
        if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP))
        {
            Log("LaunchBillingflow for " + id);
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build());
        }
        else
        {
            // Subscriptions need an offer token, the first offer is used
            String productToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

            Log("LaunchBillingflow for " + id + " - " + productToken);

            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(productToken)
                    .build());
        }

        // The params list always holds exactly one product, so each flow buys a single item.
        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        // Both paths here come through PurchaseUIThread, which has already checked that the client
        // is non-null and ready.
        final BillingResult billingResult = m_billingClient.launchBillingFlow(m_unityActivity, billingFlowParams);

        // An OK result only means the flow was shown; the purchase outcome arrives later in
        // onPurchasesUpdated. Other codes go to Unity as the response code, with GALVAREX_ERROR as
        // the error code.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            // TODO: Flag that blocks these until done billing? Don't like it happening
            // TODO: send some sort of cancelled notification? We have no error code for this
            // but we need to stop any loading screens !
            // Make a cancel callback
            PurchaseFailed("Error " + billingResult.getResponseCode() + " for product id" + id, GALVAREX_ERROR, billingResult.getResponseCode());
            // The debug message is logged only after Unity has been told about the failure.
            Log(billingResult.getDebugMessage());
        }
    }

    // ------------------------------------------------------------------------
    // Purchase Info
    // ------------------------------------------------------------------------

    // -----------------------------------------
    public void QueryPurchases()
    {
        // All checks and the query itself run on the UI thread.
        m_unityActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                QueryPurchasesUIThread();
            }
        });
    }

    // -----------------------------------------
    private void QueryPurchasesUIThread()
    {
        if (m_billingClient == null)
        {
            Log("No billing service");
            PurchaseInfoFailed("No billing service " + "Could not get any purchase information");
            return;
        }

        if (!m_billingClient.isReady())
        {
            Log("Billing service not ready");
            PurchaseInfoFailed("Billing service not ready " + "Could not get any purchase information");
            return;
        }

        // The current support flags are passed to the query, so how many product types it covers
        // depends on what setup recorded.
        final PurchaseQuery query = new PurchaseQuery(m_billingClient, m_iapSupported, m_subsSupported, m_logEnabled);

        query.BeginQuery(new AsyncResult()
        {
            @Override
            public void OnResult(boolean success)
            {
                // Unity gets purchase info only when success is true and at least one of GotIap or
                // GotSubs is true; every other combination sends the same failure message.
                boolean gotIap = query.GotIap();
                boolean gotSubs = query.GotSubs();

                // Everything has completed
                if (gotIap || gotSubs)
                {
                    // If partial fails, it's fine,
                    if (success)
                    {
                        PurchaseInfoReceived(query);
                    }
                    else
                    {
                        PurchaseInfoFailed("Could not get any purchase information");
                    }
                }
                else
                {
                    PurchaseInfoFailed("Could not get any purchase information");
                }
            }
        });
    }

    // -----------------------------------------
    // Process a received purchase query
    private void PurchaseInfoReceived(PurchaseQuery query)
    {
        // Six lists are read from the query: ids, data and signatures, first for purchased items
        // and then for pending ones.
        ArrayList<String> acknowledgedItemIDs = query.GetPurchasedItems();
        ArrayList<String> acknowledgedItemData = query.GetPurchasedData();
        ArrayList<String> acknowledgedItemSig = query.GetPurchasedSignatures();

        ArrayList<String> pendingItemIDs = query.GetPendingItems();
        ArrayList<String> pendingItemData = query.GetPendingData();
        ArrayList<String> pendingItemSignatures = query.GetPendingSignatures();

        // arraylist to array

        String[] acknowledgedItemIDsArr = new String[acknowledgedItemIDs.size()];
        // The array is presized to the list, so toArray fills it in place and returns the same
        // array; an empty list gives an empty array.
        acknowledgedItemIDsArr = acknowledgedItemIDs.toArray(acknowledgedItemIDsArr);

        String[] acknowledgedItemDataArr = new String[acknowledgedItemData.size()];
        acknowledgedItemDataArr = acknowledgedItemData.toArray(acknowledgedItemDataArr);

        String[] acknowledgedItemSigArr = new String[acknowledgedItemSig.size()];
        acknowledgedItemSigArr = acknowledgedItemSig.toArray(acknowledgedItemSigArr);



        String[] pendingItemIDsArr = new String[pendingItemIDs.size()];
        pendingItemIDsArr = pendingItemIDs.toArray(pendingItemIDsArr);

        String[] pendingItemDataArr = new String[pendingItemData.size()];
        pendingItemDataArr = pendingItemData.toArray(pendingItemDataArr);

        String[] pendingItemSignaturesArr = new String[pendingItemSignatures.size()];
        pendingItemSignaturesArr = pendingItemSignatures.toArray(pendingItemSignaturesArr);

        // Passes the converted arrays to the array-based overload, which sends them to Unity.
        PurchaseInfoReceived(acknowledgedItemIDsArr, acknowledgedItemDataArr,acknowledgedItemSigArr, pendingItemIDsArr, pendingItemDataArr,pendingItemSignaturesArr );
    }

    // ------------------------------------------------------------------------
    // Acknowledge / Consume Purchases
    // ------------------------------------------------------------------------

    // -----------------------------------------
    public void Acknowledge(final String purchaseToken, final String productId, final String purchaseId)
    {
        m_unityActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AcknowledgeUIThread(purchaseToken, productId, purchaseId);
            }
        });
    }

    // -----------------------------------------
    private void AcknowledgeUIThread(final String purchaseToken, final String productId, final String purchaseId)
    {
        // The token is checked first because it is the only value the acknowledge request uses; a
        // null or empty token is still echoed back in the failure.
        if (purchaseToken == null || purchaseToken.isEmpty())
        {
            Log("AcknowledgeFailed No or empty purchase token");
            AcknowledgeFailed(purchaseToken, productId, purchaseId);
            return;
        }

        if (m_billingClient == null)
        {
            Log("AcknowledgeFailed Billing client null");
            AcknowledgeFailed(purchaseToken, productId, purchaseId);
            return;
        }
        if (!m_billingClient.isReady())
        {
            Log("AcknowledgeFailed Billing Client not ready");
            AcknowledgeFailed(purchaseToken, productId, purchaseId);
            return;
        }

        // Find the associated sku details object
        ProductDetails productDetails = m_productDetailsList.get(productId);
        // Acknowledging requires the product to be in the cache, so product info must have been
        // fetched, or a re-query made, earlier in the session.
        if (productDetails == null)
        {
            Log("AcknowledgeFailed Unknown product " + productId);
            AcknowledgeFailed(purchaseToken, productId, purchaseId);
            return;
        }

        // Only the purchase token goes into the request; the product id and purchase id exist only
        // to be echoed back to Unity.
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // Asynchronous: only an OK code counts as success, and any other code produces a failure
        // with the same three ids.
        m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
        {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    Log("AcknowledgeSuccess");
                    AcknowledgeSuccess(purchaseToken, productId, purchaseId);
                }
                else
                {
                    Log("AcknowledgeFailed Error response code: " + billingResult.getDebugMessage());
                    AcknowledgeFailed(purchaseToken, productId, purchaseId);
                }
            }
        });
    }

    // -----------------------------------------
    public void Consume(final String purchaseToken, final String productId, final String purchaseId)
    {
        m_unityActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ConsumeUIThread(purchaseToken, productId, purchaseId);
            }
        });
    }

    // -----------------------------------------
    private void ConsumeUIThread(final String purchaseToken, final String productId, final String purchaseId)
    {
        // Same checks in the same order as AcknowledgeUIThread.
        if (purchaseToken == null || purchaseToken.isEmpty())
        {
            Log("ConsumeFailed No or empty purchase token");
            ConsumeFailed(purchaseToken, productId, purchaseId);
            return;
        }

        if (m_billingClient == null)
        {
            Log("ConsumeFailed Billing client null");
            ConsumeFailed(purchaseToken, productId, purchaseId);
            return;
        }
        if (!m_billingClient.isReady())
        {
            Log("ConsumeFailed Billing Client not ready");
            ConsumeFailed(purchaseToken, productId, purchaseId);
            return;
        }

        // Find the associated sku details object
        ProductDetails productDetails = m_productDetailsList.get(productId);
        // As with acknowledge, a product missing from the cache fails here before any billing call
        // is made.
        if (productDetails == null)
        {
            Log("ConsumeFailed Unknown product " + productId);
            ConsumeFailed(purchaseToken, productId, purchaseId);
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // Consuming a one-time purchase lets it be bought again. Only an OK code is treated as
        // success, and the token the callback returns is not used.
        m_billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    Log("ConsumeSuccess");
                    ConsumeSuccess(purchaseToken, productId, purchaseId);
                }
                else
                {
                    Log("ConsumeFailed Error response code: " + billingResult.getDebugMessage());
                    ConsumeFailed(purchaseToken, productId, purchaseId);
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // Verify
    // ------------------------------------------------------------------------

    /// <summary>
    /// Verifies a transaction purchase from Google.
    /// </summary>
    public boolean Verify(String signedData, String signature, String keyString)
    {
        // The signed data is turned into bytes with the platform default charset, which on Android
        // is UTF-8, so it must be the exact JSON string that was signed.
        byte[] message = signedData.getBytes();
        // The signature arrives as Base64 text and is decoded with the default flags before
        // verification.
        byte[] signatureBytes = android.util.Base64.decode(signature.getBytes(), Base64.DEFAULT);

        try
        {
            // GetPublicKey returns null when the key cannot be parsed, and that case is reported
            // as a failed verification.
            PublicKey key = GetPublicKey(keyString);
            if (key == null)
            {
                return false;
            }

            // Verify the signed data with the key provided by google
            Signature sign = Signature.getInstance("SHA1withRSA");
            // The signature is checked with SHA1withRSA over the whole message using the decoded
            // key.
            sign.initVerify(key);
            sign.update(message);

            // Returns exactly the result of verify: true only when the signature matches the data
            // under this key.
            if (sign.verify(signatureBytes))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every checked exception from the crypto calls ends in false, so callers cannot tell
            // a bad key or algorithm apart from a signature mismatch.
            e.printStackTrace();
            return false;
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (SignatureException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    // -----------------------------------------
    public PublicKey GetPublicKey(String keystring)
    {
        PublicKey publicKey = null;
        // The key text is Base64-decoded and read as an X.509 SubjectPublicKeyInfo, the encoding
        // that X509EncodedKeySpec expects.
        byte[] decodedKey = android.util.Base64.decode(keystring, Base64.DEFAULT);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decodedKey);
        try
        {
            // The key is built by an RSA KeyFactory, matching the RSA signature algorithm used in
            // Verify.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(x509KeySpec);
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }
        // Null when the RSA algorithm is unavailable or the key bytes are not a valid X.509 RSA
        // key.
        return publicKey;
    }

    // ------------------------------------------------------------------------
    // New Purchase callback
    // ------------------------------------------------------------------------

    // -----------------------------------------
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList)
    {
        // The success path needs both an OK code and a non-empty list; anything else, including OK
        // with a null or empty list, is reported as a failure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchaseList != null && purchaseList.size() > 0)
        {
            for (int i = 0; i < purchaseList.size(); i++)
            {
                Purchase purchase = purchaseList.get(i);
                // The original JSON and the signature are passed on as a pair so Unity can check
                // them with Verify.
                String msg = purchase.getOriginalJson();
                String signature = purchase.getSignature();

                {
                    // Only PURCHASED and PENDING produce a callback; a purchase in any other state
                    // is skipped silently.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        // The user has purchased
                        PurchaseSuccess(msg, signature);

                    }
                    else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    {
                        // User has initiated a purchase
                        // but the payment has not completed yet
                        PurchasePending(msg, signature);
                    }
                }

            }
        }
        else
        {
            // The message describes the list: null gives "Data Does not Exist", an empty list
            // gives "Empty list", and a non-empty list with a non-OK code gives "Data Exists".
            // Example: a cancelled purchase with a null list sends "Purchase updated code is",
            // then the cancel code, then ". Data Does not Exist".
            String msg = "Data Does not Exist";
            if (purchaseList != null)
            {
                msg = "Data Exists";
                if (purchaseList.size() == 0)
                {
                    msg = "Empty list";
                }
            }

            // GALVAREX_ERROR marks the error code, and the billing response code goes in the last
            // argument.
            PurchaseFailed("Purchase updated code is " + billingResult.getResponseCode() + ". " + msg, GALVAREX_ERROR, billingResult.getResponseCode());
        }
    }

    // ------------------------------------------------------------------------
    // Classes
    // ------------------------------------------------------------------------

    // ----------------------------------------------------------------
    /**
     * Handles the billing service connection initiated via
     * {@link AndroidStore#Init(boolean, String)}
     *
     */
    public class GalvaRexBillingClientStateListener implements BillingClientStateListener
    {
        /**
         * This is a non-static inner class, so its calls to Log, EndRetry and BeginRetry go to the
         * enclosing AndroidStore. InitUIThread constructs it with that same instance.
         */
        public GalvaRexBillingClientStateListener(AndroidStore pAndroidStore)
        {

            m_androidStore = pAndroidStore;
        }

        /**
         * Used only to reach queryBillingSupported; every other call here goes through the
         * enclosing instance.
         */
        private AndroidStore m_androidStore;

        // -----------------------------------------
        @Override
        public void onBillingSetupFinished(BillingResult billingResult)
        {
            Log("Billing service connected");
            // On OK the retry timer is stopped and support is probed, which also notifies Unity.
            // This is the only place that can set the support flags to true.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                // Service connected, stop retrying
                EndRetry();

                m_androidStore.queryBillingSupported();
            }
            else
            {
                // Any code other than OK starts the reconnect timer; if a timer is already
                // running, BeginRetry returns false and the schedule is left unchanged.
                BeginRetry();
            }
        }


        // -----------------------------------------
        @Override
        public void onBillingServiceDisconnected()
        {
            Log("Billing service disconnected");

            // A drop after a successful setup also starts retrying. The support flags keep their
            // last values, so purchases depend on the isReady checks until a reconnect succeeds.
            BeginRetry();
        }
    }
}
