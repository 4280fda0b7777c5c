package pridanix.mirum.operation;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.ContentElement;

import javax.inject.Inject;

/**
 * Operation that refreshes the offers for the specified element.
 */
public class RefreshOffersOperation extends Operation<OperationProgress> {
    @Inject EntitlementService _entitlementService;
    private final ContentElement<?> _element;

    /**
     * Constructs a new RefreshOffersOperation.
     *
     * @param element The {@link ContentElement} to refresh offers for.
     */
    public RefreshOffersOperation(final ContentElement<?> element) {
        super(false);
        _element = element;
    }

    /**
     * Logs the start and the end of the refresh in the performance category. If refreshOffers
     * throws, the second log line is skipped and the throwable leaves doWork.
     */
    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));
        _entitlementService.refreshOffers(_element);
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
    }
}
