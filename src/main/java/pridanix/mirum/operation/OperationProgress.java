package pridanix.mirum.operation;

/**
 * Structured operation progress.  Implementers of Operation<> should update the progress via
 * a class implementing this interface, if possible.
 *
 * Using this representation allows the progress information to be formatted and displayed in
 * different ways by listeners, and also allows multi-tiered progress updates  e.g. OperationList
 *
 */
public interface OperationProgress {

    /**
     * Get the current progress (numerator)
     * @return the current progress as a long
     */
    long getCurrentProgress();

    /**
     * Get the maximum progress (denominator)
     * @return the maximum progress as a long
     */
    long getMaxProgress();

    /**
     * Return the progress as a percent in the range [0.00, 100.00].
     * @return the progress as a percentage
     */
    double getProgressPercent();
}
