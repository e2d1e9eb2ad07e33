// Stand-in for the store's billing service, which cannot be had here. It sells the products that
// its host gives it, and its purchase screen answers unpaid: the buyer cancels.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub
{
	/** The action of the purchase screen that BUY_INTENT opens. */
	public static final String PURCHASE_SCREEN = "standin.PURCHASE_SCREEN";

	private final Context context;
	private final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
	/** Purchases not yet consumed, by product id. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private int orders = 0;

	public StoreBillingService(Context context)
	{
		this.context = context;
	}

	public StoreBillingService sell(String productId, String price, String title)
	{
		products.put(productId, new String[] { price, title });
		return this;
	}

	/** Whether the buyer pays on the purchase screen. This store's buyer never does. */
	protected boolean buyerPays()
	{
		// Returns false here, so unless a subclass overrides it the purchase screen answers
		// RESPONSE_CODE 1, the user-cancelled code, while the real store lets the buyer pay.
		return false;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			String[] product = products.get(id);
			if (product != null)
			{
				// The description is filled with the title, where the real store gives the
				// product's own description.
				details.add(json("productId", id, "type", type, "price", product[0], "title", product[1], "description", product[1]).toString());
			}
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!products.containsKey(sku))
		{
			return response(4);
		}
		if (owned.containsKey(sku))
		{
			return response(7);
		}
		Intent screen = new Intent(PURCHASE_SCREEN)
				.putExtra("packageName", packageName)
				.putExtra("productId", sku)
				.putExtra("developerPayload", developerPayload);
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++orders, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** What the purchase screen that a BUY_INTENT opened answers to its caller's onActivityResult. */
	public Intent purchaseScreen(Intent screen)
	{
		if (!buyerPays())
		{
			return new Intent().putExtra("RESPONSE_CODE", 1);
		}
		int order = ++orders;
		JSONObject purchase = json("orderId", "order." + order,
				"packageName", screen.getStringExtra("packageName"),
				"productId", screen.getStringExtra("productId"),
				"purchaseTime", System.currentTimeMillis(),
				"purchaseState", 0,
				"developerPayload", screen.getStringExtra("developerPayload"),
				"purchaseToken", "token." + order);
		owned.put(screen.getStringExtra("productId"), purchase);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> purchases = new ArrayList<String>();
		for (JSONObject purchase : owned.values())
		{
			purchases.add(purchase.toString());
		}
		Bundle answer = response(0);
		// Only INAPP_PURCHASE_DATA_LIST is returned, without the item list or
		// INAPP_DATA_SIGNATURE_LIST that the real service adds, and type and continuationToken are
		// ignored.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Iterator<JSONObject> it = owned.values().iterator(); it.hasNext();)
		{
			if (it.next().optString("purchaseToken").equals(purchaseToken))
			{
				it.remove();
				return 0;
			}
		}
		return 8;
	}

	private static Bundle response(int code)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}

	private static JSONObject json(Object... namesAndValues)
	{
		JSONObject object = new JSONObject();
		try
		{
			for (int i = 0; i < namesAndValues.length; i += 2)
			{
				object.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		return object;
	}
}
