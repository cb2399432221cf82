/*
 * Passes billing results from Java to a Unity game object. Each result callback wraps its
 * arguments in a holder and puts it on a queue kept only for that kind of result, then sends the
 * game object a message naming the event. The game answers by calling the matching Get method,
 * which reads the same queue. Data always goes onto its queue before the message is sent, so the
 * payload is already waiting when the game handles the message. The support notifications carry no
 * data and only send a message. The code getters let the game compare billingResponse values with
 * the library's constants.
 */
package com.galvarex;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

public class AndroidStoreInterface
{
    /**
     * gameObjectName_ is the Unity object that receives every message from SendRequest. store_ is
     * used only to log what was sent. One queue is created per kind of result, so results of
     * different kinds never share a queue.
     */
    public AndroidStoreInterface(String gameObjectName_, AndroidStore store_)
    {
        m_gameObjectName = gameObjectName_;
        m_store = store_;
        m_purchasesInfo = new LockedQueue<PurchasesInfoHolder>();
        m_pendingInfo = new LockedQueue<PurchasesInfoHolder>();

        m_productInfo = new LockedQueue<ProductInfoHolder>();
        m_productInfoFailedMessages = new LockedQueue<String>();

        m_purchaseFailedData = new LockedQueue<String>();

        m_singlePurchases = new LockedQueue<SinglePurchaseDataHolder>();
        m_pendingPurchases = new LockedQueue<SinglePurchaseDataHolder>();

        m_purchaseInfoFailedMessages = new LockedQueue<String>();
    
        
        m_consumeFailedData = new LockedQueue<ConsumeHolder>();
        m_acknowledgeFailedData = new LockedQueue<ConsumeHolder>();
        m_consumeData = new LockedQueue<ConsumeHolder>();
        m_acknowledgeData = new LockedQueue<ConsumeHolder>();
    }
    
    /**
     * Both product lists go into one holder, so a single GetProductInfo call returns the in-app
     * and subscription lists together.
     */
    public void ProductInfoReceived(ArrayHolder iapProducts, ArrayHolder subsProducts)
    {
        ProductInfoHolder infoHolder = new ProductInfoHolder(iapProducts, subsProducts);
        m_productInfo.Put(infoHolder);
        SendRequest("RequestProductInfoReceived");
    }
    
    public ProductInfoHolder GetProductInfo()
    {
        return m_productInfo.Get();
    }
    
    public void ProductInfoFailed(String message)
    {
        m_productInfoFailedMessages.Put(message);
        SendRequest("RequestProductInfoFailed");
    }
    
    public String GetProductInfoFailedMessage()
    {
        return m_productInfoFailedMessages.Get();
    }
    
    /**
     * Packs the three values into one JSON-like string, because the queue and the getter carry a
     * single String. The numbers appear as quoted strings: message "x", error 3, billingResponse 7
     * gives { "message":"x", "error":"3", "billingResponse":"7"}.
     */
    public void PurchaseFailed(String message, int error, int billingResponse) 
    {
        String report = "{ \"message\":\"" + message + "\", \"error\":\"" + error + "\", \"billingResponse\":\"" + billingResponse +"\"}";
        m_purchaseFailedData.Put(report);
        SendRequest("RequestPurchaseFailed");
    }
    
    public String GetPurchaseFailedData()
    {
        return m_purchaseFailedData.Get();
    }
    
    /**
     * Success and pending results use the same holder type but separate queues and separate
     * messages. A pending purchase is therefore never read through GetSinglePurchaseData.
     */
    public void PurchaseSuccess(String purchaseData, String dataSignature) 
    {
        SinglePurchaseDataHolder successHolder = new SinglePurchaseDataHolder(purchaseData, dataSignature);
        m_singlePurchases.Put(successHolder);
        SendRequest("RequestPurchaseSuccess");
    }
    
    public void PurchasePending(String purchaseData, String dataSignature) 
    {
        SinglePurchaseDataHolder pendingHolder = new SinglePurchaseDataHolder(purchaseData, dataSignature);
        m_pendingPurchases.Put(pendingHolder);
        SendRequest("RequestPurchasePending");
    }

    public SinglePurchaseDataHolder GetSinglePurchaseData()
    {
        return m_singlePurchases.Get();
    }

    public SinglePurchaseDataHolder GetPendingPurchaseData()
    {
        return m_pendingPurchases.Get();
    }
    
    /**
     * The four support notifications queue nothing; the message name alone is the result.
     */
    public void OnIAPSupported() 
    {
        SendRequest("RequestOnIAPSupported");
    }
    
