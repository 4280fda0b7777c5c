package pridanix.mirum.utils.concurrent;

/**
 * Indicates that a method was called from a wrong thread.
 */
public class CalledFromWrongThreadException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it. Keep this UID fixed unless the serialized form
     * changes.
     */
    private static final long serialVersionUID = -2198043386254966905L;

    /**
     * Initializes a new instance of the {@link CalledFromWrongThreadException} class
     * @param msg the message for the exception
     */
    public CalledFromWrongThreadException(String msg)
    {
        super(msg);
    }
}
