package si.rensabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Currency;
import java.util.Locale;

import stubs.BillingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class StoreHandlerTest
{
    private static final String PURCHASE = "{\"productId\":\"gold\",\"purchaseToken\":\"token-1\"}";

    private BillingServiceStandIn billing;
    private FMActivity activity;

    @Before
    public void bindTheBillingStandIn()
    {
        billing = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        activity = Robolectric.buildActivity(FMActivity.class).setup().get();
        FMActivityTest.idle();
    }

    @Test
    public void storeSetsUpQueriesAndHandlesAnUnpaidPurchase()
    {
        activity.StartStore();
        FMActivityTest.idle();
        assertTrue(FMActivityTest.logged("si-fm15", "Setup finished."));
        assertTrue(ShadowLog.getLogsForTag("StoreHandler").stream().noneMatch(item -> item.msg.startsWith("Problem setting up")));

        activity.addProduct(7, "coins");
        activity.queryInventoryFromStore();
        assertEquals(Currency.getInstance(Locale.getDefault()).getCurrencyCode(), activity.getCurrency());

        activity.BuyItem("coins");
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Google Play's part: its buy screen answers, unpaid.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, BillingServiceStandIn.unpaidResult());
        assertTrue(FMActivityTest.logged("si-fm15", "onActivityResult handled by StoreHandler."));
        assertTrue(FMActivityTest.engineCalls().stream().anyMatch(call -> call.startsWith("nativeOnActivityResult(1001, 0, ")));
        assertEquals(0, activity.getAllOwnedItems().length);
        assertFalse(activity.hasOwnedItems());
    }

    private StoreHandler storeWithPurchase(boolean signatureMatches) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update((signatureMatches ? PURCHASE : PURCHASE + " ").getBytes());
        billing.givePurchase(PURCHASE, Base64.getEncoder().encodeToString(signer.sign()));

        StoreHandler store = new StoreHandler(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        store.startSetup(result -> assertTrue(result.isSuccess()));
        FMActivityTest.idle();
        store.addProduct(3, "gold");
        store.queryInventoryFromStore();
        return store;
    }

    @Test
    public void verifiedPurchaseIsOwnedUntilConsumed() throws Exception
    {
        StoreHandler store = storeWithPurchase(true);
        assertArrayEquals(new int[] { 3 }, store.getAllOwnedSkuId());
        assertTrue(store.hasOwnedSkuId());

        store.consumeProduct("gold");
        assertEquals(0, store.getAllOwnedSkuId().length);
        assertFalse(store.hasOwnedSkuId());
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyStaysUnowned() throws Exception
    {
        StoreHandler store = storeWithPurchase(false);
        assertFalse(store.hasOwnedSkuId());
    }

    @Test
    public void onlyThePurchaseRequestCodeIsHandled() throws Exception
    {
        StoreHandler store = storeWithPurchase(true);
        store.launchPurchaseFlow(activity, "gold", "inapp", 1001, "");
        assertFalse(store.handleActivityResult(1002, Activity.RESULT_CANCELED, new Intent()));
        assertTrue(store.handleActivityResult(1001, Activity.RESULT_CANCELED, BillingServiceStandIn.unpaidResult()));
    }
}
