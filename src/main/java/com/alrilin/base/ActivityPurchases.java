/*
 * Wraps in-app billing for a subclass activity that supplies the public key and receives purchase
 * outcomes through purchaseResult. initInAppBilling records the store name and SKU list. For any
 * store other than "Amazon", it builds an IabHelper on the UI thread, and the helper's setup
 * starts an asynchronous inventory query. The inventory kept from that query backs ownership
 * checks, price lookup and the connection status. requestStoreItemPurchase starts a purchase or a
 * consumption, onActivityResult hands the store's answer back to the helper, and the purchase and
 * consume listeners turn the outcome into a 0, 1 or 2 code for purchaseResult.
 */
package com.alrilin.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ActivityPurchases extends ActivityBase {
	private static String TAG = "ShineInApps";

	/**
	 * Request code passed with every purchase launch, so the returned activity result can be
	 * matched to it.
	 */
	static final int RC_REQUEST = 10001; // identifies our purchase request.

	/**
	 * SKUs used for the inventory and price queries; filled only by the first initInAppBilling
	 * call.
	 */
	public List<String> mPurchasableItemIds = new ArrayList<String>();
	public List<String> mAmazonOwnedItems = new ArrayList<String>();

	/**
	 * Null until initIabHelper runs, and set back to null when setup or the inventory query fails;
	 * requestStoreItemPurchase reports 0 while it is null.
	 */
	protected IabHelper mIabHelper = null;
	public String mWhichInAppStore = null;

	/**
	 * Response code from the last activity result's RESPONSE_CODE extra, or -1 when there was no
	 * data; the purchase listener reads it on failure. It is static, so every instance shares it.
	 */
	protected static int msPurchaseResultHint = 0;

	private Inventory mInventory = null;

	public boolean mItemStoreAvailable = false;
	/**
	 * Text of the last inventory query result, kept on success and on failure;
	 * isItemStoreConnected shows it once in a dialog and then clears it.
	 */
	public String inventoryResult = null;

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// Inventory and status are stored before the failure check, so a failed query still
			// leaves its result text for isItemStoreConnected.
			mInventory = inventory;
			inventoryResult = result.toString();
			mItemStoreAvailable = (mInventory != null);

			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				// On failure the helper is disposed and dropped, so later purchase requests return
				// 0 and initIabHelper can build a new one.
				mIabHelper.dispose();
				mIabHelper = null;
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// A leftover test purchase is only logged here; nothing is consumed.
			Purchase fakePurchase = inventory.getPurchase(SKU_FAKE);
			if (fakePurchase != null) {
				Log.d(TAG, "Consuming fake purchase from last time.");
			}

			Log.d(TAG, "Initial inventory query finished.");
		}
	};

	// Callback for when a consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			int res;
			// Success reports 1 for the SKU and failure reports 0, so a consumable counts as
			// delivered only once its consumption is done.
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");

				res = purchaseResult(1, purchase.getSku());
			} else {
				Log.e(TAG, "Error while consuming: " + result);

				res = purchaseResult(0, purchase.getSku());
			}
			Log.i(TAG, "purchaseResult callback returned " + res);
			Log.d(TAG, "End of consumption flow.");
		}
	};

	protected final String SKU_CONSUMABLE = "leet_potion";
	protected final String SKU_FAKE = "android.test.purchased"; // test

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished. Purchase: " + purchase
					+ ", result: " + result);

			if (result.isFailure()) {
				Log.d(TAG, "\ufffdError purchasing: \ufffd" + result);
				// A failure whose activity result carried response code 1 is reported as 2, and
				// anything else as 0; for example, RESPONSE_CODE 1 gives purchaseResult(2, sku).
				// Without a Purchase the SKU is reported as "unknown".
				purchaseResult(
						msPurchaseResultHint == 1 ? 2 : 0,
						purchase != null ? purchase.getSku() : "unknown");
				return;
			}

			int res;

			// The developer payload holds "true" or "false" from requestStoreItemPurchase, so only
			// purchases launched as consumable are consumed. Their result comes later from
			// mConsumeFinishedListener, which is why these branches return without reporting.
			if (purchase.getSku().equals(SKU_FAKE)) {
				// Check if it was consumable, in which case consume immediately.
				Log.d(TAG, "Consuming fake purchase.");
				if (purchase.getDeveloperPayload().equals("true")) {
					mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
					return;
				} else {
					Log.d(TAG,
							"Didn't consume fake purchase due to it being non-consumable.");
				}

			} else if (purchase.getDeveloperPayload().equals("true")) {
				// Consume consumable.
				Log.d(TAG, "Consuming consumable.");
				mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;
			}

			// Non-consumables, including a non-consumable test purchase, are reported as 1
			// straight away.
			res = purchaseResult(1, purchase.getSku());
			Log.i(TAG, "purchaseResult callback returned " + res);
		}
	};

	/**
	 * Key handed to the IabHelper constructor when billing is set up.
	 */
	protected abstract String getPublicKey();
		
	public String mRequestId = null; 
	public String mItemId = null;

	public boolean isSandboxMode = true;

	// result: 1 = success, 0 = failure, 2 = already owned
	public abstract int purchaseResult(int result, String itemId);

	public ActivityPurchases() {
		mRequestId = null;
		mItemId = null;
	}

	// Store name from the "InAppStore" meta-data; Amazon devices always use
	// Amazon, otherwise Google is the default.
	public String getInAppStoreName() {
		String metaDataProp = null;

		// Missing meta-data is turned into NameNotFoundException, so it lands in the same handler
		// and leaves metaDataProp null.
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				throw new PackageManager.NameNotFoundException(
						"ApplicationInfo.metaData is null");
			}
			metaDataProp = ai.metaData.getString("InAppStore");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// "auto" in any letter case counts as unset, so it falls through to the default.
		if (metaDataProp != null
				&& metaDataProp.toLowerCase(Locale.US).equals("auto")) {
			metaDataProp = null;
		}

		String prop;
		// A device whose manufacturer is "Amazon" wins over the meta-data, then comes the
		// meta-data, then "Google"; for example, meta-data "Auto" on another device gives
		// "Google".
		if (Build.MANUFACTURER.equals("Amazon")) {
			prop = "Amazon";
		} else if (metaDataProp != null) {
			prop = metaDataProp;
		} else {
			prop = "Google";
		}

		return prop;

	}

	private void initIabHelper() {
		// Refuses to build a second helper, because the field is set before setup finishes and
		// stays set while the helper connects.
		if (mIabHelper != null) {
			Log.e("InAppBilling", "Already initialized or attempting to connect.");
			return;
		}

		mIabHelper = new IabHelper(this, getPublicKey());
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
					// Setup failure drops the helper, so purchase requests report no store.
					mIabHelper = null;
				} else {
					Log.d(TAG, "Setup successful. Querying inventory.");
					// Passing true also fetches SKU details, which getItemPurchasePrice reads
					// prices from.
					mIabHelper.queryInventoryAsync(true, mPurchasableItemIds,
							mGotInventoryListener);
				}
			}
		});
	}

	protected void initInAppBilling(String[] itemSkus, String sStoreName) {

		// Runs only on the first call; later calls, even with another store name, change nothing.
		if (mWhichInAppStore == null) {
			mWhichInAppStore = sStoreName;

			for (String sku : itemSkus) {
				// Keeps SKUs whose first character can appear in a Java identifier. For the
				// "Amazon" store at most 30 are kept, so with 35 valid SKUs the last 5 are
				// dropped.
				if (Character.isJavaIdentifierPart(sku.charAt(0))) {
					if (!mWhichInAppStore.equals("Amazon")
							|| mPurchasableItemIds.size() < 30) {
						mPurchasableItemIds.add(sku);
					}
				}
			}

			boolean isAmazon = mWhichInAppStore.equals("Amazon");

			// Only non-Amazon stores get an IabHelper, created on the UI thread.
			if (!isAmazon) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initIabHelper();
					}
				});
			}
		}
	}

	public boolean isItemStoreConnected() {
		// When the store is unavailable, the stored inventory result is shown once in a dialog and
		// then cleared, so repeated polling doesn't stack dialogs.
		if (!mItemStoreAvailable) {
			if (inventoryResult != null) {
				final String msg = inventoryResult;
				inventoryResult = null;

				final ActivityPurchases purchases = this;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(purchases);
						builder.setMessage(msg).setTitle("In-app store error...")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
			
						AlertDialog infoDialog = builder.create();
						infoDialog.show();
					}
				});
			}
		}

		return mItemStoreAvailable;
	}

	public boolean doesInventoryHaveItem(String sku) {
		boolean result;

		// False whenever no inventory has been received yet.
		if (mInventory != null) {
			result = mInventory.hasPurchase(sku);
		} else {
			result = false;
		}

		return result;
	}

	public float getItemPurchasePrice(String sku) {
		float flPrice = 0;

		// Without an inventory, falls back to a blocking query; any exception, including one from
		// a null helper, returns 0.
		if (mInventory == null) {
			try {
				mInventory = mIabHelper.queryInventory(true,
						mPurchasableItemIds);
				mItemStoreAvailable = (mInventory != null);
			} catch (Exception exp) {
				return flPrice;
			}
		}

		SkuDetails skuDetails = this.mInventory.getSkuDetails(sku);

		if (skuDetails != null) {

			 String sPrice = skuDetails.getPrice();

			// Strip any special characters and currency info.
			StringBuilder sb = new StringBuilder();
			// Keeps digits and turns both ',' and '.' into '.'; for example, "0,99 €" becomes
			// "0.99", which parses to 0.99.
			for (Character c : sPrice.toCharArray()) {
				if (Character.isDigit(c)) {
					sb.append(c);
				} else if (c == ',' || c == '.') {
					sb.append('.');
				}
			}

			flPrice = Float.parseFloat(sb.toString());

			// When a currency parse in the default locale succeeds, its value replaces the
			// stripped one.
			NumberFormat numformat = NumberFormat.getCurrencyInstance();

			try {
				Number nPrice = numformat.parse(sPrice);

				flPrice = nPrice.floatValue();
			} catch (Exception e) {
				// keep the stripped value
			}
		}

		return flPrice;
	}

	// Returns 1 when a request was scheduled, 2 when a non-consumable is
	// already owned and 0 when there is no item store.
	public int requestStoreItemPurchase(String sku, boolean isConsumable) {
		int ss = 1;

		// Debuggable builds always buy the test SKU instead of the requested one.
		if (isDebuggable(this)) {
			sku = SKU_FAKE;
		}

		if (mIabHelper != null) {
			// When the SKU is not owned, the purchase flow is launched on the UI thread with the
			// consumable flag as payload "true" or "false", which the purchase listener reads
			// back.
			if (!doesInventoryHaveItem(sku)) {
				final String sRequestCode = Boolean.toString(isConsumable);
				final String skuCopy = sku;
				final ActivityPurchases purchases = this; 
				runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								mIabHelper
										.launchPurchaseFlow(
												(Activity) purchases,
												skuCopy, RC_REQUEST,
												mPurchaseFinishedListener,
												sRequestCode);
							} catch (IllegalStateException exc) {
								Log.e(TAG, exc.toString());
							} 
						}
					});
				} else if (isConsumable) {
					// An owned consumable left from an earlier purchase is consumed now and
					// reaches purchaseResult through mConsumeFinishedListener; an owned
					// non-consumable returns 2 instead.
					Log.d(TAG, "Consuming forgotten consumable.");

					final Purchase purchase = mInventory.getPurchase(sku);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								mIabHelper.consumeAsync(purchase,
										mConsumeFinishedListener);
							} catch (IllegalStateException exc) {
								Log.e(TAG, exc.toString());
							}
						}
					});

					Log.d(TAG, "Scheduled consumption of forgotten consumable...");
				} else {
					ss = 2;
				}

		} else {
			// no item store
			ss = 0;
		}

		return ss;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Stored before the helper handles the result, so the purchase listener, called from
		// handleActivityResult, sees this response's code.
		msPurchaseResultHint = data != null ? data.getIntExtra("RESPONSE_CODE", -1) : -1;
		
		// Results the helper does not claim go to the superclass.
		if (mIabHelper != null && mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
