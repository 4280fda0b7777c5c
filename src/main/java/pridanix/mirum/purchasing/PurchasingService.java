/*
 * Runs each purchase as a handshake between two threads. purchase checks that billing is
 * available, registers one PendingPurchase under the object's lock, posts the store's purchase
 * screen to the UI thread and waits on the pending purchase's latch. handleActivityResult or
 * cancelPurchases takes the pending purchase out under the same lock and completes it, which sets
 * the result and releases the waiter; whichever comes first wins, so each pending purchase is
 * completed at most once. getReceipts is independent of this and reads the purchases the store
 * already holds, turning each into a Receipt with the same parsing step.
 */
package pridanix.mirum.purchasing;

import pridanix.mirum.MainApplication;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.enums.Marketplace;
import pridanix.mirum.utils.DpsActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;
import javax.inject.Singleton;

import billing.BillingStore;

/**
 * Buys products through the billing store of the configured marketplace. Only Google Play is
 * supported; with any other marketplace billing is unavailable. A purchase blocks its (background)
 * caller until the store's screen answers through {@link #handleActivityResult} or the purchase is
 * cancelled.
 */
@Singleton
public class PurchasingService
{
    /**
     * Passed to the store with each purchase; handleActivityResult acts only on results that carry
     * this code.
     */
    static final int PURCHASE_REQUEST_CODE = 0x5055;

    public enum Response
    {
        OK,
        USER_CANCELED,
        BILLING_UNAVAILABLE,
        ITEM_ALREADY_OWNED,
        ERROR
    }

    /**
     * The outcome of a purchase. The receipt is set only for a purchase completed with OK.
     */
    public static class PurchaseResponse
    {
        public Response response;
        public Receipt receipt;

        PurchaseResponse(Response response, Receipt receipt)
        {
            this.response = response;
            this.receipt = receipt;
        }
    }

    /**
     * One per purchase call. The latch starts at one, so the first complete releases the waiting
     * caller; result is written before countDown, so the waiter sees it after await returns.
     */
    private static class PendingPurchase
    {
        final String productId;
        final CountDownLatch latch = new CountDownLatch(1);
        PurchaseResponse result;

        PendingPurchase(String productId)
        {
            this.productId = productId;
        }

        void complete(Response response, Receipt receipt)
        {
            result = new PurchaseResponse(response, receipt);
            latch.countDown();
        }
    }

    private final SettingsService _settingsService;
    private final BillingStore _store = new BillingStore();
    private final ObjectMapper _mapper = new ObjectMapper();
    /**
     * The purchase now running; read and written only inside synchronized (this).
     */
    private PendingPurchase _pending = null;

    @Inject
    public PurchasingService(SettingsService settingsService)
    {
        _settingsService = settingsService;
    }

