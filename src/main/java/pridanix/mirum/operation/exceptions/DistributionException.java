/*
 * ViewerException for failed content distribution requests that keeps the request URL and HTTP
 * response code. It appends both to the detail message and maps the error code to a localized
 * message for the user.
 */
package pridanix.mirum.operation.exceptions;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.ViewerException;
import pridanix.mirum.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    private final URL _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode code, String detailMessage, Throwable throwable, URL url, int responseCode)
    {
        // Example: detailMessage "Fetch failed. ", url null, responseCode 404 gives "Fetch failed.
        // URL: Unknown, ResponseCode: 404". No separator is added, so the caller's text has to
        // supply its own spacing.
        super(code, detailMessage + "URL: " + (url != null ? url : "Unknown") + ", ResponseCode: " + responseCode, throwable);

        _url = url;
        _responseCode = responseCode;
    }

    public URL getUrl()
    {
        return _url;
    }

    public int getResponseCode()
    {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage() {
        String userMsg;
        // NOT_FOUND, BAD_RESPONSE and INVALID_TICKET each have their own string; every other code
        // falls back to the issue-list update error string.
        switch(getErrorCode()) {
            case NOT_FOUND:
                userMsg = MainApplication.getResourceString(R.string.content_not_found);
                break;
            case BAD_RESPONSE:
                userMsg = MainApplication.getResourceString(R.string.download_failed);
                break;
            case INVALID_TICKET:
                userMsg = MainApplication.getResourceString(R.string.update_error_invalid_ticket);
                break;
            default:
                userMsg = MainApplication.getResourceString(R.string.update_error_issue_list);
                break;
        }

        return userMsg;
    }
}
