/*
 * Talks to Google Play's billing service over a raw Binder. startSetup binds the service and
 * checks that billing is supported; after that, queryInventoryFromStore, launchPurchaseFlow and
 * consumeProduct all go through transact, which throws RemoteException while the service field is
 * null. Skus registered with addProduct drive the inventory query and map owned purchases back to
 * engine ids. ownedPurchases is filled only by recordPurchase, after the signature check, and
 * consumeProduct removes entries again. purchaseRequestCode links a launched purchase flow to the
 * later handleActivityResult call.
 */
package si.rensabex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import si.rensabex.thirdparty.Security;

/**
 * Client of Google Play's in-app billing service (API version 3), spoken to through the bound
 * Binder with Parcels. Purchases count as owned only when their signature verifies with the
 * public key given at construction.
 */
public class StoreHandler
{
	private static final String TAG = "StoreHandler";

	private static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BILLING_SERVICE_PACKAGE = "com.android.vending";
	private static final String BILLING_SERVICE_DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	// The service's transaction codes.
	private static final int IS_BILLING_SUPPORTED = 1;
	/**
	 * Each value is passed unchanged as the Binder transaction code. transact writes only the
	 * version, the package and the given arguments, so each call site supplies that method's
	 * remaining parameters in order.
	 */
	private static final int GET_SKU_DETAILS = 2;
	private static final int GET_BUY_INTENT = 3;
	private static final int GET_PURCHASES = 4;
	private static final int CONSUME_PURCHASE = 5;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Google Play's response codes.
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also what startSetup reports when bindService returns false.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Codes of this class's own.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * These codes are negative, so they cannot collide with the 0 to 8 table indexes that
	 * getResponseDesc tries first.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	/**
	 * Indexed by response code, so entry n describes code n; codes 0 to 8 get their text here.
	 */
	private static final String[] RESPONSE_DESCRIPTIONS = {
		"OK",
		"User canceled",
		"Service unavailable",
		"Billing unavailable",
		"Item unavailable",
		"Developer error",
		"Error",
		"Item already owned",
		"Item not owned"
	};

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(BillingResult result);
	}

	/**
	 * Used for bindService and to write the package name into every transaction.
	 */
	private final Activity activity;
	/**
	 * Null when the key did not decode; Security.verify then rejects every purchase, so nothing is
	 * ever recorded as owned.
	 */
	private final PublicKey publicKey;
	/**
	 * Set on connection and cleared on disconnect; transact refuses to run while it is null.
	 */
	private IBinder service;
	/**
	 * The request code of the last launched purchase flow; handleActivityResult answers false for
	 * any other code.
	 */
	private int purchaseRequestCode = -1;
	/**
	 * Null until queryInventoryFromStore finds a price_currency_code.
	 */
	private String currency;

	// The engine's product id for each store sku, in the order they were added.
	private final Map<String, Integer> productIds = new LinkedHashMap<String, Integer>();
	// The purchase data of each owned sku.
	private final Map<String, JSONObject> ownedPurchases = new HashMap<String, JSONObject>();

	public StoreHandler(Activity activity, String base64PublicKey)
	{
		this.activity = activity;
		this.publicKey = Security.generatePublicKey(base64PublicKey);
	}

	public static void logDebug(String message)
	{
		Log.d(TAG, message);
	}

	/**
	 * Codes 0 to 8 read from the table, so 7 gives "7:Item already owned". The three negative
	 * codes of this class have their own text, and any other code, such as 12, gives "12:Unknown
	 * response code".
	 */
	public static String getResponseDesc(int code)
	{
		if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length)
		{
			return code + ":" + RESPONSE_DESCRIPTIONS[code];
		}
		switch (code)
		{
			case IABHELPER_REMOTE_EXCEPTION:
				return code + ":Remote exception during initialization";
			case IABHELPER_BAD_RESPONSE:
				return code + ":Bad response received";
			case IABHELPER_VERIFICATION_FAILED:
				return code + ":Purchase signature verification failed";
			default:
				return code + ":Unknown response code";
		}
	}

	/**
	 * Binds the billing service; once connected, the listener learns whether in-app billing is
	 * supported. A failed bind is a failure result at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// Stored before the support check, because callForCode goes through transact,
				// which throws while service is null.
				service = binder;
				BillingResult result;
				try
				{
					// Sent as API version 3, then the package name, then "inapp".
					int response = callForCode(IS_BILLING_SUPPORTED, ITEM_TYPE_INAPP);
					result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing is not supported.");
				}
				catch (RemoteException e)
				{
					// A Binder failure is reported through the listener rather than thrown.
					result = new BillingResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Every later call fails in transact with RemoteException until the service
				// connects again.
				service = null;
			}
		};

		Intent intent = new Intent(BILLING_SERVICE_ACTION);
		// Pinned to the store package, so the implicit intent resolves only to that service.
		intent.setPackage(BILLING_SERVICE_PACKAGE);
		// When bindService returns false no connection callback follows, so the listener is told
		// here instead.
		if (!activity.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void addProduct(int id, String sku)
	{
		// A repeated sku replaces its id but keeps its first position in the LinkedHashMap, and
		// that position decides where the id appears in getAllOwnedSkuId's result.
		productIds.put(sku, id);
	}

	/**
	 * Asks for the details of the added skus, which give the currency, then for the purchases
	 * owned.
	 */
	public void queryInventoryFromStore() throws RemoteException, JSONException
	{
		Bundle skus = new Bundle();
		// All added skus go out in one request, in the order they were added.
		skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds.keySet()));
		Bundle details = call(GET_SKU_DETAILS, ITEM_TYPE_INAPP, skus);
		// The response code is checked after this read. An absent list or a non-OK code skips the
		// currency step but still goes on to the purchases.
		List<String> detailsList = details.getStringArrayList("DETAILS_LIST");
		if (responseCode(details) == BILLING_RESPONSE_RESULT_OK && detailsList != null)
		{
			for (String detail : detailsList)
			{
				// optString falls back to the current value, so a detail without the field keeps
				// the earlier currency, and the last detail that has one wins.
				currency = new JSONObject(detail).optString("price_currency_code", currency);
			}
		}

		// Sent as "inapp" followed by a null string in the last argument position.
		Bundle purchases = call(GET_PURCHASES, ITEM_TYPE_INAPP, null);
		List<String> dataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		if (responseCode(purchases) == BILLING_RESPONSE_RESULT_OK && dataList != null && signatureList != null)
		{
			// Bounded by both lists, so an entry without a partner in the other list is ignored. A
			// JSONException from one entry ends the loop and the method.
			for (int i = 0; i < dataList.size() && i < signatureList.size(); i++)
			{
				recordPurchase(dataList.get(i), signatureList.get(i));
			}
		}
	}

	public String getCurrency()
	{
		return currency;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, String payload)
	{
		try
		{
			// After the version and package, the service receives the sku, the item type and the
			// payload, in that order.
			Bundle buyIntentBundle = call(GET_BUY_INTENT, sku, itemType, payload);
			int response = responseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				logDebug("Unable to buy item " + sku + ": " + getResponseDesc(response));
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Set only after an OK response, so a refused request leaves the earlier code in
			// place.
			purchaseRequestCode = requestCode;
			// The empty Intent and zero flags add nothing to the pending intent. The outcome comes
			// back through the activity's onActivityResult under requestCode, which then goes to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (RemoteException e)
		{
			logDebug("RemoteException while launching the purchase flow for " + sku);
		}
		catch (IntentSender.SendIntentException e)
		{
			logDebug("SendIntentException while launching the purchase flow for " + sku);
		}
	}

	/**
	 * False for a request code that is not the purchase flow's. Else the purchase is recorded as
	 * owned when the result is OK and its signature verifies, and the answer is true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != purchaseRequestCode)
		{
			// true means the result belonged to the purchase flow and was handled here, even when
			// nothing was recorded.
			return false;
		}

		if (data == null)
		{
			logDebug("Null data in the purchase result.");
			return true;
		}

		// getExtras may be null. responseCode treats that, like a missing code, as OK, so the
		// outcome then rests on resultCode and the signature check.
		int response = responseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
		{
			try
			{
				// Null purchase data or a null signature fails verification inside recordPurchase
				// and is logged, not thrown.
				recordPurchase(purchaseData, signature);
			}
			catch (JSONException e)
			{
				logDebug("Bad purchase data: " + getResponseDesc(IABHELPER_BAD_RESPONSE));
			}
		}
		else
		{
			logDebug("Purchase not completed: result " + resultCode + ", " + getResponseDesc(response));
		}

		return true;
	}

	/**
	 * Consumes the owned purchase of the sku, which is then no longer owned.
	 */
	public void consumeProduct(String sku)
	{
		// Only purchases that passed recordPurchase's signature check can be found here.
		JSONObject purchase = ownedPurchases.get(sku);
		if (purchase == null)
		{
			logDebug("Cannot consume " + sku + ": it is not owned.");
			return;
		}

		try
		{
			int response = callForCode(CONSUME_PURCHASE, purchase.optString("purchaseToken"));
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				// On a non-OK answer the sku stays owned, so a later call can try again.
				ownedPurchases.remove(sku);
			}
			else
			{
				logDebug("Error consuming " + sku + ": " + getResponseDesc(response));
			}
		}
		catch (RemoteException e)
		{
			logDebug("RemoteException while consuming " + sku);
		}
	}

	public int[] getAllOwnedSkuId()
	{
		List<Integer> owned = new ArrayList<Integer>();
		// Walks productIds rather than ownedPurchases. Ids therefore come back in the order their
		// skus were added, and owned skus that were never added are left out. For example,
		// addProduct(7, "a") then addProduct(3, "b"), with both owned, gives [7, 3].
		for (Map.Entry<String, Integer> product : productIds.entrySet())
		{
			if (ownedPurchases.containsKey(product.getKey()))
			{
				owned.add(product.getValue());
			}
		}

		int[] ids = new int[owned.size()];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = owned.get(i);
		}
		return ids;
	}

	public boolean hasOwnedSkuId()
	{
		// Builds the whole array only to test its length.
		return getAllOwnedSkuId().length > 0;
	}

	private void recordPurchase(String purchaseData, String signature) throws JSONException
	{
		// Checked against the raw string before parsing, because the signature covers exactly
		// these characters.
		if (!Security.verify(publicKey, purchaseData, signature))
		{
			logDebug("Purchase not owned: " + getResponseDesc(IABHELPER_VERIFICATION_FAILED));
			return;
		}

		JSONObject purchase = new JSONObject(purchaseData);
		// Keyed by the productId inside the signed data, so a later purchase of the same product
		// replaces the earlier one. getString throws when the field is missing, and the caller
		// receives that JSONException.
		ownedPurchases.put(purchase.getString("productId"), purchase);
	}

	/**
	 * A transaction whose answer is a response code.
	 */
	private int callForCode(int code, Object... arguments) throws RemoteException
	{
		Parcel reply = transact(code, arguments);
		// The caller owns the reply that transact returns, so it is recycled here once its single
		// int is read.
		int response = reply.readInt();
		reply.recycle();
		return response;
	}

	/**
	 * A transaction whose answer is a Bundle; an absent Bundle is an empty one.
	 */
	private Bundle call(int code, Object... arguments) throws RemoteException
	{
		Parcel reply = transact(code, arguments);
		// A leading non-zero int marks a Bundle that follows. For zero an empty Bundle is
		// returned, so callers need no null check.
		Bundle bundle = (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : new Bundle();
		reply.recycle();
		return bundle;
	}

	/**
	 * Writes the API version, the package name and the arguments, and returns the reply after its
	 * exception header.
	 */
	private Parcel transact(int code, Object... arguments) throws RemoteException
	{
		if (service == null)
		{
			// Thrown before any Parcel is obtained, so this path has nothing to recycle.
			throw new RemoteException("The billing service is not connected.");
		}

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			// The interface token, version 3 and the calling package form the fixed prefix of
			// every method of the service.
			data.writeInterfaceToken(BILLING_SERVICE_DESCRIPTOR);
			data.writeInt(API_VERSION);
			data.writeString(activity.getPackageName());
			for (Object argument : arguments)
			{
				if (argument instanceof Bundle)
				{
					// A Bundle is preceded by 1 to mark it present. Any other argument is cast to
					// String, so a null argument is written as a null string.
					data.writeInt(1);
					((Bundle) argument).writeToParcel(data, 0);
				}
				else
				{
					data.writeString((String) argument);
				}
			}
			service.transact(code, data, reply, 0);
			// Rethrows an exception the service wrote into the reply header; otherwise the reply
			// is left positioned at the result.
			reply.readException();
		}
		catch (RemoteException e)
		{
			// On a Binder failure the reply is freed here, because the caller never receives it.
			// On success it is returned unrecycled, and callForCode or call frees it.
			reply.recycle();
			throw e;
		}
		finally
		{
			// The request parcel is freed on every path.
			data.recycle();
		}
		return reply;
	}

	private static int responseCode(Bundle bundle)
	{
		Object code = (bundle == null) ? null : bundle.get("RESPONSE_CODE");
		if (code instanceof Number)
		{
			return ((Number) code).intValue();
		}
		// A numeric value is used as is. A missing key or a null bundle counts as OK, and a value
		// of any other type becomes IABHELPER_BAD_RESPONSE.
		return code == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE;
	}
}