    public void OnSubsSupported() 
    {
        SendRequest("RequestOnSubsSupported");
    }
    
    public void OnIAPNotSupported() 
    {
        SendRequest("RequestOnIAPNotSupported");
    }
    
    public void OnSubsNotSupported() 
    {
        SendRequest("RequestOnSubsNotSupported");
    }

    /**
     * Fills two queues and then sends one message. Its handler reads both GetPurchasesInfo and
     * GetPendingInfo to get the owned and pending sets from the same report.
     */
    public void PurchaseInfoReceived(ArrayHolder purchaseItemList, ArrayHolder purchaseDataList, ArrayHolder purchaseSignatureList
        , ArrayHolder pendingItemList, ArrayHolder pendingDataList, ArrayHolder pendingSignatureList) 
    {
        PurchasesInfoHolder purchaseList = new PurchasesInfoHolder(purchaseItemList, purchaseDataList, purchaseSignatureList);
        PurchasesInfoHolder pendingList = new PurchasesInfoHolder(pendingItemList, pendingDataList, pendingSignatureList);
        m_purchasesInfo.Put(purchaseList);
        m_pendingInfo.Put(pendingList);
        SendRequest("RequestPurchaseInfoReceived");
    }
    
    public PurchasesInfoHolder GetPurchasesInfo()
    {
        return m_purchasesInfo.Get();
    }

    public PurchasesInfoHolder GetPendingInfo()
    {
        return m_pendingInfo.Get();
    }
    
    public void PurchaseInfoFailed(String message)
    {
        m_purchaseInfoFailedMessages.Put(message);
        SendRequest("RequestPurchaseInfoFailed");
    }
    
    public String GetPurchaseInfoFailedMessage()
    {
        return m_purchaseInfoFailedMessages.Get();
    }
    
    /**
     * ConsumeHolder is reused for consume and acknowledge outcomes, both success and failure. The
     * queue and the message name are what tell the four cases apart.
     */
    public void ConsumeFailed(String purchaseToken, String productId, String transactionId)
    {
        ConsumeHolder holder = new ConsumeHolder(purchaseToken, productId, transactionId);
        m_consumeFailedData.Put(holder);
        SendRequest("RequestConsumeFailed");
    }
    
    public ConsumeHolder GetConsumeFailedData()
    {
        return m_consumeFailedData.Get();
    }
    
    public void ConsumeSuccess(String purchaseToken, String productId, String transactionId)
    {
        ConsumeHolder holder = new ConsumeHolder(purchaseToken, productId, transactionId);
        m_consumeData.Put(holder);
        SendRequest("RequestConsumeSuccess");
    }
    
    public ConsumeHolder GetConsumeData()
    {
        return m_consumeData.Get();
    }
    
    public void AcknowledgeFailed(String purchaseToken, String productId, String transactionId)
    {
        ConsumeHolder holder = new ConsumeHolder(purchaseToken, productId, transactionId);
        m_acknowledgeFailedData.Put(holder);
        SendRequest("RequestAcknowledgeFailed");
    }
    
    public ConsumeHolder GetAcknowledgeFailedData()
    {
        return m_acknowledgeFailedData.Get();
    }
    
    public void AcknowledgeSuccess(String purchaseToken, String productId, String transactionId)
    {
        ConsumeHolder holder = new ConsumeHolder(purchaseToken, productId, transactionId);
        m_acknowledgeData.Put(holder);
        SendRequest("RequestAcknowledgeSuccess");
    }
    
    public ConsumeHolder GetAcknowledgeData()
    {
        return m_acknowledgeData.Get();
    }

    /**
     * The billing response codes, handed to the game so it can compare billingResponse values
     * without hardcoding numbers.
     */
    public int GetOKCode()
    {
        return BillingClient.BillingResponseCode.OK;
    }

    public int GetUserCancelledCode()
    {
        return BillingClient.BillingResponseCode.USER_CANCELED;
    }

    public int GetServiceUnavailableCode()
    {
        return BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
    }
    
    public int GetUserBillingUnavailableCode()
    {
        return BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
    }
    
    public int GetItemUnavailableCode()
    {
        return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
    }
    
    public int GetUserDeveloperErrorCode()
    {
        return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
    }
    
    public int GetErrorCode()
    {
        return BillingClient.BillingResponseCode.ERROR;
    }
    
    public int GetItemAlreadyOwnedCode()
    {
        return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
    }
    
    public int GetItemNotOwnedCode()
    {
        return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
    }