    /**
     * Opens the store's purchase screen for the product and waits for its answer. Only one
     * purchase runs at a time; a second one fails with ERROR.
     */
    public PurchaseResponse purchase(final DpsActivity activity, final String productId) throws InterruptedException
    {
        final String packageName = activity.getPackageName();
        if (!isBillingAvailable(packageName))
        {
            DpsLog.w(DpsLogCategory.PURCHASING, "Billing is not available for %s", productId);
            return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
        }

        PendingPurchase pending = new PendingPurchase(productId);
        synchronized (this)
        {
            if (_pending != null)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, "A purchase of %s is already running", _pending.productId);
                return new PurchaseResponse(Response.ERROR, null);
            }
            // Checking and setting in one locked block means two concurrent calls cannot both
            // register.
            _pending = pending;
        }

        try
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _store.startPurchase(activity, packageName, productId, PURCHASE_REQUEST_CODE);
                }
            });
            // No timeout: this returns only after handleActivityResult or cancelPurchases
            // completes this purchase. An interruption throws out of here, and the finally block
            // still clears the registration.
            pending.latch.await();
            DpsLog.d(DpsLogCategory.PURCHASING, "Purchase of %s ended with %s", productId, pending.result.response);
            return pending.result;
        }
        finally
        {
            // The identity check matters because handleActivityResult or cancelPurchases may
            // already have cleared _pending and a newer purchase may have registered since; that
            // one must stay.
            synchronized (this)
            {
                if (_pending == pending)
                {
                    _pending = null;
                }
            }
        }
    }

    /**
     * The receipts of every purchase the store holds for this user.
     */
    public List<Receipt> getReceipts()
    {
        List<Receipt> receipts = new ArrayList<>();
        String packageName = MainApplication.getAppContext().getPackageName();
        if (isBillingAvailable(packageName))
        {
            Bundle purchases = _store.getPurchases(packageName);
            // The purchase data and signature lists are paired by index.
            List<String> data = purchases.getStringArrayList(BillingStore.PURCHASE_DATA_LIST);
            List<String> signatures = purchases.getStringArrayList(BillingStore.SIGNATURE_LIST);
            // A bundle without a response code counts as an error, and then no receipts are
            // returned.
            if (purchases.getInt(BillingStore.RESPONSE_CODE, BillingStore.RESULT_ERROR) == BillingStore.RESULT_OK
                    && data != null && signatures != null)
            {
                // Stops at the shorter list: three data entries with two signatures yield at most
                // two receipts.
                for (int i = 0; i < data.size() && i < signatures.size(); i++)
                {
                    Receipt receipt = createReceipt(data.get(i), signatures.get(i));
                    if (receipt != null)
                    {
                        receipts.add(receipt);
                    }
                }
            }
        }
        return receipts;
    }

    /**
     * Completes the running purchase with the answer of the store's screen. Results for other
     * request codes are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != PURCHASE_REQUEST_CODE)
        {
            return;
        }

        PendingPurchase pending;
        synchronized (this)
        {
            // Taking and clearing in one locked step keeps cancelPurchases from completing the
            // same purchase too.
            pending = _pending;
            _pending = null;
        }
        if (pending == null)
        {
            DpsLog.w(DpsLogCategory.PURCHASING, "Store result without a running purchase");
            return;
        }

        // A missing intent or a missing code is treated as RESULT_ERROR.
        int code = (data == null) ? BillingStore.RESULT_ERROR : data.getIntExtra(BillingStore.RESPONSE_CODE, BillingStore.RESULT_ERROR);
        Response response = toResponse(code);
        Receipt receipt = null;
        if (response == Response.OK)
        {
            receipt = createReceipt(data.getStringExtra(BillingStore.PURCHASE_DATA), data.getStringExtra(BillingStore.DATA_SIGNATURE));
            // The store must answer with a purchase of the product that was asked for.
            if (resultCode != Activity.RESULT_OK || receipt == null || !pending.productId.equals(receipt.productId))
            {
                DpsLog.e(DpsLogCategory.PURCHASING, "Invalid store answer for %s", pending.productId);
                // Any failed check turns an OK into ERROR and drops the receipt, so an OK result
                // always carries a receipt for the requested product.
                response = Response.ERROR;
                receipt = null;
            }
        }
        pending.complete(response, receipt);
    }

    /**
     * Ends a running purchase as cancelled.
     */
    public void cancelPurchases()
    {
        PendingPurchase pending;
        synchronized (this)
        {
            pending = _pending;
            _pending = null;
        }
        if (pending != null)
        {
            DpsLog.d(DpsLogCategory.PURCHASING, "Cancelling purchase of %s", pending.productId);
            // Reported as USER_CANCELED whatever asked for the cancellation; the waiting caller is
            // released with no receipt.
            pending.complete(Response.USER_CANCELED, null);
        }
    }

    private boolean isBillingAvailable(String packageName)
    {
        // The marketplace is checked first, so the store is not queried at all for other
        // marketplaces.
        return _settingsService.getMarketplace() == Marketplace.GOOGLE
                && _store.isBillingSupported(packageName) == BillingStore.RESULT_OK;
    }

    /**
     * Any code not listed here, including unknown ones, becomes ERROR.
     */
    private static Response toResponse(int code)
    {
        switch (code)
        {
            case BillingStore.RESULT_OK:
                return Response.OK;
            case BillingStore.RESULT_USER_CANCELED:
                return Response.USER_CANCELED;
            case BillingStore.RESULT_BILLING_UNAVAILABLE:
                return Response.BILLING_UNAVAILABLE;
            case BillingStore.RESULT_ITEM_ALREADY_OWNED:
                return Response.ITEM_ALREADY_OWNED;
            default:
                return Response.ERROR;
        }
    }

    /**
     * Null when the purchase data is missing or is not the store's JSON.
     */
    private Receipt createReceipt(String signedData, String signature)
    {
        if (signedData == null)
        {
            return null;
        }
        try
        {
            // readTree throws an IOException for text that is not JSON. For valid JSON without a
            // field, path and textValue give null, so the Receipt gets a null productId, which
            // then fails the product check in handleActivityResult.
            JsonNode purchase = _mapper.readTree(signedData);
            return new Receipt(purchase.path("productId").textValue(), purchase.path("orderId").textValue(),
                    purchase.path("purchaseToken").textValue(), signedData, signature);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data");
            return null;
        }
    }
}
