package pridanix.mirum.content;

import pridanix.mirum.content.delegates.IContentLifecycle;

public class LoadPriority implements Comparable<LoadPriority>
{
    /**
     * Declaration order matters: when all else ties, compareTo ranks an earlier constant higher.
     * Reordering the constants changes load order.
     */
    public enum ContentType
    {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    /**
     * lifecycleState must be non-null. compareTo calls ordinal() on it unless the TILE_BACKGROUND
     * check has already decided the result.
     */
    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority)
    {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    /**
     * Allows this Object to be compared to another LoadPriority Object
     *
     * @param another: The other LoadPriority Object
     * @return: A negative, zero or positive value. The comparison is first made on whether either side is TILE_BACKGROUND,
     * then on the "LifecycleState", then on the "subPriority", and finally on the ContentType.
     */
    @Override
    public int compareTo(LoadPriority another)
    {
        if (!(another != null)) return -1;

        // If self is at TILE_BACKGROUND then return -1 if ANOTHER is not
        if (this._contentType == ContentType.TILE_BACKGROUND && another._contentType != ContentType.TILE_BACKGROUND)
        {
            return -1;
        }
        // If only ANOTHER is at TILE_BACKGROUND, return 1 regardless of lifecycle state
        else if (this._contentType != ContentType.TILE_BACKGROUND && another._contentType == ContentType.TILE_BACKGROUND)
        {
            return 1;
        }

        // Order by lifecycle-state. A later lifecycle state compares lower.
        if (this._lifecycleState.ordinal() > another._lifecycleState.ordinal())
        {
            return -1;
        }
        else if (another._lifecycleState.ordinal() > this._lifecycleState.ordinal())
        {
            return 1;
        }

        // If lifecycleState match, we can differentiate based on the subPriority.
        if (this._subPriority - another._subPriority > 0)
        {
            return 1;
        }
        else if (this._subPriority - another._subPriority < 0)
        {
            return -1;
        }

        // If the two objects have nothing else to differentiate them, compare on contentType
        return another._contentType.ordinal() - this._contentType.ordinal();
    }

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }


    /**
     * Return a string which describes the LoadPriority.
     *
     * @return The description
     */
    @Override
    public String toString()
    {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }

}
