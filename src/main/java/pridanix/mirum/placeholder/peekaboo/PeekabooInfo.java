/*
 * Mutable record of one preview tile's state, read by PeekabooView to pick its colour and text
 * lines. It holds the view controller, the collection size, the download flag and duration, the
 * running operation, the window location and the lifecycle state.
 */
package pridanix.mirum.placeholder.peekaboo;

import pridanix.mirum.collectionview.controller.AbstractEntityViewController;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;

public class PeekabooInfo {
	public AbstractEntityViewController viewController = null;
	public int currentCollectionSize = 0;
	public boolean downloaded = false;
	/**
	 * A downloadDuration of 0 is shown by the view as "N/A".
	 */
	public Long downloadStartTime = 0L;
	public Long downloadDuration = 0L;
	public Operation<OperationProgress> operation = null;
	public WindowLocation location = null;
	public IContentLifecycle.LifecycleState state = null;
}
