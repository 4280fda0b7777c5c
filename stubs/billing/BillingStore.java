/*
 * STAND-IN FOR THE BILLING STORE (Google Play In-app Billing). This is not the store and is not
 * part of the app: the store is an external service that is not rebuilt. The stand-in answers
 * unpaid, so no purchase completes; only a test's own call to setPaid(true) makes it complete
 * purchases. It never signs purchase data; verifying receipts is the entitlement server's job.
 */
package billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStore
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static boolean sPaid = false;
    private static final Map<String, String> sOwned = new LinkedHashMap<>();

    /**
     * For tests only: whether purchases complete as paid.
     */
    public static synchronized void setPaid(boolean paid)
    {
        sPaid = paid;
    }

    public int isBillingSupported(String packageName)
    {
        return RESULT_OK;
    }

    /**
     * Runs the store's purchase screen. Its answer reaches the activity's onActivityResult with
     * requestCode and a data intent holding RESPONSE_CODE and, for a completed purchase, the
     * purchase data and its signature.
     */
    public void startPurchase(Activity activity, String packageName, String productId, int requestCode)
    {
        Intent data = new Intent();
        int resultCode = Activity.RESULT_OK;
        synchronized (BillingStore.class)
        {
            if (sOwned.containsKey(productId))
            {
                data.putExtra(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
            }
            else if (!sPaid)
            {
                data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
                resultCode = Activity.RESULT_CANCELED;
            }
            else
            {
                long now = System.currentTimeMillis();
                String purchase = String.format("{\"orderId\":\"standin.%d\",\"packageName\":\"%s\",\"productId\":\"%s\","
                        + "\"purchaseTime\":%d,\"purchaseToken\":\"standin.%s.%d\"}", now, packageName, productId, now, productId, now);
                sOwned.put(productId, purchase);
                data.putExtra(RESPONSE_CODE, RESULT_OK);
                data.putExtra(PURCHASE_DATA, purchase);
                data.putExtra(DATA_SIGNATURE, "");
            }
        }
        try
        {
            PendingIntent result = activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT);
            if (result != null)
            {
                result.send(activity, resultCode, null);
            }
            else
            {
                // No activity manager to route the answer (a JVM test host): it is handed to the
                // activity's result callback directly, as the framework would.
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            }
        }
        catch (PendingIntent.CanceledException | ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The purchases the store holds for this user: RESPONSE_CODE, PURCHASE_DATA_LIST and
     * SIGNATURE_LIST.
     */
    public Bundle getPurchases(String packageName)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, RESULT_OK);
        synchronized (BillingStore.class)
        {
            ArrayList<String> signatures = new ArrayList<>();
            for (int i = 0; i < sOwned.size(); i++)
            {
                signatures.add("");
            }
            bundle.putStringArrayList(PURCHASE_DATA_LIST, new ArrayList<>(sOwned.values()));
            bundle.putStringArrayList(SIGNATURE_LIST, signatures);
        }
        return bundle;
    }
}
