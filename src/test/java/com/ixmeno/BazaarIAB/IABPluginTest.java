/*
 * Drives IABPlugin the way the game's C# side does and checks what comes back: each test launches
 * the plug-in activity with a billing service bound to the store's intent, calls the static entry
 * points, then reads the messages that reach the game through next() and the results through the
 * plug-in's static getters. connect must come first in any test that needs the service, because
 * every later next() reads the messages that follow ServiceConnection(true). destroy ends whatever
 * activity a test left running.
 */
package com.ixmeno.BazaarIAB;

import static com.ixmeno.BazaarIAB.UnityExample.STORE;
import static com.ixmeno.BazaarIAB.UnityExample.launch;
import static com.ixmeno.BazaarIAB.UnityExample.next;
import static com.ixmeno.BazaarIAB.UnityExample.purchase;
import static com.ixmeno.BazaarIAB.UnityExample.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import ir.cafebazaar.pardakht.InAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {

	/**
	 * Messages reach the game as object.method(argument), so each expected message is GAME, a
	 * method name and its argument in parentheses.
	 */
	private static final String GAME = "Bazaar_IABAndroidManager.";
	private ActivityController<IABPlugin> game;

	/**
	 * Builds one purchase as JSON whose token follows the orderId, so owned("1", "coins100") has
	 * purchaseToken token-1; the store consumes a purchase by matching its orderId.
	 */
	private static String owned(String orderId, String productId) {
		return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + orderId + "\"}";
	}

	private void connect(InAppBillingService store) throws InterruptedException {
		game = launch(store);
		IABPlugin.Init();
		assertEquals(GAME + "ServiceConnection(true)", next());
	}

	@After
	public void destroy() {
		// Null when the test never launched an activity or already destroyed it itself, as
		// unbindsTheServiceWhenDestroyed does.
		if (game != null) {
			game.destroy();
		}
	}

	@Test
	public void connectsAndReportsWhenTheServiceGoesAway() throws Exception {
		connect(store());
		// Calls the plug-in's connection callback directly, as Android does when the bound store
		// goes away.
		IABPlugin.mServiceConn.onServiceDisconnected(STORE);
		assertEquals(GAME + "ServiceConnection(false)", next());
		IABPlugin.RunGetPurchases();
		assertEquals("RunGetPurchases:service not connected", IABPlugin.GetErrorMsg());
	}

	@Test
	public void getsDetailsOfTheProductsTheStoreKnows() throws Exception {
		connect(store());
		// Three SKUs are asked for, split at ';'. All three are counted as added, but the store
		// only details the two it prices, in request order, so noAds lands at index 1.
		IABPlugin.RunGetSkuDetails("coins100;unknown;noAds");
		assertEquals(GAME + "GetSkuDetailsFinished(true)", next());
		assertEquals(3, IABPlugin.GetAddedSkusArraySize());
		assertEquals(2, IABPlugin.GetSkuDetails().length);
		assertTrue(IABPlugin.GetSkuDetails()[1].contains("\"productId\":\"noAds\""));

		IABPlugin.RunGetSkuDetails("noAds");
		assertEquals(GAME + "GetSkuDetailsFinished(true)", next());
		// A second request replaces the earlier list: one SKU asked for, size 1.
		assertEquals(1, IABPlugin.GetAddedSkusArraySize());
		assertTrue(IABPlugin.GetSkuDetails()[0].contains("\"price\":\"12000\""));
	}

	@Test
	public void getsOwnedPurchases() throws Exception {
		InAppBillingService store = store();
		store.ownedPurchases.addAll(Arrays.asList(owned("1", "coins100"), owned("2", "noAds")));
		connect(store);
		IABPlugin.RunGetPurchases();
		assertEquals(GAME + "GetPurchasesFinished(2)", next());
		assertArrayEquals(store.ownedPurchases.toArray(), IABPlugin.GetPurchasesData());
	}

	@Test
	public void readsOwnedPurchasesFromTheFirstPageToTheLastOrAnError() throws Exception {
		// An array, so the anonymous store can read a value the test changes after connecting.
		final int[] secondPageResponse = {0};
		connect(new InAppBillingService(RuntimeEnvironment.getApplication(), new HashMap<String, String>()) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				// The first page hands back the token page2; the second page returns a null token,
				// which ends the paging.
				boolean second = "page2".equals(continuationToken);
				Bundle page = new Bundle();
				page.putInt("RESPONSE_CODE", second ? secondPageResponse[0] : 0);
				page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(second ? owned("p2", "noAds") : owned("p1", "coins100"))));
				page.putString("INAPP_CONTINUATION_TOKEN", second ? null : "page2");
				return page;
			}
		});
		IABPlugin.RunGetPurchases();
		assertEquals(GAME + "GetPurchasesFinished(2)", next());
		assertArrayEquals(new String[] {owned("p1", "coins100"), owned("p2", "noAds")}, IABPlugin.GetPurchasesData());

		// With code 6 on the second page, the purchase from the first page is still reported,
		// along with the error and state 1.
		secondPageResponse[0] = 6;
		IABPlugin.RunGetPurchases();
		assertEquals(GAME + "GetPurchasesFinished(1)", next());
		assertEquals("RunGetPurchases:response is not 0,this is : 6", IABPlugin.GetErrorMsg());
		assertEquals(1, IABPlugin.GetState());

		// Consuming afterwards must use orderId p1, which only the first page holds; next() just
		// drains the consume message.
		IABPlugin.ConsumePurchase("coins100");
		next();
		assertEquals("p1", IABPlugin._orderId);
	}

	@Test
	public void buysAProduct() throws Exception {
		connect(store());
		IABPlugin.SetPayLoad("player-42");
		// Answers the purchase screen with code 0 and purchase data whose token, token-1, is what
		// the game must receive.
		purchase(game.get(), "coins100", 0, owned("1", "coins100"));
		assertEquals(GAME + "PurchaseSucceeded(token-1)", next());
		assertEquals("token-1", IABPlugin.GetBoughtItemPurchaseToken());
		// The screen that was started must carry the SKU asked for, which the store's getBuyIntent
		// put there.
		assertEquals("coins100", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("productId"));
	}

	@Test
	public void reportsEachAnswerOfThePurchaseScreen() throws Exception {
		connect(store());
		purchase(game.get(), "coins100", 1, null);
		assertEquals(GAME + "PurchaseCancelled(coins100)", next());
		assertEquals("onActivityResult : BILLING_RESPONSE_RESULT_USER_CANCELED", IABPlugin.GetErrorMsg());

		purchase(game.get(), "noAds", 3, null);
		assertEquals("onActivityResult: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", IABPlugin.GetErrorMsg());

		purchase(game.get(), "noAds", 6, null);
		assertEquals(GAME + "PurchaseFailed(noAds)", next());
		assertEquals(1, IABPlugin.GetState());
	}

	@Test
	public void consumesAnOwnedPurchaseOnce() throws Exception {
		InAppBillingService store = store();
		store.ownedPurchases.addAll(Arrays.asList(owned("1", "coins100"), owned("2", "noAds")));
		connect(store);
		IABPlugin.ConsumePurchase("coins100");
		assertEquals(GAME + "ConsumeSkuFinished(0)", next());
		assertEquals(Arrays.asList(owned("2", "noAds")), store.ownedPurchases);

		// Order 1 is gone from the store now, so the store answers 8 and the plug-in passes that
		// code on.
		IABPlugin.ConsumePurchase("coins100");
		assertEquals(GAME + "ConsumeSkuFinished(8)", next());
	}

	@Test
	public void callsBeforeTheServiceConnectsLeaveAnError() {
		// Init is never called, so the service never connects: each call must leave its own error,
		// and the state stays 0.
		game = launch(store());
		IABPlugin.RunGetSkuDetails("coins100");
		assertEquals("RunGetSkuDetails : service not connected", IABPlugin.GetErrorMsg());
		IABPlugin.RunGetPurchases();
		assertEquals("RunGetPurchases:service not connected", IABPlugin.GetErrorMsg());
		IABPlugin.PurchaseSku("coins100");
		assertEquals("PurchaseSku : service not connected", IABPlugin.GetErrorMsg());
		IABPlugin.ConsumePurchase("coins100");
		assertEquals("ConsumePurchase : service not connected", IABPlugin.GetErrorMsg());
		assertEquals(0, IABPlugin.GetState());
	}

	@Test
	public void unbindsTheServiceWhenDestroyed() throws Exception {
		connect(store());
		game.destroy();
		// Cleared so that destroy in @After does not destroy the activity a second time.
		game = null;
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(IABPlugin.mServiceConn));
	}
}
