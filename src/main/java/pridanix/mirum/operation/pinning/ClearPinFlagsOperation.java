/*
 * Resets a collection's pin state to NONE and stores the change with persist(), as an operation
 * whose thread description is the collection id.
 */
package pridanix.mirum.operation.pinning;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress> {

	private final FilteredCollection _collection;
	private final String _collectionId;

	public ClearPinFlagsOperation(final FilteredCollection collection) {
		super(true);

		_collection = collection;
		_collectionId = _collection.getId();
	}

	@Override
	protected void doWork() throws Throwable {
		DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);

		// The operation's _key and the operation itself go along with the new state; persist()
		// comes after so the stored collection reflects the cleared state.
		_collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
		_collection.persist();
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

}
