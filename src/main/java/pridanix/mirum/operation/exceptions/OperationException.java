/*
 * ViewerException carrying an error code and message without a cause; CollectionDependencyHelper
 * catches it when a refresh operation does not start correctly.
 */
package pridanix.mirum.operation.exceptions;

import pridanix.mirum.ViewerException;
import pridanix.mirum.ViewerExceptionCode;

public class OperationException extends ViewerException
{
    private static final long serialVersionUID = 1L;
    
    public OperationException(ViewerExceptionCode errorCode, String msg)
    {
        super(errorCode, msg);
    }
    
}
