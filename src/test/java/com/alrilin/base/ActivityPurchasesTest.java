/*
 * Robolectric tests of in-app purchases on the launched activity, which is an ActivityPurchases.
 * Billing runs against the IabHelper stub, whose store answers synchronously, so results can be
 * asserted right after each call. answer plays the purchase screen, and the engine's side is read
 * from the ShineEngine log lines that TheActivityTest.engine collects.
 */
package com.alrilin.base;

import static com.alrilin.sdk.TheActivityTest.engine;
import static com.alrilin.sdk.TheActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.alrilin.sdk.TheActivity;
import com.android.vending.billing.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityPurchasesTest {

	@After
	public void emptyStore() {
		// The stub's owned items, prices and failure switch are static and outlive each activity,
		// so without this a sword bought in one test would already be owned in the next.
		IabHelper.reset();
	}

	/** Launches the app and starts Google billing as the engine does. */
	private static ActivityPurchases billing(boolean debuggable, String... skus) {
		launch(debuggable);
		final ActivityPurchases purchases = (ActivityPurchases) TheActivity.getSelf();
		purchases.initInAppBilling(skus, "Google");
		return purchases;
	}

	/** Delivers the purchase screen's answer, as the store app would. */
	private static void answer(ActivityPurchases purchases, int resultCode, Intent data) {
		final ShadowActivity shadow = shadowOf((Activity) purchases);
		// getNextStartedActivityForResult takes the intent that launchPurchaseFlow started, and
		// receiveResult feeds its request code back to onActivityResult, which the stub matches
		// against the pending purchase; with no purchase screen started this throws a
		// NullPointerException.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
	}

	private static Intent ok() {
		// Response 0 with RESULT_OK is the only answer the stub records as an owned purchase.
		return new Intent().putExtra("RESPONSE_CODE", 0);
	}

	private static String lastEngineCall() {
		final List<String> calls = engine();
		return calls.get(calls.size() - 1);
	}

	@Test
	public void storeNameFromMetaDataOrDevice() {
		final ActivityPurchases purchases = (ActivityPurchases) launch(false).get();
		assertEquals("Google", purchases.getInAppStoreName());

		final Bundle metaData = new Bundle();
		// The metadata is attached after launch, so the store name must be read on each call, not
		// cached at startup.
		shadowOf(purchases.getPackageManager()).getInternalMutablePackageInfo(purchases.getPackageName())
				.applicationInfo.metaData = metaData;
		metaData.putString("InAppStore", "Samsung");
		assertEquals("Samsung", purchases.getInAppStoreName());
		// An "AUTO" value falls back to device detection, as with no metadata, which picks by
		// manufacturer.
		metaData.putString("InAppStore", "AUTO");
		assertEquals("Google", purchases.getInAppStoreName());

		ShadowBuild.setManufacturer("Amazon");
		assertEquals("Amazon", purchases.getInAppStoreName());
	}

	@Test
	public void initFiltersSkusSetsUpHelperAndQueriesInventory() {
		final ActivityPurchases purchases = billing(false, "gem", "-bad", "sword");

		// The SKU "-bad" is expected to be dropped while the others keep their order.
		assertEquals(List.of("gem", "sword"), purchases.mPurchasableItemIds);
		assertNotNull(purchases.mIabHelper);
		// This is true right after init because the stub's setup and inventory query call back
		// synchronously.
		assertTrue(purchases.isItemStoreConnected());

		// Only the first call takes effect.
		final IabHelper helper = purchases.mIabHelper;
		purchases.initInAppBilling(new String[] { "potion" }, "Amazon");
		assertEquals("Google", purchases.mWhichInAppStore);
		assertEquals(List.of("gem", "sword"), purchases.mPurchasableItemIds);
		assertSame(helper, purchases.mIabHelper);
	}

	@Test
	public void failedQueryShowsErrorOnceAndDisablesPurchases() {
		// Set before billing starts so that the inventory query made during init fails with
		// response 6.
		IabHelper.setQueryFails(true);
		final ActivityPurchases purchases = billing(false, "gem");

		assertFalse(purchases.isItemStoreConnected());
		final Dialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("In-app store error...", shadowOf(error).getTitle());
		assertFalse(purchases.isItemStoreConnected());
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, purchases.requestStoreItemPurchase("gem", false));
	}

	@Test
	public void amazonKeepsThirtySkusWithoutHelper() {
		launch(false);
		final ActivityPurchases purchases = (ActivityPurchases) TheActivity.getSelf();
		final String[] skus = new String[35];
		for (int i = 0; i < skus.length; i++) {
			skus[i] = "item" + i;
		}

		purchases.initInAppBilling(skus, "Amazon");

		// Of 35 SKUs, 30 are kept, and this store path creates no IabHelper.
		assertEquals(30, purchases.mPurchasableItemIds.size());
		assertNull(purchases.mIabHelper);
	}

	@Test
	public void ownedItemsAndPrices() {
		IabHelper.setPrice("gem", "$0.99");
		final ActivityPurchases purchases = billing(false, "gem", "sword");

		// The price text "$0.99" is expected to parse to 0.99; a SKU with no details gives 0.
		assertEquals(0.99f, purchases.getItemPurchasePrice("gem"), 0.0001f);
		assertEquals(0f, purchases.getItemPurchasePrice("sword"), 0f);
		assertFalse(purchases.doesInventoryHaveItem("sword"));
	}

	@Test
	public void purchaseOutcomesReachEngine() {
		final ActivityPurchases purchases = (ActivityPurchases) launch(false).get();
		assertEquals(0, purchases.requestStoreItemPurchase("sword", false));
		purchases.initInAppBilling(new String[] { "sword", "potion", "gem" }, "Google");

		assertEquals(1, purchases.requestStoreItemPurchase("sword", false));
		answer(purchases, Activity.RESULT_OK, ok());
		assertEquals("purchaseResult(1, sword)", lastEngineCall());

		// A consumable is consumed before it is reported, so it is not owned afterwards.
		assertEquals(1, purchases.requestStoreItemPurchase("potion", true));
		answer(purchases, Activity.RESULT_OK, ok());
		assertEquals("purchaseResult(1, potion)", lastEngineCall());
		// billing relaunches, so the new activity's inventory query reads the stub's shared store
		// and shows whether potion is still owned.
		assertFalse(billing(false, "potion").doesInventoryHaveItem("potion"));

		purchases.requestStoreItemPurchase("gem", false);
		answer(purchases, Activity.RESULT_CANCELED, null);
		// A null result intent gives the stub's response -1, which the engine sees as result 0
		// with no SKU.
		assertEquals("purchaseResult(0, unknown)", lastEngineCall());

		purchases.requestStoreItemPurchase("gem", false);
		answer(purchases, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		// RESPONSE_CODE 1 is kept as is (only 0 is turned into -1 on a cancel), and the engine
		// sees result 2.
		assertEquals("purchaseResult(2, unknown)", lastEngineCall());
	}

	@Test
	public void ownedItemsAreNotBoughtAgain() {
		ActivityPurchases purchases = billing(false, "sword", "elixir");
		for (String sku : new String[] { "sword", "elixir" }) {
			purchases.requestStoreItemPurchase(sku, false);
			answer(purchases, Activity.RESULT_OK, ok());
		}
		purchases = billing(false, "sword", "elixir");
		assertTrue(purchases.doesInventoryHaveItem("sword"));
		final int calls = engine().size();

		// 2 means already owned: no purchase screen and no engine call.
		assertEquals(2, purchases.requestStoreItemPurchase("sword", false));
		assertEquals(calls, engine().size());
		// An owned consumable is consumed and reported without a new purchase.
		assertEquals(1, purchases.requestStoreItemPurchase("elixir", true));
		assertEquals("purchaseResult(1, elixir)", lastEngineCall());
		assertNull(shadowOf((Activity) purchases).getNextStartedActivityForResult());
	}

	@Test
	public void debuggableBuildBuysTestItem() {
		final ActivityPurchases purchases = billing(true, "gem");

		// In a debuggable build the purchase is expected to go to the store's static test item,
		// and that is the SKU the engine is told about instead of gem.
		assertEquals(1, purchases.requestStoreItemPurchase("gem", true));
		answer(purchases, Activity.RESULT_OK, ok());

		assertEquals("purchaseResult(1, android.test.purchased)", lastEngineCall());
	}
}
