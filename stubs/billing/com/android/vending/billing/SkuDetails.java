/* Stand-in for the Google Play billing helper's item details: the price text. */
package com.android.vending.billing;

public class SkuDetails {
	private final String mPrice;

	/**
	 * The Play helper parses details from JSON instead.
	 */
	public SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
