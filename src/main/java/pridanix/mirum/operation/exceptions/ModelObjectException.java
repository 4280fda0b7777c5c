/*
 * ViewerException for failures in model objects. It gives a localized user message only for
 * SEARCH_COLLECTION_NO_RESULTS.
 */
package pridanix.mirum.operation.exceptions;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.ViewerException;
import pridanix.mirum.ViewerExceptionCode;

public class ModelObjectException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public ModelObjectException(ViewerExceptionCode code, String detailMessage, Throwable throwable)
    {
        super(code, detailMessage, throwable);
    }

    @Override
    public String getUserFacingErrorMessage() {
        String userMsg;
        switch(getErrorCode()) {
            case SEARCH_COLLECTION_NO_RESULTS:
                userMsg = MainApplication.getResourceString(R.string.no_results_found);
                break;
            default:
                // Any other code returns this fixed English text rather than a resource string, so
                // it is not localized.
                userMsg = "Unknown Model Object Exception";
                break;
        }

        return userMsg;
    }
}
