package pridanix.mirum.collectionview.controller;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.ChunkElementsAddedData;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.IChunkList;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for the following:
 * <ul>
 *     <li>Setting updated scroll positions onto the collection element depending on the scroll state
 *     of the collection view controller.</li>
 *     <li>Updating the scroll position when chunks have elements added to them.</li>
 *     <li>Following the tracked chunk when chunks are merged.</li>
 * </ul>
 * <strong>Note:</strong> Scroll positions are set onto the collection element depending on the
 * mode that the manager is in.<br>
 * <ul>
 *     <li>
 *         {@link pridanix.mirum.collectionview.controller.CollectionScrollPositionManager.ScrollPositionManagerMode#COLLECTION_FRAGMENT}:
 *         this manager sets its scroll positions onto the model's
 *         {@link pridanix.mirum.model.CollectionScrollPosition}.
 *     </li>
 *     <li>
 *         {@link pridanix.mirum.collectionview.controller.CollectionScrollPositionManager.ScrollPositionManagerMode#PINNING}:
 *         scroll positions are set onto the model separately. In this case this manager merely follows
 *         changes to the model's scroll position and reflects the changes to a local {@link #_scrollPosition}.
 *     </li>
 * </ul>
 */
public class CollectionScrollPositionManager
{
    /**
     * The element whose scroll position is managed.
     */
    private final CollectionElement _collectionElement;

    /**
     * Indicates the mode at which the manager is set. See {@link pridanix.mirum.collectionview.controller.CollectionScrollPositionManager.ScrollPositionManagerMode}
     * for more details.
     */
    private final ScrollPositionManagerMode _managerMode;

    /**
     * The current scroll position.
     */
    private CollectionScrollPosition _scrollPosition = null;

    /**
     * The chunk on which the elements added handler is currently registered.
     */
    private ISignalingPagedChunk _elementsAddedChunk = null;

    /**
     * Signal that dispatches property change event to update the scrollPosition
     */
    private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;

    /**
     * The signal handler to listen for changes to the scroll position on the model when
     * this manager is in pinning mode.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>()
            {
                @Override
                public void onDispatch(List<PropertyChange<CollectionElement>> changes)
                {
                    // Set the new values on the view controller.
                    for (PropertyChange<CollectionElement> change : changes)
                    {
                        if (!("scrollPosition".equals(change.getPropertyName())))
                        {
                            continue;
                        }

                        CollectionScrollPosition newPosition =
                                (CollectionScrollPosition) change.getNewValue();

                        // This is break, not continue: once a position without viewable elements
                        // is seen, any later scrollPosition change in the same batch is dropped as
                        // well.
                        if (newPosition.getViewableElements() == null)
                        {
                            // Non-viewable element position; stop processing the remaining changes.
                            break;
                        }

                        CollectionScrollPosition prevPosition;
                        // Swap under the manager's monitor so readers of getScrollPosition see
                        // either the old or the new value. Dispatch happens outside the lock, so
                        // listeners can call back into this manager.
                        synchronized (CollectionScrollPositionManager.this)
                        {
                            prevPosition = _scrollPosition;
                            _scrollPosition = newPosition;
                        }

                        _scrollChangedSignal.dispatch(
                                new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this,
                                        "scrollPosition", prevPosition, newPosition,
                                        new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
                    }
                }
            };

    /**
     * Defines the scroll position listener that updates the {@link #_scrollPosition} when
     * elements are added to the tracked chunk.
     */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>()
    {
        @Override
        public void onDispatch(ChunkElementsAddedData elementData)
        {
            CollectionScrollPosition oldScrollPosition;
            CollectionScrollPosition newScrollPosition;
            synchronized(CollectionScrollPositionManager.this)
            {
                oldScrollPosition = _scrollPosition;
                // Rebase by focus name, because insertions before the focus shift its index. For
                // example, if the focus is "b" at 1 in [a,b,c] and x is inserted at the front, the
                // focus becomes 2 and the left and right offsets are kept.
                newScrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldScrollPosition,
                        elementData.chunk, new ArrayList<>(elementData.chunk.getViewableElements()));
                _scrollPosition = newScrollPosition;
            }

            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.", oldScrollPosition, newScrollPosition);

            // This dispatch runs on every addition, even when the rebased position equals the old
            // one.
            _scrollChangedSignal.dispatch(
                    new PropertyChange<>(CollectionScrollPositionManager.this, "scrollPosition",
                            oldScrollPosition, newScrollPosition,
                            new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
        }
    };

    /**
     * The signal handler to listen for merged chunks and move the elements added handler
     * onto the new chunk.
     */
    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>()
    {
        @Override
        public void onDispatch(PropertyChange<IChunkList> data)
        {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) data.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) data.getNewValue();

            synchronized(CollectionScrollPositionManager.this)
            {
                CollectionScrollPosition scrollPosition = _scrollPosition;
                // This is a reference comparison. Only the handler moves; _scrollPosition still
                // names the old chunk until the next elements-added update rebases it onto the new
                // one.
                if (_elementsAddedChunk == oldChunk)
                {
                    // Move listeners from the old chunk to the new chunk.
                    // The currently tracked scroll position is the same.
                    _elementsAddedChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                    _elementsAddedChunk = newChunk;
                }
            }
        }
    };

    /**
     * Sets up the internal scroll position object based on <em>collection element's</em> stored
     * scroll position meta data.
     * @param collectionElement The element for which this view controller is constructed.
     * @param collection The collection to scroll through.
     * @param managerMode Indicates the mode in which this controller is to be set.
     *                    See {@link pridanix.mirum.collectionview.controller.CollectionScrollPositionManager.ScrollPositionManagerMode}
     * @param signalFactory The factory to use for creation of the scroll changed signal.
     * @param isExecutingOpenTo Indicates if this manager's collection view controller is executing
     *                          openTo.
     */
    public CollectionScrollPositionManager(CollectionElement collectionElement, Collection collection,
                                           ScrollPositionManagerMode managerMode, SignalFactory signalFactory,
                                           boolean isExecutingOpenTo)
    {
        // The mode is fixed at construction and decides whether this manager writes to the model
        // or only follows it.
        _collectionElement = collectionElement;
        _managerMode = managerMode;
        _scrollChangedSignal = signalFactory.createSignal();

        // The merge handler is registered on the collection's own chunk list before any chunk is
        // chosen, so a merge of the tracked chunk can be followed.
        IChunkList chunks = collection.getChunks();
        // Keep the elements added handler on the tracked chunk when chunks merge.
        chunks.getChunkMergedSignal().add(_chunkMergedHandler);

        ISignalingPagedChunk chunk = null;
        List<CollectionElement> viewableElements = null;
        String contentElementId = null;
        int focusIndex = 0;

        // If there is a stored scroll position read its focus entity name to restore location.
        if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition)
        {
            // Only a stored CollectionScrollPosition supplies a focus name; a null or other stored
            // type leaves the id null, which falls back to the leading chunk below.
            contentElementId = ((CollectionScrollPosition) _collectionElement.getScrollPosition())
                    .getFocusEntityName();
        }

        // In the collection fragment case, if the model indicates reset reading position or the
        // element has no collection yet, we make sure the existing scroll positions, if any, clear.
        if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT &&
                (Collection.ReadingPosition.RESET.equals(collection.getReadingPosition()) ||
                        _collectionElement.getCollection() == null))
        {
            // Clear state for all elements.
            for (ISignalingPagedChunk pagedChunk : chunks.getChunks())
            {
                // Using a clone since the elements may change while their scroll positions are reset.
                List<CollectionElement> visibleElementsCopy = pagedChunk.getElementsClone();
                for (CollectionElement viElement : visibleElementsCopy)
                {
                    viElement.setScrollPosition(null,
                            new NavigationController.ScrollDescriptor(this, false), false);
                }
            }

            // Only a non-top-level collection that opens to the content view drops the stored name
            // when not running openTo. In every other reset case the old focus name survives and
            // is still used to find the element below.
            if (!collectionElement.isTopLevelCollection()
                    && collection != null
                    && collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW)
            {
                // If the element is part of openTo operation, we preserve content id to open to the updated
                // content/article. Otherwise we should not use the content id of the old reading position.
                if (!isExecutingOpenTo)
                {
                    contentElementId = null;
                }
            }
        }

        // Find the element being observed.
        if (contentElementId != null)
        {
            // Chunks are searched in list order and the first element whose content name matches
            // wins, even if later chunks hold the same name.
            for (ISignalingPagedChunk pagedChunk : chunks.getChunks())
            {
                // A snapshot of the viewable elements, so the list held by the scroll position
                // does not change under it.
                List<CollectionElement> visibleElements = new ArrayList<>(pagedChunk.getViewableElements());
                for (int i = 0; i < visibleElements.size(); i++)
                {
                    if (contentElementId.equals(visibleElements.get(i).getContentElement().getName()))
                    {
                        chunk = pagedChunk;
                        viewableElements = visibleElements;
                        focusIndex = i;
                        break;
                    }
                }
                if (chunk != null)
                {
                    break;
                }
            }
        }

        // When no match is found, the position falls back to the leading chunk at index 0. If that
        // chunk has no viewable elements, contentElementId keeps its earlier value, which may be
        // null or a name that was not found.
        if (chunk == null)
        {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Setting scroll position to beginning for content name %s and collection %s", contentElementId, collection.getId());
            // Default scroll position to beginning when no content element is found.
            chunk = collection.getLeadingChunk();
            viewableElements = new ArrayList<>(chunk.getViewableElements());
            if (chunk.currentViewableSize() > 0)
            {
                contentElementId = chunk.getViewableElement(0).getContentElement().getName();
            }
            focusIndex = 0;
        }

        // Updates the scroll position when elements are added.
        chunk.getElementsAddedSignal().add(_elementsAddedHandler);
        _elementsAddedChunk = chunk;

        // Left, right and focus are all the focus index, so the window starts as the single
        // focused element.
        _scrollPosition = new CollectionScrollPosition(focusIndex, focusIndex, focusIndex,
                contentElementId, chunk, viewableElements);

        // If any additions happened between the time we queried the chunk elements size and when we added the
        // elements added handler, the focusIndex of the focus element may change as a result of those elements getting
        // inserted before our focused elements. Let's guard against that here by always updating the focus entity
        // name if the viewable elements have changed in between.
        if (chunk.getViewableElements().size() > viewableElements.size())
        {
            // Only growth is detected, because the comparison is by size; the name rebase then
            // shifts the focus to where the element now sits.
            _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, chunk, new ArrayList<>(chunk.getViewableElements()));
        }

        // In PINNING mode the position is never written to the model; the manager only mirrors
        // model changes. Otherwise it writes the position and persists it so it can be restored
        // later.
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            // Follow scroll position changes made on the model.
            _collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
        }
        else
        {
            _collectionElement.setScrollPosition(_scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);

            _collectionElement.backgroundPersist();
        }
    }

    /**
     * Sets the given scroll position onto the collection element and dispatches the scroll changed signal.
     * <br><br>
     *
     * <strong>Note:</strong> Unless forceSetToNewScrollPosition is true, a scroll position whose
     * viewable elements differ from the current ones is first rebased onto the current chunk and
     * viewable elements using its focus entity name.
     * @param newScrollPosition The new scroll position to be set for the collection element.
     * @param descriptor The descriptor holding the argument for the initiating item and the source
     *                   of this call.
     * @param forceSignalDispatch Whether the collection element needs to dispatch the changed signal.
     * @param forceSetToNewScrollPosition If it is indicated to force set the passed in newScrollPosition
     *                                    even when the viewable elements are different.
     */
    public void setScrollPosition(CollectionScrollPosition newScrollPosition,
                                  NavigationController.ScrollDescriptor descriptor, boolean forceSignalDispatch,
                                  boolean forceSetToNewScrollPosition)
    {
        // Every setter throws in PINNING mode, because there the model is the source of truth.
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        boolean indexedPositionsChange = false;
        CollectionScrollPosition prevScrollPosition;
        synchronized(this)
        {
            prevScrollPosition = _scrollPosition;

            // Viewable element lists are compared by identity, so a position built on another list
            // instance is rebased onto the current chunk and list, even if the contents match.
            // Forcing skips this and stores the caller's lists as given.
            if (!forceSetToNewScrollPosition
                    && prevScrollPosition.getViewableElements() != newScrollPosition.getViewableElements())
            {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                        "Attempted to set a scroll position using an old set of viewable elements.");
                // We make sure we set the new elements on our scroll position.
                newScrollPosition = getUpdatedScrollPositionWithFocusEntityName(newScrollPosition,
                        prevScrollPosition.getChunk(), prevScrollPosition.getViewableElements());
            }

            // Forcing replaces the stored position even when it equals the current one.
            if (!prevScrollPosition.equals(newScrollPosition) || forceSetToNewScrollPosition)
            {
                // Listeners and the model are only told of changes when equalsIntervalIndexWindow
                // reports a different window, unless a dispatch is forced. A change that leaves
                // the window the same is stored silently.
                if (!prevScrollPosition.equalsIntervalIndexWindow(newScrollPosition))
                {
                    indexedPositionsChange = true;
                }
                _scrollPosition = newScrollPosition;
            }
        }

        if (indexedPositionsChange || forceSignalDispatch || forceSetToNewScrollPosition)
        {

            // The model receives the possibly rebased position with a null descriptor. Listeners
            // of this manager get the caller's descriptor instead.
            _collectionElement.setScrollPosition(newScrollPosition, null, forceSignalDispatch);

            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition",
                    prevScrollPosition, _scrollPosition, descriptor));
        }
    }

    /**
     * Get the current scroll position.
     * @return The current scroll position.
     */
    public synchronized CollectionScrollPosition getScrollPosition()
    {
        return _scrollPosition;
    }

    /**
     * Sets the viewable position of the element with the given elementName if it's currently a viewable element.
     *
     * <br><strong>Note:</strong> This method updates the focus entity name too stored on the
     * {@link #_scrollPosition}.
     * @param elementName The element name to which the scroll position is to be set.
     * @param descriptor The descriptor holding arguments for the operation.
     */
    public void setScrollPosition(String elementName, NavigationController.ScrollDescriptor descriptor)
    {
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        CollectionScrollPosition prevScrollPosition;
        CollectionScrollPosition newScrollPosition;

        synchronized(this)
        {
            prevScrollPosition = _scrollPosition;
            // -1 means the name is not among the current viewable elements. Nothing is stored or
            // dispatched in that case.
            int elementPos = prevScrollPosition.getViewablePosition(elementName);
            if (elementPos == -1)
            {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                        "Failed to scroll to element. Element not found %s", elementName);
                return;
            }
            else
            {
                // The window collapses to the single named element, keeping the current chunk and
                // list.
                _scrollPosition = new CollectionScrollPosition(elementPos, elementPos, elementPos,
                        elementName, prevScrollPosition.getChunk(), prevScrollPosition.getViewableElements());
                newScrollPosition = _scrollPosition;
            }
        }

        if (prevScrollPosition != newScrollPosition)
        {
            _collectionElement.setScrollPosition(newScrollPosition, null, false);

            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition",
                    prevScrollPosition, newScrollPosition, descriptor));
        }
    }

    /**
     * Update the current scroll position to the provided collection element.
     * If the element's content has no name, its index is used instead.<br><br>
     * <strong>Note:</strong> This method updates the focus entity name too stored on the
     * {@link #_scrollPosition}.
     * @param element The element to which the scroll position is to be set.
     * @param descriptor The descriptor holding arguments for the operation.
     * @param forceSignalDispatch Whether the collection element needs to dispatch the changed signal.
     */
    public void setScrollPosition(CollectionElement element, NavigationController.ScrollDescriptor descriptor, boolean forceSignalDispatch)
    {
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        // A content element without a name is positioned by the element's own index. The resulting
        // focus name is null, so any later rebase resets it to index 0.
        String entityId = element.getContentElement().getName();
        if (entityId == null)
        {
            int newPosition = element.getIndex();
            CollectionScrollPosition prevScrollPosition;
            CollectionScrollPosition newScrollPosition;
            synchronized(this)
            {
                prevScrollPosition = _scrollPosition;
                newScrollPosition = new CollectionScrollPosition(newPosition, newPosition,
                        newPosition, null, prevScrollPosition.getChunk(),
                        prevScrollPosition.getViewableElements());
            }
            // The position reuses the current viewable list instance, so the identity check in the
            // target method passes and no rebase happens.
            setScrollPosition(newScrollPosition, descriptor, forceSignalDispatch, false);
        }
        else
        {
            setScrollPosition(entityId, descriptor);
        }
    }

    /**
     * Get scroll position and focus element changed signal.
     * @return Scroll position change signal. Signal dispatch can happen synchronously depending on the implementation of the SignalFactory.
     */
    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal()
    {
        return _scrollChangedSignal;
    }

    /**
     * Update the stored scroll position entity information to new chunk, elements and viewable elements.
     * @param previousPosition The previous scroll position.
     * @param newChunk The new chunk to be set into the new scroll position.
     * @param newViewableElements The new list of viewable elements that are the viewable elements
     *                            of the given chunk.
     * @return The updated scroll position.
     */
    protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(CollectionScrollPosition previousPosition,
                                                                                   ISignalingPagedChunk newChunk,
                                                                                   List<CollectionElement> newViewableElements)
    {
        CollectionScrollPosition currentScrollPosition;
        String currentContentName = previousPosition.getFocusEntityName();
        // Without a focus name there is nothing to look up, so the position resets to index 0 with
        // no name.
        if (currentContentName == null)
        {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain a content element id. Resetting scroll position.");
            currentScrollPosition = new CollectionScrollPosition(0, 0, 0, null, newChunk, newViewableElements);
        }
        else
        {
            // Update the viewable position from the new viewable elements.
            int currentViewablePosition = getViewablePosition(currentContentName, newViewableElements);
            // The left and right offsets are kept as they are, with no clamping to the list
            // bounds. For example, left 3, focus 5 and right 8 give offsets 2 and 3; if the name
            // is found at 10, the result is left 8, right 13, focus 10.
            if (currentViewablePosition >= 0 && currentViewablePosition < newViewableElements.size())
            {
                // Keep the same left and right distances around the focus index.
                int leftOffset = previousPosition.getFocusIndex() - previousPosition.getLeftIndex();
                int rightOffset = previousPosition.getRightIndex() - previousPosition.getFocusIndex();

                currentScrollPosition = new CollectionScrollPosition(
                        currentViewablePosition - leftOffset,
                        currentViewablePosition + rightOffset,
                        currentViewablePosition,
                        previousPosition.getFocusEntityName(),
                        newChunk, newViewableElements);
            }
            else
            {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Viewable position is outside the bounds of the chunk. " +
                        "Resetting scroll position.");
                // A name that is no longer present resets the position to 0 and clears the name,
                // so later rebases also start from 0.
                currentViewablePosition = 0;
                currentScrollPosition = new CollectionScrollPosition(currentViewablePosition, currentViewablePosition,
                        currentViewablePosition, null, newChunk, newViewableElements);
            }
        }

        return currentScrollPosition;
    }

    /**
     * Find the given content name in the given list of viewable elements and return its index
     * if found in the list.
     * @param entityId The content id of the element whose viewable position is to be determined.
     * @param viewableElements The current list of viewable elements.
     * @return The index of the viewable element with the given content id if it exists in the given
     * list.
     * -1 if it is not in the list.
     */
    protected int getViewablePosition(String entityId, List<CollectionElement> viewableElements)
    {
        // This is a linear scan that returns the first match and -1 when the list is empty or has
        // no match.
        int index = 0;
        for (CollectionElement element : viewableElements)
        {
            String elementEntityId = element.getContentElement().getName();
            if (elementEntityId != null && elementEntityId.equals(entityId))
            {
                return index;
            }
            ++index;
        }

        return -1;
    }

    /**
     * Perform cleanup by removing all handlers and other signals.
     */
    public synchronized void onDestroy()
    {
        // The chunk list comes from the element's content element, cast to Collection. The merge
        // handler is removed from that list.
        IChunkList chunks = ((Collection) _collectionElement.getContentElement()).getChunks();
        chunks.getChunkMergedSignal().remove(_chunkMergedHandler);
        // The elements-added handler is removed from the chunk it is registered on.
        _elementsAddedChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
    }

    public enum ScrollPositionManagerMode
    {
        /**
         * Indicates a manager that sets its scroll positions onto the model
         * and allows them to be set through this manager.
         */
        COLLECTION_FRAGMENT,

        /**
         * Indicates a manager that only follows the model's scroll position.
         * Setting the scroll position through this manager is unsupported.
         */
        PINNING
    }
}
