/*
 * Asks the billing client for the purchases of one product type and sorts them into owned and
 * pending groups. Each group is kept as three index-aligned string lists: raw purchase JSON,
 * signature and first product ID. RequestPurchaseInfo fills these lists in the asynchronous
 * callback and then reports through the AsyncResult, and the getters are read after that report.
 * Nothing clears the lists, so results from repeated calls accumulate; PurchaseQuery creates new
 * instances for each query.
 */
package com.galvarex;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class PurchaseInformationQuery {
	private static final String TAG = "PurchaseInformationQ";
	
	private boolean m_logEnabled = false;
	private String m_productType = "";

	BillingClient m_billingClient = null;	
	
	/**
	 * Purchases from the callback split by state; null entries and purchases in any other state
	 * are dropped.
	 */
	private List<Purchase> m_purchasedItems = new ArrayList<Purchase>();
	private List<Purchase> m_pendingItems = new ArrayList<Purchase>();
	
	/**
	 * Entry i of each owned list belongs to the same purchase, in the order the library returned
	 * them.
	 */
	private ArrayList<String> m_ownedPurchaseDataList = new ArrayList<String>();
	private ArrayList<String> m_ownedPurchaseSignatureList = new ArrayList<String>();
	private ArrayList<String> m_ownedPurchasedItemList = new ArrayList<String>();

	/**
	 * Same alignment as the owned lists, for purchases in the pending state.
	 */
	private ArrayList<String> m_pendingPurchaseDataList = new ArrayList<String>();
	private ArrayList<String> m_pendingPurchaseSignatureList = new ArrayList<String>();
	private ArrayList<String> m_pendingPurchasedItemList = new ArrayList<String>();

	PurchaseInformationQuery(String   productType, 
							 BillingClient billingClient, 
							 boolean  logEnabled) {
		m_logEnabled = logEnabled;
		m_productType = productType;
		m_billingClient = billingClient;
	}

	public void RequestPurchaseInfo(AsyncResult onRequestEnd) {
		Log("Requesting " + m_productType + " owned and pending items");

		QueryPurchasesParams params = QueryPurchasesParams
			.newBuilder()
			.setProductType(m_productType)
			.build();

		m_billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
			// Any response code other than OK logs the library's debug message and reports false,
			// leaving every list unchanged.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				if (purchases != null && purchases.size() > 0) {
					for (int i = 0; i < purchases.size(); ++i) {
						Purchase purchase = purchases.get(i);
						if(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
							m_purchasedItems.add(purchase);
						} else if(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
							m_pendingItems.add(purchase);
						}
					}
				}
				if (m_purchasedItems == null && m_pendingItems == null) {
					onRequestEnd.OnResult(false);
					return;
				}
	
				for (int i = 0; i < m_purchasedItems.size(); ++i) {
					Purchase purchase = m_purchasedItems.get(i);
					m_ownedPurchaseDataList.add(purchase.getOriginalJson());
					m_ownedPurchaseSignatureList.add(purchase.getSignature());
					// Only the first product ID of each purchase is kept, even when a purchase
					// covers several products.
					m_ownedPurchasedItemList.add(purchase.getSkus().get(0));
				}

				for (int i = 0; i < m_pendingItems.size(); ++i) {
					Purchase purchase = m_pendingItems.get(i);
					m_pendingPurchaseDataList.add(purchase.getOriginalJson());
					m_pendingPurchaseSignatureList.add(purchase.getSignature());
					m_pendingPurchasedItemList.add(purchase.getSkus().get(0));
				}
	
				// An OK response reports true even when nothing was found, so true with empty
				// lists means nothing owned or pending.
				onRequestEnd.OnResult(true);
			} else {
				Log(billingResult.getDebugMessage());
				onRequestEnd.OnResult(false);
			}
		});
	}
	
	public ArrayList<String> GetOwnedPurchasedItemsArray() {
		return m_ownedPurchasedItemList;
	}
	
	public ArrayList<String> GetOwnedPurchasedDataArray() {
		return m_ownedPurchaseDataList;
	}
	
	public ArrayList<String> GetOwnedDataSignatureArray() {
		return m_ownedPurchaseSignatureList;
	}

	public ArrayList<String> GetPendingPurchasedItemsArray() {
		return m_pendingPurchasedItemList;
	}
	
	public ArrayList<String> GetPendingPurchasedDataArray() {
		return m_pendingPurchaseDataList;
	}
	
	public ArrayList<String> GetPendingDataSignatureArray() {
		return m_pendingPurchaseSignatureList;
	}

	private void Log(String message) {
		if (m_logEnabled) {
			android.util.Log.d(TAG, message);
		}
	}
}
