package pridanix.mirum.utils;

import java.util.Iterator;
import java.util.List;

/**
 * An {@link java.util.Iterator} that iterates outward from the initial starting indices provided.
 * <p/>
 * The {@link pridanix.mirum.utils.DpsIterator.TraversalType} enum determines if lower or higher
 * indices are preferred when moving outward.
 */
public class DpsIterator<T> implements Iterator<T>
{
    private final List<T> _list;
    private final TraversalType _traversalType;
    private final boolean _wrapsAround;

    private final int _firstInitialIndex;
    private final int _lastInitialIndex;

    /**
     * _currentIndex is what next() returns, or -1 once exhausted. The two counters hold the last
     * index stepped to below and above the start range, and may leave the list bounds.
     */
    private int _currentIndex = 0;
    private int _backwardCounter = 0;
    private int _forwardCounter = 0;

    /**
     * Counts outward steps only. Its parity picks the direction, and iteration stops once it
     * reaches the number of indices outside the start range.
     */
    private int _numIterations = 0;

    public enum TraversalType
    {
        /**
         * Traverses the list, outward from the initial indices,
         * and prefers lower index values when iterating
         */
        OUTWARD_LOW_INDEX_FIRST,
        /**
         * Traverses the list, outward from the initial indices,
         * and prefers higher index values when iterating
         */
        OUTWARD_HIGH_INDEX_FIRST
    }

    /**
     * Constructor.
     *
     * @param list          The list to iterate over. Must not be null and must not change during
     *                      traversal.
     * @param initialIndex  The index to start traversal from.
     * @param traversalType The type of traversal to perform.
     * @param wrapsAround   Whether or not traversal wraps around ends of list.
     * @throws IllegalArgumentException if list is null, or if the list is not empty and the index
     *                                  does not point to a location within the list.
     */
    public DpsIterator(List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround)
    {
        // A single start index is a start range of length one.
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    /**
     * Constructor.
     * <p/>
     * The range between the initial index values is traversed first, after which
     * iteration moves outward from it.
     *
     * @param list               The list to iterate over. Must not be null and must not change during traversal.
     * @param firstInitialIndex  The first index to start traversal from.
     * @param lastInitialIndex   The second index to start traversal from (must be &gt;= {@code firstInitialIndex}).
     * @param traversalType      The type of traversal to perform.
     * @param wrapAroundEndsList Whether or not traversal wraps around ends of list.
     * @throws IllegalArgumentException if list is null, or if the list is not empty and either index
     *                                  does not point to a location within the list.
     */
    private DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex, TraversalType traversalType, boolean wrapAroundEndsList)
    {
        if (list == null)
        {
            throw new IllegalArgumentException("List must not be null");
        }

        // An empty list skips the index checks; hasNext() is then false at once.
        if (!list.isEmpty())
        {
            if ((firstInitialIndex < 0) || (firstInitialIndex >= list.size()))
            {
                throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size " + list.size());
            }
            if ((lastInitialIndex < 0) || (lastInitialIndex >= list.size()))
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size " + list.size());
            }
            if (lastInitialIndex < firstInitialIndex)
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index " + firstInitialIndex);
            }
        }

        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;

        _list = list;
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapAroundEndsList;
    }

    @Override
    public boolean hasNext()
    {
        // Also false after next() has set _currentIndex to -1 or stepped past the end.
        return (_currentIndex >= 0) && (_currentIndex < _list.size());
    }

    @Override
    public T next()
    {
        T obj = _list.get(_currentIndex);
        // Determine the next location in advance; we might already be performing traversal inside the
        // start range, so calls to hasNext() are meaningless without computing the next index in advance.
        if ((_currentIndex >= _firstInitialIndex) && (_currentIndex < _lastInitialIndex))
        {
            // Walks the start range forward one step at a time before any outward step.
            _currentIndex++;
        }
        else
        {
            switch (_traversalType)
            {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                    // Iteration ends once every index outside the start range has been stepped to,
                    // which bounds the loop when wrapping.
                    _currentIndex = (_numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1)) ? -1 : getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        return obj;
    }

    private int getNextIndex()
    {
        int nextIndex;
        switch (_traversalType)
        {
            case OUTWARD_LOW_INDEX_FIRST:
                // For this type, favors lower index values when iterating
                if (_numIterations++ % 2 == 0)
                {
                    nextIndex = --_backwardCounter;
                }
                else
                {
                    nextIndex = ++_forwardCounter;
                }
                break;
            case OUTWARD_HIGH_INDEX_FIRST:
                // For this type, favors higher index values when iterating
                if (_numIterations++ % 2 == 0)
                {
                    nextIndex = ++_forwardCounter;
                }
                else
                {
                    nextIndex = --_backwardCounter;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        // We've run off the end of the list.
        // Either wrap around, or switch to iterating in the other direction.
        if (nextIndex < 0)
        {
            if (_wrapsAround)
            {
                nextIndex += _list.size();
            }
            else
            {
                // Running out on one side spends the step on the other side, so iteration goes on.
                // Start 0 in a 3-item list gives 0,1,2.
                nextIndex = ++_forwardCounter;
            }
        }
        else if (nextIndex >= _list.size())
        {
            if (_wrapsAround)
            {
                nextIndex %= _list.size();
            }
            else
            {
                // The result may still be out of range, for example -1; hasNext() then reports the
                // end.
                nextIndex = --_backwardCounter;
            }
        }

        return nextIndex;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /**
     * @return the index of the item that would be returned from the next call to {@link #next()},
     *         or -1 if there is nothing left to iterate over.
     */
    public int getIndexOfNextItem()
    {
        return hasNext() ? _currentIndex : -1;
    }
}
