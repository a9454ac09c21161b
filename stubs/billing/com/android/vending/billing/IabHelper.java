/*
 * Stand-in for the Google Play in-app billing helper, which is not part of this project. It keeps
 * one in-memory store for the process and answers unpaid: nothing is owned until the result of its
 * purchase screen is delivered to the activity, and only a test sets prices or makes inventory
 * queries fail. Callbacks come synchronously.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
	private static final String ITEM_ID = "ITEM_ID";

	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
	private static final Map<String, String> sPrices = new HashMap<String, String>();
	private static boolean sQueryFails = false;

	private int mRequestCode;
	private String mSku;
	private String mPayload;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** For tests: the price text of an item's details. */
	public static void setPrice(String sku, String price) {
		sPrices.put(sku, price);
	}

	/** For tests: inventory queries fail from now on. */
	public static void setQueryFails(boolean fails) {
		sQueryFails = fails;
	}

	/** For tests: empties the store. */
	public static void reset() {
		sOwned.clear();
		sPrices.clear();
		sQueryFails = false;
	}

	// The public key would verify signed purchases; this store signs none.
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
		if (sQueryFails) {
			throw new IllegalStateException("Error refreshing inventory (querying owned items).");
		}
		Inventory inventory = new Inventory();
		inventory.mPurchases.putAll(sOwned);
		if (querySkuDetails) {
			for (String sku : moreSkus) {
				if (sPrices.containsKey(sku)) {
					inventory.mSkuDetails.put(sku, new SkuDetails(sPrices.get(sku)));
				}
			}
		}
		return inventory;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inventory = null;
		IabResult result;
		try {
			inventory = queryInventory(querySkuDetails, moreSkus);
			result = new IabResult(0, "Inventory refresh successful.");
		} catch (IllegalStateException e) {
			result = new IabResult(6, e.getMessage());
		}
		listener.onQueryInventoryFinished(result, inventory);
	}

	// Opens the purchase screen; its result comes back through handleActivityResult.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mSku = sku;
		mPayload = extraData;
		mPurchaseListener = listener;
		// The Play helper asks the billing service for a buy intent and starts its IntentSender;
		// this stub starts a plain activity intent with the SKU as an extra.
		act.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra(ITEM_ID, sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		// The Play helper answers a null intent with its own bad-response code and checks the
		// purchase's signature; this stub reads only RESPONSE_CODE and stores the item as owned.
		int response = data != null ? data.getIntExtra(RESPONSE_CODE, -1) : -1;
		if (resultCode != Activity.RESULT_OK && response == 0) {
			response = -1;
		}
		if (response == 0) {
			Purchase purchase = new Purchase(mSku, mPayload);
			sOwned.put(mSku, purchase);
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (sOwned.remove(purchase.getSku()) != null) {
			listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
		} else {
			listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned: " + purchase.getSku()));
		}
	}

	/**
	 * The Play helper also unbinds from the billing service here; this stub only drops the pending
	 * listener.
	 */
	public void dispose() {
		mPurchaseListener = null;
	}
}
