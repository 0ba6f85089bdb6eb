// Stand-in for the store app's billing service (a host): it holds the store's products and the owned purchases,
// and answers unpaid: nobody has paid, so it owns nothing until code among the tests adds a purchase.
package ir.cafebazaar.pardakht;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	private final Context context;
	private final Map<String, String> prices;
	public final ArrayList<String> ownedPurchases = new ArrayList<String>();

	public InAppBillingService(Context context, Map<String, String> prices) {
		this.context = context;
		this.prices = prices;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (prices.containsKey(sku)) {
					details.add(new JSONObject().put("productId", sku).put("type", "inapp").put("price", prices.get(sku)).toString());
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent purchaseScreen = new Intent("ir.cafebazaar.pardakht.PURCHASE").setPackage("com.farsitel.bazaar").putExtra("productId", sku);
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * Ignores continuationToken and returns every owned purchase in one page with no continuation
	 * token; the store's billing API pages this answer.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedPurchases));
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String orderId) {
		try {
			for (String purchase : ownedPurchases) {
				// Matches the argument against each purchase's orderId; the billing API consumes
				// by purchase token.
				if (orderId.equals(new JSONObject(purchase).getString("orderId"))) {
					ownedPurchases.remove(purchase);
					return 0;
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return 8;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
