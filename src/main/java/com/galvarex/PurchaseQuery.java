/*
 * Collects owned and pending purchases across in-app and subscription products by running one
 * PurchaseInformationQuery per supported type and merging their results. BeginQuery resets the six
 * result lists, starts the supported requests and counts their callbacks down in a shared counter.
 * The callback that brings the counter to zero calls Complete. Complete copies a type's lists only
 * if that type's request succeeded, then reports success if either one did. The getters return the
 * merged lists and the per-type flags after that report.
 */
package com.galvarex;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseQuery {
	/**
	 * Set in each request's callback; Complete merges a type's lists only when its flag is true.
	 */
	private boolean m_gotIap = false;
	private boolean m_gotSubs = false;

	private boolean m_iapSupported = false;
	private boolean m_subsSupported = false;

	private boolean m_logEnabled = false;

	private BillingClient m_billingClient = null;
	// Purchased items returned by the request
	ArrayList<String> m_purchasedItems = new ArrayList<String>();
	// Purchased data returned by the request
	ArrayList<String> m_purchasedData = new ArrayList<String>();
	// Purchased data signatures returned by the request
	ArrayList<String> m_purchasedSignature = new ArrayList<String>();

	// Pending purchased items returned by the request
	ArrayList<String> m_pendingItems = new ArrayList<String>();
	// Pending purchased data returned by the request
	ArrayList<String> m_pendingData = new ArrayList<String>();
	// Pending purchased data signatures returned by the request
	ArrayList<String> m_pendingSignature = new ArrayList<String>();
	
	public PurchaseQuery(
		BillingClient billingClient,
		boolean iapSupported,
		boolean subsSupported,
		boolean logEnabled) {
			m_billingClient = billingClient;
			m_gotIap = false;
			m_gotSubs = false;
			m_iapSupported = iapSupported;
			m_subsSupported = subsSupported;
			m_logEnabled = logEnabled;
		}
	
	public void BeginQuery(AsyncResult onQueryEnd) {
		// New lists replace the old ones rather than clearing them, so lists handed out by the
		// getters for an earlier query keep their contents.
		m_purchasedItems = new ArrayList<String>();
		m_purchasedData = new ArrayList<String>();
		m_purchasedSignature = new ArrayList<String>();
		m_pendingItems = new ArrayList<String>();
		m_pendingData = new ArrayList<String>();
		m_pendingSignature = new ArrayList<String>();
		
		final PurchaseInformationQuery iapQuery = new PurchaseInformationQuery(BillingClient.ProductType.INAPP, m_billingClient, m_logEnabled);
		final PurchaseInformationQuery subsQuery = new PurchaseInformationQuery(BillingClient.ProductType.SUBS, m_billingClient, m_logEnabled);

		// Number of requests still waiting for a result
		final int[] toAwait = {0};
		// The count lives in a one-element array so the anonymous callbacks can change it, since
		// captured locals must be effectively final. With both types supported it starts at 2, and
		// the second callback to arrive triggers Complete.
		if (m_iapSupported) toAwait[0] = 1;
		if (m_subsSupported) toAwait[0] += 1;

		if (m_iapSupported) {
			iapQuery.RequestPurchaseInfo(new AsyncResult() {
				@Override
				public void OnResult(boolean isCompleted) {
					toAwait[0] -= 1;
					m_gotIap = isCompleted;
					if (toAwait[0] == 0) {
						Complete(iapQuery, subsQuery, onQueryEnd);
					}
				}
			});
		}

		if (m_subsSupported) {
			subsQuery.RequestPurchaseInfo(new AsyncResult() {
				@Override
				public void OnResult(boolean isCompleted) {
					toAwait[0] -= 1;
					m_gotSubs = isCompleted;
					if (toAwait[0] == 0) {
						Complete(iapQuery, subsQuery, onQueryEnd);
					}					
				}
			});
		}
	}

	/**
	 * In-app results are appended before subscription results, so in-app entries come first in
	 * each merged list. Item, data and signature lists stay index-aligned because each source's
	 * three lists are appended together.
	 */
	private void Complete(PurchaseInformationQuery iapQuery, PurchaseInformationQuery subsQuery, AsyncResult onQueryEnd) {

		if (m_gotIap) {
			m_purchasedItems.addAll(iapQuery.GetOwnedPurchasedItemsArray());
			m_purchasedData.addAll(iapQuery.GetOwnedPurchasedDataArray());
			m_purchasedSignature.addAll(iapQuery.GetOwnedDataSignatureArray());
			m_pendingItems.addAll(iapQuery.GetPendingPurchasedItemsArray());
			m_pendingData.addAll(iapQuery.GetPendingPurchasedDataArray());
			m_pendingSignature.addAll(iapQuery.GetPendingDataSignatureArray());
		}	
			
		if (m_gotSubs) {
			m_purchasedItems.addAll(subsQuery.GetOwnedPurchasedItemsArray());
			m_purchasedData.addAll(subsQuery.GetOwnedPurchasedDataArray());
			m_purchasedSignature.addAll(subsQuery.GetOwnedDataSignatureArray());
			m_pendingItems.addAll(subsQuery.GetPendingPurchasedItemsArray());
			m_pendingData.addAll(subsQuery.GetPendingPurchasedDataArray());
			m_pendingSignature.addAll(subsQuery.GetPendingDataSignatureArray());
		}

		// True if at least one type's request succeeded, even if the other failed.
		onQueryEnd.OnResult(m_gotIap || m_gotSubs);
	}

	public boolean GotIap() {
		return m_gotIap;
	}
	public boolean GotSubs() {
		return m_gotSubs;
	}
	
	public ArrayList<String> GetPurchasedItems() {
		return m_purchasedItems;
	}
	public ArrayList<String> GetPurchasedData() {
		return m_purchasedData;
	}
	public ArrayList<String> GetPurchasedSignatures() {
		return m_purchasedSignature;
	}

	public ArrayList<String> GetPendingItems() {
		return m_pendingItems;
	}
	public ArrayList<String> GetPendingData() {
		return m_pendingData;
	}
	public ArrayList<String> GetPendingSignatures() {
		return m_pendingSignature;
	}

	/**
	 * Parses each owned purchase JSON in order and returns the first whose productId field equals
	 * productId. Returns an empty string when nothing matches, and also as soon as any entry fails
	 * to parse, without checking later entries.
	 */
	public String GetPurchaseDataForProduct(String productId) {
		for (String purchaseData : m_purchasedData) {
			JSONObject e = null;
			try {
				e = new JSONObject(purchaseData);
			} catch(JSONException ex) {
				ex.printStackTrace();
				return "";
			}
			String prodId = e.optString("productId", "");
			if (prodId.equals(productId)) {
				return purchaseData;
			}
		}
		return "";
	}
}
