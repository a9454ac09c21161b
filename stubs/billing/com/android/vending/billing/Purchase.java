/* Stand-in for the Google Play billing helper's purchase: the SKU and its developer payload. */
package com.android.vending.billing;

public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * The Play helper parses a purchase from signed JSON instead.
	 */
	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + mSku + " (payload: " + mDeveloperPayload + ")";
	}
}