    public int GetServiceDisconnectedCode()
    {
        return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
    }
    
    public int GetFeatureNotSupportedCode()
    {
        return BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
    }
    
    public int GetServiceTimeoutCode()
    {
        return BillingClient.BillingResponseCode.SERVICE_TIMEOUT;
    }
    
    /**
     * The message argument is always empty, because the payload goes through the queues rather
     * than through UnitySendMessage.
     */
    private void SendRequest(String request)
    {
        UnityPlayer.UnitySendMessage(m_gameObjectName, request, "");
        m_store.Log("Sent Unity Message \"" + request + "\" to game object \"" + m_gameObjectName);
    }
        
    /**
     * Groups the three lists passed together to PurchaseInfoReceived. It is an inner, non-static
     * class, so it can only be created through an AndroidStoreInterface instance.
     */
    public class PurchasesInfoHolder
    {
        private ArrayHolder m_purchaseItemList;
        private ArrayHolder m_purchaseDataList;
        private ArrayHolder m_purchaseSignatureList;
        
        public PurchasesInfoHolder(ArrayHolder purchaseItemList_, ArrayHolder purchaseDataList_, ArrayHolder purchaseSignatureList_)
        {
            m_purchaseItemList = purchaseItemList_;
            m_purchaseDataList = purchaseDataList_;
            m_purchaseSignatureList = purchaseSignatureList_;
        }
        
        public ArrayHolder GetPurchaseItemList()
        {
            return m_purchaseItemList;
        }
        
        public ArrayHolder GetPurchaseDataList()
        {
            return m_purchaseDataList;
        }

        public ArrayHolder GetPurchaseSignatureList()
        {
            return m_purchaseSignatureList;
        }
    }

    /**
     * Holds one purchase's data string and its signature. It is used for both completed and
     * pending purchases.
     */
    public class SinglePurchaseDataHolder
    {
        private String m_purchaseData;
        private String m_dataSignature;
        
        public SinglePurchaseDataHolder(String purchaseData_, String dataSignature_)
        {
            m_purchaseData = purchaseData_;
            m_dataSignature = dataSignature_;
        }
        
        public String GetPurchaseData()
        {
            return m_purchaseData;
        }
        
        public String GetDataSignature()
        {
            return m_dataSignature;
        }
    }
    
    /**
     * Holds the in-app and subscription product lists from a single product query.
     */
    public class ProductInfoHolder
    {
        private ArrayHolder m_iap;
        private ArrayHolder m_subs;
        
        public ProductInfoHolder(ArrayHolder iap_, ArrayHolder subs_)
        {
            m_iap = iap_;
            m_subs = subs_;
        }
        
        public ArrayHolder GetIap()
        {
            return m_iap;
        }
        
        public ArrayHolder GetSubs()
        {
            return m_subs;
        }
    }
    
    /**
     * Identifies one consume or acknowledge outcome by purchase token, product id and transaction
     * id.
     */
    public class ConsumeHolder
    {
        private String m_purchaseToken;
        private String m_productId;
        private String m_transactionId;
        
        public ConsumeHolder(String purchaseToken, String productId, String transactionId)
        {
            m_purchaseToken = purchaseToken;
            m_productId = productId;
            m_transactionId = transactionId;
        }
        
        public String GetPurchaseToken()
        {
            return m_purchaseToken;
        }
        
        public String GetProductId()
        {
            return m_productId;
        }
        
        public String GetTransactionId()
        {
            return m_transactionId;
        }
    }
    
    /**
     * Each queue below is filled by exactly one callback and announced by exactly one message
     * name.
     */
    private LockedQueue<PurchasesInfoHolder> m_purchasesInfo;
    private LockedQueue<PurchasesInfoHolder> m_pendingInfo;

    private LockedQueue<ProductInfoHolder> m_productInfo;
    private LockedQueue<String> m_productInfoFailedMessages;
    
    private LockedQueue<String> m_purchaseFailedData;
    
    private LockedQueue<SinglePurchaseDataHolder> m_singlePurchases;
    private LockedQueue<SinglePurchaseDataHolder> m_pendingPurchases;
    
    private LockedQueue<String> m_purchaseInfoFailedMessages;
    
    private LockedQueue<ConsumeHolder> m_consumeFailedData;
    private LockedQueue<ConsumeHolder> m_acknowledgeFailedData;
    private LockedQueue<ConsumeHolder> m_consumeData;
    private LockedQueue<ConsumeHolder> m_acknowledgeData;
    
    private String m_gameObjectName;
    private AndroidStore m_store;
}
