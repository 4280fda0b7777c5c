package pridanix.mirum.operation;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.logging.LoggingService;
import pridanix.mirum.model.ContentElement;

import javax.inject.Inject;

/**
 * An Operation which is responsible for running to refresh the entitlements
 * for a content element.
 *
 *
 */
public class RefreshEntitlementsOperation extends Operation<OperationProgress>
{
    @Inject
    EntitlementService _entitlementService;
    @Inject
    LoggingService     _loggingService;

    private final ContentElement<?> _element;

    public RefreshEntitlementsOperation(ContentElement<?> element)
    {
        super(true);
        _element = element;
    }

    /*
     * (non-Javadoc)
     * @see pridanix.mirum.operation.Operation#doWork()
     */
    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));

        try {
            // The refresh is skipped when the element already has an entitlement.
            if (!_element.hasEntitlement()) {
                _entitlementService.refreshEntitlements(_element.getProductIds());
            }
        } catch (Exception e) {
            // A log entry for the element's ID is sent, and the same exception is rethrown, so the
            // operation still fails.
            _loggingService
                           .createLogBuilder()
                           .setEntityId(_element.getId())
                           .setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError)
                           .setMessage("Error updating entitlements")
                           .send();
            throw e;
        }

        // Logged only when no exception escaped.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
    }

}
