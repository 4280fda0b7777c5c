package pridanix.mirum.utils;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

/**
 * Custom exception that is thrown when a problem has occurred during parsing entity delivery service or
 * one of it's parts including indexes and manifest files.
 */
public class EntityDeliveryServiceParserException extends Exception
{

    private static final long serialVersionUID = 1L;

    public EntityDeliveryServiceParserException(String detailMessage)
    {
        super(detailMessage);
        // Every construction logs under PARSING, even when the caller later catches and handles
        // the exception.
        DpsLog.e(DpsLogCategory.PARSING, detailMessage);
    }

    public EntityDeliveryServiceParserException(Throwable throwable)
    {
        super(throwable);
        DpsLog.e(DpsLogCategory.PARSING, throwable);
    }

}
