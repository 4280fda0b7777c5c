/*
 * Pins a collection by requesting a download for every Article in its chunks, then blocking until
 * each of those downloads is done. doWork records each download operation in
 * _pendingDownloadOperations, then sizes a CountDownLatch and a PinOperationProgress to that count
 * before attaching one shared signal handler. The handler counts the latch down once per finished
 * operation and advances progress on completions. On a failure it marks this operation FAILED and,
 * for recoverable distribution errors, tears the download manager down once. cancel, pause and
 * resume act on the same per-operation CollectionDownloadManager.
 */
package pridanix.mirum.operation.pinning;

import pridanix.mirum.collectionview.controller.CollectionScrollPositionManager;
import pridanix.mirum.collectionview.pinning.PinUtils;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.article.CollectionDownloadManager;
import pridanix.mirum.operation.exceptions.DistributionException;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PinCollectionArticlesOperation extends Operation<OperationProgress> {

	@Inject
	ExceptionUtils _exceptionUtils;

	@Inject
	PinUtils _pinUtils;

	@Inject
	PurgeManager _purgeManager;

	/**
	 * Maps each requested download operation to its Article. An entry is removed exactly once,
	 * when its operation is done, and that removal is what keeps the latch from being counted
	 * twice.
	 */
	private final Map<Operation, Article> _pendingDownloadOperations = new ConcurrentHashMap<>();

	/**
	 * Created in doWork before any handler is attached, so the handler never reads it as null. It
	 * is volatile because the handler reads it from signal dispatch as well as from doWork.
	 */
	private volatile CountDownLatch _latch = null;
	private PinOperationProgress _pinProgress = null;
	private final FilteredCollection _collection;
	private final String _collectionId;
	private final CollectionDownloadManager _downloadManager;
	/**
	 * Doubles as the lock around failure handling; getAndSet makes purgeAndDestroy run at most
	 * once however many downloads fail.
	 */
	private AtomicBoolean _aborted = new AtomicBoolean(false);

	/**
	 * Handles incoming Signals from the Download Operations.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {

		@Override
		public void onDispatch(final Operation<OperationProgress> operation) {
			final OperationState state = operation.getState();
			switch (state) {
				case FAILED:
					Throwable e = operation.getThrowable();
					if (e instanceof IOException) {
						// IOExceptions are converted first so that a resulting
						// DistributionException can be checked for recoverability below.
						e = _exceptionUtils.convertIOException((IOException) e);
					}

					synchronized (_aborted) {
						if (e instanceof DistributionException && _pinUtils.isRecoverableException((DistributionException) e)) {
							if (!_aborted.getAndSet(true)) {
								_downloadManager.purgeAndDestroy();
							}
						}

						if (getState() != OperationState.FAILED) {
							setState(OperationState.FAILED, e);
						}
					}

				// FAILED falls through to here, so failures are logged like the other states.
				case COMPLETED:
				case CANCELLED:
				case ACTIVE:
				case PAUSED:
					final Article currentArticle = _pendingDownloadOperations.get(operation);
					DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for Article %s", state, currentArticle != null ? currentArticle.getId() : null);
			}

			// Counting down only when remove() succeeds stops the manual dispatch in doWork and a
			// later signal for the same operation from counting twice.
			if (operation.isDone() && _pendingDownloadOperations.remove(operation) != null) {
				_latch.countDown();

				if (operation.getState() == OperationState.COMPLETED) {
					// Progress is the number of finished operations. With 5 pending, after the
					// third countDown the count is 2 and progress becomes 5 - 2 = 3. Failed or
					// cancelled operations also count down, but only completions update progress
					// here.
					_pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch.getCount());
					updateProgress(_pinProgress);
				}
			}

		}

	};

	public PinCollectionArticlesOperation(final CollectionElement initialCollectionElement, final FilteredCollection collection, final SignalFactory signalFactory) {
		super(false);

		_isCancelable = true;
		_isPausable = true;

		_collection = collection;
		_collectionId = _collection.getId();

		// Each operation builds its own scroll position manager in PINNING mode and its own
		// download manager, and pause, resume and cancel act on that manager.
		final CollectionScrollPositionManager scrollPositionManager = new CollectionScrollPositionManager(initialCollectionElement, collection, CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING, signalFactory, false);
		_downloadManager = new CollectionDownloadManager(initialCollectionElement, false, scrollPositionManager, signalFactory);
	}

	@Override
	protected void doWork() throws Throwable {
		final List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		// The chunks stay blocked while downloads are queued and are unblocked only after the
		// handlers are attached.
		_downloadManager.addDownloadBlocker(chunks, false);

		/**
		 * Initialize download for all Articles contained in this Collection.
		 */
		for (final ISignalingPagedChunk chunk : chunks) {
			final List<CollectionElement> collectionElements = chunk.getElementsClone();

			// Position among viewable elements in the current chunk, reset to -1 for each chunk.
			// It advances before the Article check, so for [viewable, non-viewable Article,
			// viewable Article] the two Articles get indices 0 and 1.
			int viewableIndex = -1;

			for (final CollectionElement collectionElement : collectionElements) {
				checkForInterruption();

				// Track current Element
				if (collectionElement.isViewable()) {
					viewableIndex++;
				}

				final ContentElement contentElement = collectionElement.getContentElement();
				if (!(contentElement instanceof Article))
					continue;

				final Article article = (Article) contentElement;

				_purgeManager.registerPurgeBlocker(article, _collection, true);

				final Operation downloadArticleOperation = _downloadManager.requestArticleDownload(_collection, collectionElement, article, viewableIndex, true);
				_pendingDownloadOperations.put(downloadArticleOperation, article);
			}
		}

		// A final interruption check before the latch is created. With no Articles the latch
		// starts at zero and await() returns at once.
		checkForInterruption();

		/**
		 * Setup the CountDownLatch for all Download operations and enable the listener to handle incoming Signals.
		 */
		_latch = new CountDownLatch(_pendingDownloadOperations.size());
		_pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());

		updateProgress(_pinProgress);

		// Manually kick off the listener for any Operation that's already complete
		for (final Operation operation : _pendingDownloadOperations.keySet()) {
			operation.getRemovedSignal().add(_downloadOperationRemovedHandler);
			_downloadOperationRemovedHandler.onDispatch(operation);
		}

		_downloadManager.removeDownloadBlocker(chunks);

		// Wait for all Operations to complete and then exit
		_latch.await();
	}

	@Override
	public boolean cancel() {
		if (super.cancel()) {
			_downloadManager.purgeAndDestroy();
			return true;
		}

		return false;
	}

	@Override
	public boolean pause() {
		if (super.pause()) {
			_downloadManager.addDownloadBlocker(this, false);
			return true;
		}

		return false;
	}

	@Override
	public boolean resume() {
		if (super.resume()) {
			_downloadManager.removeDownloadBlocker(this);
			return true;
		}

		return false;
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}
}
