/*
 * Fetches store product details for one product type and turns each result into a JSON string.
 * RequestProductInfo splits the ID array into batches of at most twenty and queues them in
 * m_idsListToCheck. DoRequest takes the first batch and runs Query. The query callback then either
 * calls DoRequest for the next batch or reports the end, so batches run one after another and
 * never in parallel. Both result lists are filled together in each callback and read through the
 * two getters once the end is reported. Calling RequestProductInfo again clears them first.
 */
package com.galvarex;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInformationQuery {
	public static final String RESPONSE_CODE_KEY = "RESPONSE_CODE";
	public static final String DETAILS_LIST_KEY = "DETAILS_LIST";

	// Maximum number of product IDs sent in a single query.
	private static final int MAX_ITEMS_PER_REQUEST = 20;

	private static final String TAG = "ProductInformationQuery";
	
	private boolean m_logEnabled = false;
	private String m_productType = "";

	BillingClient m_billingClient = null;
	private String[] m_productIds = null;
	/**
	 * Queue of ID batches still to query; DoRequest takes them from the front, and an empty queue
	 * in the callback ends the chain.
	 */
	private ArrayList<ArrayList<String>> m_idsListToCheck = new ArrayList<ArrayList<String>>();

	/**
	 * Index-aligned with the JSON list below: entry i of each comes from the same ProductDetails,
	 * because DoRequest appends to both at once.
	 */
	private ArrayList<ProductDetails> m_productDetailsList = new ArrayList<ProductDetails>();
	private ArrayList<String> m_productInfoJsonArrayList = new ArrayList<String>();

	ProductInformationQuery(String productType, BillingClient billingClient, String[] productIds, boolean logEnabled) {
		m_logEnabled = logEnabled;
		m_productType = productType;
		m_billingClient = billingClient;
		m_productIds = productIds;
	}

	public List<ProductDetails> GetProductDetails() {
		return m_productDetailsList;
	}

	/**
	 * A null or empty ID array reports false at once, without any query; otherwise the result is
	 * reported later by the last batch's callback.
	 */
	public void RequestProductInfo(AsyncResult onRequestEnd) {
		if (m_productIds == null) {
			onRequestEnd.OnResult(false);
			return;
		}

		if (m_productIds.length < 1) {
			onRequestEnd.OnResult(false);
			return;
		}
		
		Log("Requesting " + m_productType + " info for " + m_productIds.length + " items");

		m_productDetailsList.clear();
		m_productInfoJsonArrayList.clear();
		ArrayList<String> idsList = new ArrayList<String>();

		m_idsListToCheck.clear();
		// Example with 45 IDs: a batch is flushed at index 19 and index 39 when it reaches 20
		// entries, and at index 44 because it is the last ID, giving batches of 20, 20 and 5.
		for (int id = 0; id < m_productIds.length; id++) {
			idsList.add(m_productIds[id]);

			// Send a query request if we met the maximum items per request or
			// we reached the end of the list.
			if (idsList.size() >= MAX_ITEMS_PER_REQUEST || id >= m_productIds.length - 1) {
				if (idsList.size() > 0) {
					// The batch is copied and a new list started, so each queued batch is
					// independent of the one still being filled.
					ArrayList<String> newList = new ArrayList<String>();
					newList.addAll(idsList);
					m_idsListToCheck.add(newList);
					idsList = new ArrayList<String>();
				}
			}
		}

		Log("Request split into " + m_idsListToCheck.size() + " requests");

		DoRequest(onRequestEnd);
	}

	private void DoRequest(AsyncResult onRequestEnd) {
		if (m_idsListToCheck.size() < 1) {
			onRequestEnd.OnResult(false);
			return;
		}

		// The batch is removed before querying, so the queue size equals the number of batches not
		// yet sent, which the callback uses to decide whether this batch was the last.
		ArrayList<String> idsList = m_idsListToCheck.get(0);
		m_idsListToCheck.remove(0);

		Query(m_productType, idsList, new AsyncResultType<List<ProductDetails>>() {
			@Override
			public void OnResult(List<ProductDetails> productDetails) {
				// A null details list counts as no results for this batch; the chain still moves
				// on to the next batch.
				if (productDetails != null) {
					for (int i = 0; i < productDetails.size(); ++i) {
						ProductDetails productDetail = productDetails.get(i);
						m_productDetailsList.add(productDetail);
						m_productInfoJsonArrayList.add(ConvertProductDetailsToJson(productDetail));
					}
				}

				if (m_idsListToCheck.size() == 0) {
					LogProductInfoList(m_productInfoJsonArrayList);
					// Success means at least one product across all batches returned details; a
					// run where every ID is unknown reports false.
					onRequestEnd.OnResult(m_productInfoJsonArrayList.size() > 0);
				} else {
					DoRequest(onRequestEnd);
				}
			}
		});
	}

	public ArrayList<String> GetProductInfoArrayList() {
		return m_productInfoJsonArrayList;
	}

	private void Query(String productType, ArrayList<String> ids, AsyncResultType<List<ProductDetails>> callback) {
		if (ids != null) {
			Log("Initiating Query for products:");
			ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
			for (String id : ids) {
				Log(id);
				productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(productType).build());				
			}
			QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
					.setProductList(productList)
					.build();
			m_billingClient.queryProductDetailsAsync(queryProductDetailsParams,
				(billingResult, productDetailsResult) -> {
					// Products the store could not fetch are only logged, so the callback receives
					// just the fetched ones.
					if (!productDetailsResult.getUnfetchedProductList().isEmpty()) {
			            Log("Play could not fetch "+ productDetailsResult.getUnfetchedProductList().size() +" product(s): "+ productDetailsResult.getUnfetchedProductList());
			        }
					callback.OnResult(productDetailsResult.getProductDetailsList());
				}
			);
		}
		
	}

	/**
	 * Always returns a JSON object string with productId, type, title and description, plus price
	 * keys chosen by product type. On a JSONException the trace is printed and the keys added so
	 * far are still returned.
	 */
	private static String ConvertProductDetailsToJson(ProductDetails productDetails) {
		JSONObject productItem = new JSONObject();
		try {
			String productType = productDetails.getProductType();

			// Get the product ID
			productItem.put("productId", productDetails.getProductId());

			// Get the product type
			productItem.put("type", productType);

			// Get the product title
			productItem.put("title", productDetails.getTitle());

			// Get the product description
			productItem.put("description", productDetails.getDescription());
			
			// Get the price
			if (productType.equals(BillingClient.ProductType.INAPP)) {
				// In-app products use the one-time offer; price_amount_micros is the price times
				// one million, so 0.99 becomes 990000.
				ProductDetails.OneTimePurchaseOfferDetails priceDetails = productDetails
						.getOneTimePurchaseOfferDetails();
				productItem.put("price", priceDetails.getFormattedPrice());
				productItem.put("price_amount_micros", priceDetails.getPriceAmountMicros());
				productItem.put("price_currency_code", priceDetails.getPriceCurrencyCode());
			} else {
				List<ProductDetails.SubscriptionOfferDetails> subscriptions = productDetails
						.getSubscriptionOfferDetails();
				// With exactly one subscription offer, its first pricing phase supplies the price
				// and the billing period.
				if (subscriptions.size() == 1) {
					ProductDetails.SubscriptionOfferDetails sub = subscriptions.get(0);
					ProductDetails.PricingPhase phase = sub.getPricingPhases().getPricingPhaseList().get(0);
					productItem.put("price", phase.getFormattedPrice());
					productItem.put("price_amount_micros", phase.getPriceAmountMicros());
					productItem.put("price_currency_code", phase.getPriceCurrencyCode());
					productItem.put("subscriptionPeriod", phase.getBillingPeriod());
				} else if (subscriptions.size() == 2) {
					// With two offers only the first is read. pricePhaseIndex points at the phase
					// after the introductory one: with phases [free, intro, recurring] the trial
					// comes from 0, intro from 1 and price from 2; with [intro, recurring] intro
					// comes from 0 and price from 1.
					int pricePhaseIndex = 1;

					ProductDetails.SubscriptionOfferDetails sub = subscriptions.get(0);

					List<ProductDetails.PricingPhase> phases = sub.getPricingPhases().getPricingPhaseList();
					ProductDetails.PricingPhase phase = phases.get(0);
					// A zero-price first phase is stored as the free trial period, and the next
					// phase becomes the candidate.
					if (phase.getPriceAmountMicros() == 0) {
						productItem.put("freeTrialPeriod", phase.getBillingPeriod());
						pricePhaseIndex++;
						phase = phases.get(1);
					}

					// A phase that does not recur forever is treated as the introductory price,
					// and the phase at pricePhaseIndex becomes the candidate for the regular
					// price.
					if (phase.getRecurrenceMode() != ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
						productItem.put("introductoryPrice", phase.getFormattedPrice());
						productItem.put("introductoryPriceAmountMicros", phase.getPriceAmountMicros());
						productItem.put("introductoryPricePeriod", phase.getBillingPeriod());
						productItem.put("introductoryPriceCycles", phase.getBillingCycleCount());
						phase = phases.get(pricePhaseIndex);
					}

					// Only an infinitely recurring phase is written as the regular price;
					// otherwise only an error is logged and no price keys are added.
					if (phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
						productItem.put("price", phase.getFormattedPrice());
						productItem.put("price_amount_micros", phase.getPriceAmountMicros());
						productItem.put("price_currency_code", phase.getPriceCurrencyCode());
						productItem.put("subscriptionPeriod", phase.getBillingPeriod());
					} else {
						Log.e(TAG, productDetails.getProductId() + ": Invalid subscription setup! Too many pricing phase! Not backwards compatible!");
					}
				} else {
					// Offer counts other than one or two add no price keys and only log an error.
					Log.e(TAG, productDetails.getProductId() + ": Invalid subscription setup! Not backwards compatible!" );
				}
			}

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return productItem.toString();
	}

	/**
	 * Prints each JSON string, and only when logging is enabled.
	 */
	private void LogProductInfoList(ArrayList<String> productInfoList) {
		if (!m_logEnabled) {
			return;
		}

		Log("productDetails contents: ");
		if (productInfoList == null) {
			Log("Null productDetails");
			return;
		}

		for(String item : productInfoList) {
			Log(item);
		}
	}
	
	private void Log(String message) {
		if (m_logEnabled) {
			android.util.Log.d(TAG, message);
		}
	}
	
}
