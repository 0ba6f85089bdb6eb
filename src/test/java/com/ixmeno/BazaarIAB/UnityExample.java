// The start: does the hosts' part for IABPlugin. Android (here Robolectric) launches it as the game's activity
// with the store's billing stand-in behind the bind intent; then the game's C# side calls it, as below.
// Run it with: mvn -q test -Dtest=UnityExample
package com.ixmeno.BazaarIAB;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import ir.cafebazaar.pardakht.InAppBillingService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	/**
	 * The name the bound store reports to the plug-in; the tests also hand it to
	 * onServiceDisconnected.
	 */
	static final ComponentName STORE = new ComponentName("com.farsitel.bazaar", InAppBillingService.class.getName());
	/**
	 * How many game messages next() has already returned; launch resets it so reading starts at
	 * the new game's first message.
	 */
	private static int seen;

	static InAppBillingService store() {
		// Two priced products; any other SKU is unknown to this store and gets no details.
		Map<String, String> prices = new HashMap<String, String>();
		prices.put("coins100", "5000");
		prices.put("noAds", "12000");
		return new InAppBillingService(RuntimeEnvironment.getApplication(), prices);
	}

	static ActivityController<IABPlugin> launch(InAppBillingService store) {
		// Cleared so a new activity does not meet a plug-in instance left by an earlier test.
		IABPlugin.instance = null;
		seen = 0;
		Intent bind = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
		// Makes binding with this intent connect to the given store under STORE.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, STORE, store);
		return Robolectric.buildActivity(IABPlugin.class).setup();
	}

	/** Waits, with a bound, for the next message that reaches the game. */
	static String next() throws InterruptedException {
		// Polls every 10 ms for up to 5 s. Each pass runs the main looper's pending tasks so
		// callbacks can post their message, then returns the oldest message logged under
		// UnityPlayer's tag that seen has not yet passed, so each message is returned once and in
		// order.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
			if (messages.size() > seen) {
				return messages.get(seen++).msg;
			}
		}
		throw new AssertionError("no message reached the game");
	}

	/** Buys a product as a game does; the store's purchase screen answers with its response code. */
	static void purchase(IABPlugin game, String sku, int responseCode, String purchaseData) throws InterruptedException {
		ShadowActivity activity = shadowOf(game);
		// Kept so the loop below can tell when PurchaseSku has opened a new screen, since that may
		// happen later; after 5 s the loop fails with the plug-in's error.
		ShadowActivity.IntentSenderRequest before = activity.getLastIntentSenderRequest();
		IABPlugin.PurchaseSku(sku);
		for (long end = System.currentTimeMillis() + 5000; activity.getLastIntentSenderRequest() == before; Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the purchase screen did not open: " + IABPlugin.GetErrorMsg());
			}
		}
		Intent result = new Intent().putExtra("RESPONSE_CODE", responseCode).putExtra("INAPP_PURCHASE_DATA", purchaseData);
		// Replies with the request code the plug-in used, so its onActivityResult takes this as
		// the purchase answer; the response code in the intent decides the outcome.
		activity.callOnActivityResult(activity.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
	}

	@Test
	public void run() throws Exception {
		ActivityController<IABPlugin> game = launch(store());
		IABPlugin.Init();
		System.out.println(next());
		IABPlugin.RunGetSkuDetails("coins100;noAds");
		System.out.println(next());
		System.out.println("GetSkuDetails: " + Arrays.toString(IABPlugin.GetSkuDetails()));
		System.out.println("GetAddedSkusArraySize: " + IABPlugin.GetAddedSkusArraySize());
		IABPlugin.RunGetPurchases();
		System.out.println(next());
		System.out.println("GetPurchasesData: " + Arrays.toString(IABPlugin.GetPurchasesData()));
		IABPlugin.SetPayLoad("player-42");
		// Answered with code 1, so the game is told the purchase was cancelled, and the store owns
		// nothing for the consume below.
		purchase(game.get(), "coins100", 1, null);
		System.out.println(next());
		IABPlugin.ConsumePurchase("coins100");
		System.out.println(next());
		System.out.println("GetErrorMsg: " + IABPlugin.GetErrorMsg());
		System.out.println("GetState: " + IABPlugin.GetState());
		game.destroy();
		System.out.println("destroyed; service unbound: " + shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(IABPlugin.mServiceConn));
	}
}
