/*
 * Holds a fixed maximum and a current value that one thread sets and others read as progress.
 */
package pridanix.mirum.operation.pinning;

import pridanix.mirum.operation.OperationProgress;

public class PinOperationProgress implements OperationProgress {

    private final long _maxProgress;
    /**
     * Volatile so a value set on one thread is visible to readers on others without locking.
     */
    private volatile long _currentProgress;

    public PinOperationProgress(long maxProgress) {
        _maxProgress = maxProgress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getMaxProgress() {
        return _maxProgress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCurrentProgress() {
        return _currentProgress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getProgressPercent() {
        // Returns a fraction, not a percentage: 25 of 200 gives 0.125. A max of 0 yields NaN or
        // infinity rather than an exception, because the division is done in double.
        return (double)_currentProgress / _maxProgress;
    }

    public void setCurrentProgress(long currentProgress) {
        _currentProgress = currentProgress;
    }
}
