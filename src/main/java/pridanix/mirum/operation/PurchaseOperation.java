package pridanix.mirum.operation;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementException;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.purchasing.PurchasingService;
import pridanix.mirum.purchasing.Receipt;
import pridanix.mirum.utils.DpsActivity;

import android.app.AlertDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * An Operation that purchases access to a content element.
 * <p>
 * If this operation completes successfully, the receipt has been added to the
 * {@link EntitlementService} and the entitlements for the product are refreshed.
 */
public class PurchaseOperation extends Operation<Void> {
  /**
   * Set by member injection after construction. doWork checks the purchasing service for null
   * before using it.
   */
  @Inject
  EntitlementService _entitlementService;
  @Inject
  PurchasingService _purchasingService;

  private final ContentElement<?> _element;
  private final String _productId;
  private final DpsActivity _activity;

  protected PurchaseOperation(ContentElement element, String productId, DpsActivity activity) {
    super(true);
    _element = element;
    _productId = productId;
    _activity = activity;
  }

  @Override
  protected void doWork() throws Throwable {

    if (_purchasingService == null) {
      throw new IllegalStateException("Attempting to purchase without a purchasing service");
    }

    PurchasingService.PurchaseResponse purchaseResponse = _purchasingService.purchase(_activity, _productId);

    // Fail if the purchase did not succeed.
    if (purchaseResponse == null) {
      throw new IOException("Null purchase response");
    }

    // Only OK and ITEM_ALREADY_OWNED continue. Any other response fails with its name as the
    // message, and BILLING_UNAVAILABLE also alerts the user.
    if (purchaseResponse.response != PurchasingService.Response.ITEM_ALREADY_OWNED && purchaseResponse.response != PurchasingService.Response.OK) {
      if (purchaseResponse.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
        alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
      }
      throw new IOException(purchaseResponse.response.toString());
    }

    if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
      DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");

      // If the purchase call resulted in an ITEM_ALREADY_OWNED response,
      // we call getReceipts() on the purchasing service implementation so
      // that we can find a receipt for this item.

      List<Receipt> receipts = _purchasingService.getReceipts();
      if (receipts != null) {
        // The first stored receipt with a matching product ID is used. A null list leaves the
        // response's own receipt unchanged.
        for (Receipt r : receipts) {
          if (_productId.equals(r.productId)) {
            purchaseResponse.receipt = r;
            DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
            break;
          }
        }
      }

      // If a receipt hasn't been provided by the implementation, we throw an
      // exception here.
      if (purchaseResponse.receipt == null) {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
        alert(MainApplication.getResourceString(R.string.alert_no_receipt));
        throw new IOException(purchaseResponse.response.toString());
      }
    }

    // At this point,  purchaseResponse.response should be either:
    //   a) OK (item was successfully purchased) or
    //   b) ITEM_ALREADY_OWNED (user already owns this item)
    try {
      // Both caught exception types are rethrown after alerting, so the operation still fails. The
      // alert is only the user-facing notice.
      _entitlementService.addReceipt(purchaseResponse.receipt);
    } catch (EntitlementException e) {
      // Present an alert if appropriate.
      switch (e.getErrorCode()) {
        case INVALID_PURCHASE:
        case PROJECT_CONFIGURATION:
          // If the exception carries no user-facing message, alert shows nothing.
          alert(e.getUserFacingErrorMessage());
          break;
        default:
          // An unexpected error occurred. Put up a generic alert.
          alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
          break;
      }
      throw e;
    } catch (IOException e) {
      // Present a generic error message.
      alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
      throw e;
    }

    // Remove all non-entitlements from the cache to force an entitlement server query.
    _entitlementService.clearNonEntitlements();
    // Only this product is refreshed, once cached non-entitlements are gone.
    _entitlementService.refreshEntitlements(Arrays.asList(new String[]{_productId}));
  }

  @Override
  protected String getThreadDescription() {
    // An element ID "abc" and product "p1" give "abc - product#p1".
    return _element.getId() + " - product#" + _productId;
  }

  /**
   * A null message shows nothing. The dialog is posted to the UI thread because Android views must
   * be shown there.
   */
  private void alert(final String message) {
    if (message != null) {
      _activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new AlertDialog.Builder(_activity)
              .setMessage(message)
              .setPositiveButton(R.string.alert_ok, null)
              .show();
        }
      });
    }
  }
}
