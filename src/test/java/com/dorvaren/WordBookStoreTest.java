/*
 * Tests the word book store while no book-list server is running. The store shows no list, its
 * token dialog reports the tokens left for a score of 1000, and buying through the billing popup
 * ends cancelled with nothing unlocked. A product already marked as bought is unlocked by the
 * store's purchase listener as soon as the store opens.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;
import app.dict.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class WordBookStoreTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// With a score of 1000, the token dialog shows 4 tokens left.
		TestSupport.loadDictionary(context).setTotalScore(1000, false);
	}

	private drive_storage_activity open() {
		drive_storage_activity store = Robolectric.buildActivity(drive_storage_activity.class).setup().get();
		// Idling lets the store's list request and billing setup finish before a test looks at it.
		TestSupport.idle();
		return store;
	}

	@Test
	public void buyingEndsUnpaidAndTheListRunsToItsNetworkError() {
		drive_storage_activity store = open();
		// Without the book-list server no list is shown.
		assertNull(((ListView) store.findViewById(R.id.list6)).getAdapter());

		store.findViewById(R.id.btnToken).performClick();
		// The message holds the icash_leave text followed directly by the token count, here 4.
		assertTrue(shadowOf(TestSupport.latestDialog()).getMessage().toString().contains(context.getString(R.string.icash_leave) + 4));

		store.findViewById(R.id.btnBuyToken).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.buyAdvertis));
		// The test billing client cancels the ad-removal purchase, so the toast reports cancelling
		// and isUnlockedA stays false.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Billing is canceled!"));
		assertFalse(AppUtils.isUnlockedA(context));
	}

	@Test
	public void aProductBoughtElsewhereIsUnlockedThroughTheListener() {
		// Marked before the store opens, so the purchase is found while the store sets up billing.
		BillingClient.markPurchased("com.dorvaren.free_download");
		open();
		assertTrue(AppUtils.isUnlockedB(context));
		// Only the download unlock is granted; the ad-removal unlock stays off.
		assertFalse(AppUtils.isUnlockedA(context));
		assertEquals("All books unlocked! Thanks", ShadowToast.getTextOfLatestToast());
	}
}
