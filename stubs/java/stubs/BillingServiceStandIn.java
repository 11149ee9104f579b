package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Stand-in for Google Play's in-app billing service (API version 3), which can't be reached here.
 * It answers StoreHandler's transactions: in-app billing is supported; each sku asked has a price
 * in the currency of the device's locale; it holds no purchases, unless a test's own call to
 * givePurchase gives it one; and its buy screen's result is always unpaid (cancelled).
 */
public class BillingServiceStandIn extends Binder
{
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final ArrayList<String> purchaseData = new ArrayList<String>();
    private final ArrayList<String> signatures = new ArrayList<String>();

    public BillingServiceStandIn(Context context)
    {
        this.context = context;
    }

    /** For a test's own call only: the store now holds this purchase, with its signature. */
    public void givePurchase(String data, String signature)
    {
        purchaseData.add(data);
        signatures.add(signature);
    }

    /** What the buy screen hands back: the purchase was cancelled, so nothing is paid. */
    public static Intent unpaidResult()
    {
        return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        try
        {
            return answer(code, data, reply);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private boolean answer(int code, Parcel data, Parcel reply) throws JSONException
    {
        data.enforceInterface(DESCRIPTOR);
        int api_version = data.readInt();
        data.readString();
        reply.writeNoException();

        switch (code)
        {
            case 1: // isBillingSupported(type)
                reply.writeInt(api_version == 3 && "inapp".equals(data.readString()) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
                return true;
            case 2: // getSkuDetails(type, skus)
                data.readString();
                Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                writeBundle(reply, skuDetails(skus.getStringArrayList("ITEM_ID_LIST")));
                return true;
            case 3: // getBuyIntent(sku, type, payload)
                Bundle buy = new Bundle();
                buy.putInt("RESPONSE_CODE", RESULT_OK);
                Intent buy_screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", data.readString());
                buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy_screen, PendingIntent.FLAG_IMMUTABLE));
                writeBundle(reply, buy);
                return true;
            case 4: // getPurchases(type, continuationToken)
                Bundle purchases = new Bundle();
                purchases.putInt("RESPONSE_CODE", RESULT_OK);
                purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
                purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
                writeBundle(reply, purchases);
                return true;
            case 5: // consumePurchase(token)
                reply.writeInt(consume(data.readString()));
                return true;
            default:
                return false;
        }
    }

    private Bundle skuDetails(ArrayList<String> skus) throws JSONException
    {
        Currency currency = Currency.getInstance(Locale.getDefault());
        NumberFormat price = NumberFormat.getCurrencyInstance(Locale.getDefault());
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus == null ? new ArrayList<String>() : skus)
        {
            details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price", price.format(0.99)).put("price_currency_code", currency.getCurrencyCode()).toString());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    private int consume(String token) throws JSONException
    {
        for (int i = 0; i < purchaseData.size(); i++)
        {
            if (new JSONObject(purchaseData.get(i)).optString("purchaseToken").equals(token))
            {
                purchaseData.remove(i);
                signatures.remove(i);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static void writeBundle(Parcel reply, Bundle bundle)
    {
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }
}
