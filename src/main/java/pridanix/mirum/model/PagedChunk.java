/*
 * Holds one page-linked slice of a collection's elements, loads them lazily from the database and
 * extends them over HTTP. Elements arrive through getElements from stored rows, through init, or
 * through loadMore. loadMore fetches the next or previous page link and passes the parsed
 * descriptors to consumeDescriptor, which creates collection elements, reindexes and persists
 * them, and updates the page links. It returns a PagedChunkUpdater that handleUpdate forwards to
 * the owning chunk list and, outside INIT, announces through the elements-added signal. A
 * read/write lock guards the id, the page links and persistence, a separate monitor guards the
 * element lists, and DATABASE_LOCK serializes chunk row writes.
 */
package pridanix.mirum.model;

import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.LayoutCardTemplate;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.model.vo.BannerDescriptor;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.ContentDescriptor;
import pridanix.mirum.model.vo.ElementsDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationOwnerDelegate;
import pridanix.mirum.operation.VersionedEntityMimeTypes;
import pridanix.mirum.operation.exceptions.DistributionException;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ExceptionUtils;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement>
{
  @Inject
  static SettingsService _settingsService;

  @Inject
  static EntityDeliveryServiceParser _entityParser;

  @Inject
  static ExceptionUtils _exceptionUtils;

  @Inject
  static HttpUtils _httpUtils;

  @Inject
  static SignalFactory _signalFactory;

  @Inject
  static PersistenceManager _persistenceManager;

  @Inject
  EntityFactory _entityFactory;

  @Inject
  BackgroundExecutor _executor;

  @Inject
  DatabaseUtils _databaseUtils;

  /**
   * Created on the first getDao call and then shared by every chunk.
   */
  static Dao<PagedChunk, String> _dao = null;

  /**
   * persist and unpersist hold this around their DAO calls, so chunk row writes from different
   * chunks run one at a time.
   */
  public static final Object DATABASE_LOCK = new Object();

  /**
   * Guards _id, the page links and the persistence transitions; persist takes only the read lock,
   * while unpersist and the setters take the write lock.
   */
  protected final ReentrantReadWriteLock _lock;
  protected final Lock _readLock;
  protected final Lock _writeLock;

  /**
   * Monitor for loading and rebuilding _elements and _viewableElements; it is reentrant, so the
   * locked methods can call one another.
   */
  protected final Object _elementsLock;

  private boolean _hasPostConstructed;

  /**
   * True when there is nothing to write; setters clear it, and persist sets it before writing.
   */
  protected final AtomicBoolean _persisted;
  /**
   * Once true, persist never writes this chunk; set by unpersist or by constructing with persisted
   * false.
   */
  protected final AtomicBoolean _unpersisted;

  private final AtomicBoolean _haveLoadedCurrentStateChangingOperation;

  @DatabaseField(columnName = "collectionId", foreign = true)
  private Collection _collection;

  @DatabaseField(columnName = "id", generatedId = true)
  protected int _id;

  @DatabaseField(columnName = "prevPage")
  private String _prevPage;

  @DatabaseField(columnName = "nextPage")
  private String _nextPage;

  @DatabaseField(columnName = "totalSize")
  private int _totalSize;

  @DatabaseField(columnName = "pageSize")
  private int _pageSize;

  /**
   * Kept only in memory and latched by isComplete; it is never reset to false.
   */
  private boolean _isComplete;

  private final LinkedList<CollectionElement> _elements;
  /**
   * Starts false only on the no-argument path, so the first getElements call queries the stored
   * rows.
   */
  private final AtomicBoolean _hasLoadedElements;

  private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;

  private final LinkedList<CollectionElement> _viewableElements;
  private AtomicBoolean _hasLoadedViewableElements;

  private final OperationOwnerDelegate _operationOwnerDelegate;

  /**
   * Owning chunk list; passed to the second constructor, or taken from the collection in
   * postConstruct for chunks read from the database.
   */
  private IChunkList _chunks;

  /**
   * Lazily asks the persistence manager for the DAO the first time and then returns the cached
   * instance.
   */
  public static Dao<PagedChunk, String> getDao() throws SQLException
  {
    if (_dao == null)
    {
      _dao = _persistenceManager.createDao(PagedChunk.class);
    }
    return _dao;
  }

  /**
   * Path used for rows read from the database: the chunk already matches its row, so _persisted
   * starts true, and elements stay unloaded until getElements runs.
   */
  public PagedChunk()
  {
    _lock = new ReentrantReadWriteLock();
    _readLock = _lock.readLock();
    _writeLock = _lock.writeLock();

    _elementsLock = new Object();

    _hasPostConstructed = false;
    _persisted = new AtomicBoolean(false);
    _unpersisted = new AtomicBoolean(false);
    _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    _isComplete = false;
    _elements = new LinkedList<CollectionElement>();
    _hasLoadedElements = new AtomicBoolean(false);
    _elementsAddedSignal = _signalFactory.createSignal();
    _viewableElements = new LinkedList<CollectionElement>();
    _hasLoadedViewableElements = new AtomicBoolean(false);
    _operationOwnerDelegate = new OperationOwnerDelegate(null);
    _persisted.set(true);
  }

  /**
   * Path for a chunk built in memory: the empty element list counts as loaded, so no query runs,
   * and persisted == false makes _unpersisted true so persist skips it.
   */
  public PagedChunk(final CollectionChunks chunks, final boolean persisted)
  {
    _lock = new ReentrantReadWriteLock();
    _readLock = _lock.readLock();
    _writeLock = _lock.writeLock();

    _elementsLock = new Object();

    _hasPostConstructed = false;
    _persisted = new AtomicBoolean(false);
    _unpersisted = new AtomicBoolean(false);
    _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    _isComplete = false;
    _elements = new LinkedList<CollectionElement>();
    _hasLoadedElements = new AtomicBoolean(false);
    _elementsAddedSignal = _signalFactory.createSignal();
    _viewableElements = new LinkedList<CollectionElement>();
    _hasLoadedViewableElements = new AtomicBoolean(false);
    _operationOwnerDelegate = new OperationOwnerDelegate(null);
    _haveLoadedCurrentStateChangingOperation.set(true);

    _chunks = chunks;
    _collection = chunks.getCollection();
    _unpersisted.set(persisted == false);
    _hasLoadedElements.set(true);
  }

  public void init(ElementsDescriptor elementsDesc)
  {
    // handleUpdate here receives an INIT updater, so the chunk list is told about it but no
    // elements-added signal is sent.
    PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, LoadMoreOption.INIT);
    handleUpdate(chunkUpdater);
    if (null != elementsDesc.totalNumberOfItems)
    {
      // Worked example: 20 descriptors with totalNumberOfItems 200 give totalSize 200 and pageSize
      // 20, even if 3 of them lacked a card template and only 17 elements were added.
      _totalSize = elementsDesc.totalNumberOfItems;
    }
    else
    {
      // An unknown total is treated as unbounded.
      _totalSize = Integer.MAX_VALUE;
    }
    _pageSize = elementsDesc.elements.size();
    _persisted.set(false);
  }

  /**
   * Replaces the element list wholesale and marks it loaded, so no later database query overwrites
   * it; a 12-element list gives totalSize and pageSize of 12.
   */
  public void init(List<CollectionElement> elements)
  {
    synchronized (_elementsLock)
    {

      _hasLoadedElements.set(true);
      _elements.clear();
      _elements.addAll(elements);
    }
    _totalSize = _elements.size();
    _pageSize = _totalSize;
    _persisted.set(false);
  }

  @Override
  public int getId()
  {
    _readLock.lock();
    try
    {
      return _id;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  @Override
  public String getPrevPage()
  {
    _readLock.lock();
    try
    {
      return _prevPage;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  /**
   * Clearing _persisted makes the next persist call write the new link.
   */
  public void setPrevPage(String prevPage)
  {
    _writeLock.lock();
    try
    {
      _prevPage = prevPage;
      _persisted.set(false);
    }
    finally
    {
      _writeLock.unlock();
    }
  }

  @Override
  public String getNextPage()
  {
    _readLock.lock();
    try
    {
      return _nextPage;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  public void setNextPage(String nextPage)
  {
    _writeLock.lock();
    try
    {
      _nextPage = nextPage;
      _persisted.set(false);
    }
    finally
    {
      _writeLock.unlock();
    }
  }

  @Override
  public void postConstruct()
  {
    // Chunks read from the database have a collection but no chunk list, so they borrow the
    // collection's.
    _hasPostConstructed = true;

    if (null == _chunks && null != _collection)
    {
      _chunks = _collection.getChunks();
    }
  }

  @Override
  public boolean shouldPostConstruct()
  {
    return !_hasPostConstructed;
  }

  public void persist() throws SQLException
  {
    // Chunks of search collections are never written or deleted.
    if (_collection != null && !_collection.isSearch())
    {
      _readLock.lock();
      try
      {
        // getAndSet lets only one concurrent caller under the shared read lock perform the write;
        // when _unpersisted is true the flag still flips to true, and nothing is written.
        if (!_persisted.getAndSet(true) && !_unpersisted.get())
        {
          synchronized (DATABASE_LOCK)
          {
            try
            {
              getDao().createOrUpdate(this);
            }
            catch (SQLException e)
            {
              // Resetting the flag lets a later persist call retry the write.
              _persisted.set(false);
              throw e;
            }
          }
        }
      }
      finally
      {
        _readLock.unlock();
      }
    }
  }

  public void unpersist() throws SQLException
  {
    if (_collection != null && !_collection.isSearch())
    {
      _writeLock.lock();
      try
      {
        // Deletes at most once; if delete throws, _unpersisted stays true, so neither unpersist
        // nor persist touches the row again.
        if (!_unpersisted.getAndSet(true))
        {
          synchronized (DATABASE_LOCK)
          {
            getDao().delete(this);
          }
          // Marks the chunk as needing no write, so a following persist does nothing.
          _persisted.set(true);
        }
      }
      finally
      {
        _writeLock.unlock();
      }
    }
  }

  @Override
  public LinkedList<CollectionElement> getElements()
  {
    synchronized (_elementsLock)
    {
      // The flag is set before the query runs, so a failed query logs once and leaves the list
      // empty without retrying; rows are filtered by collection and chunk id and sorted by
      // ascending index.
      if (!_hasLoadedElements.getAndSet(true))
      {
        synchronized (CollectionElement.DATABASE_LOCK)
        {
          try
          {
            // Pull CollectionElement data from the database via our
            // _collection
            List<CollectionElement> elements = CollectionElement.getDao().queryBuilder()
                .orderBy("index", true)
                .where()
                .eq("collectionId", _collection)
                .and()
                .eq("chunkId", _id)
                .query();
            _elements.clear();
            _elements.addAll(elements);
          }
          catch (SQLException sqlException)
          {
            DpsLog.e(DpsLogCategory.DATABASE, sqlException,
                "Unable to load CollectionElements for Collection: " + _collection);
          }
        }
      }
    }
    // Returns the live internal list; callers that change it change the chunk's contents.
    return _elements;
  }

  @Override
  public List<CollectionElement> getElementsClone()
  {
    // Copies under the monitor so the snapshot cannot interleave with a reload or an insert done
    // through these methods.
    synchronized (_elementsLock)
    {
      LinkedList<CollectionElement> elements = getElements();
      return new ArrayList<CollectionElement>(elements);
    }
  }

  @Override
  public LinkedList<CollectionElement> getViewableElements()
  {
    synchronized (_elementsLock)
    {
      // The first call builds the viewable list; after that, only updateViewableElementsList
      // refreshes it.
      if (!_hasLoadedViewableElements.getAndSet(true))
      {
        updateViewableElementsList();
      }
    }
    return _viewableElements;
  }

  /**
   * Rebuilds from scratch, keeping element order and dropping entries whose isViewable is false;
   * getElements may load rows first.
   */
  void updateViewableElementsList()
  {
    synchronized (_elementsLock)
    {
      _viewableElements.clear();
      for (CollectionElement ce : getElements())
      {
        if (ce.isViewable())
        {
          _viewableElements.add(ce);
        }
      }
    }
  }

  @Override
  public int currentSize()
  {
    return getElements().size();
  }

  @Override
  public int currentViewableSize()
  {
    return getViewableElements().size();
  }

  @Override
  public int totalSize()
  {
    return _totalSize;
  }

  @Override
  public int pageSize()
  {
    return _pageSize;
  }

  @Override
  public boolean isEmpty()
  {
    return getElements().isEmpty();
  }

  @Override
  public CollectionElement getViewableElement(int index)
  {
    return getViewableElements().get(index);
  }

  @Override
  public Signal<ChunkElementsAddedData> getElementsAddedSignal()
  {
    return _elementsAddedSignal;
  }

  @Override
  public Iterator<CollectionElement> iterator()
  {
    return getElements().iterator();
  }

  @Override
  public boolean isComplete()
  {
    // Once both links have been seen as null the result stays true, even if a link is set
    // afterwards.
    if (!_isComplete)
    {
      _isComplete = (getPrevPage() == null) && (getNextPage() == null);
    }
    return _isComplete;
  }

  @Override
  public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException
  {
    // Only the holder of the key issued through the operation delegate may extend the chunk.
    if (!validateKey(key))
    {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }

    String loadMore;
    // Any option other than NEXT follows the previous-page link, INIT included.
    if (option == LoadMoreOption.NEXT)
    {
      loadMore = getNextPage();
    }
    else
    {
      loadMore = getPrevPage();
    }
    // With no link in that direction the call returns quietly without changing anything.
    if (null != loadMore)
    {
      DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"", option,
          _collection == null ? null : _collection.getName());

      Request request = null;
      Response response = null;

      try
      {
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
            .url(_settingsService.createDeliveryUrl(loadMore));
        request = requestBuilder.build();

        String mime;
        // Search collections ask for the search-elements media type; all others ask for
        // view-elements.
        if (_collection.isSearch())
        {
          mime = VersionedEntityMimeTypes.SEARCH_ELEMENTS;
        }
        else
        {
          mime = VersionedEntityMimeTypes.VIEW_ELEMENTS;
        }
        request = _httpUtils.addMimeType(request, mime);
        response = _httpUtils.getHttpClient().newCall(request).execute();
        final ResponseBody body = response.body();

        try
        {
          // Only a successful status is parsed; any other status becomes a BAD_RESPONSE carrying
          // the URL and status code.
          if (response.isSuccessful())
          {
            ElementsDescriptor elementsDesc = _entityParser.parseElements(body.byteStream());
            PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, option);
            handleUpdate(chunkUpdater);
          }
          else
          {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                "There was a problem requesting a page from a paged collection", null, request.url(), response.code());
          }
        }
        finally
        {
          // Closes the body on every path, including a thrown exception; close errors are ignored
          // so they cannot replace the real outcome.
          if (null != body)
          {
            try
            {
              body.close();
            }
            catch (IOException ioException)
            {
              // do nothing
            }
          }
        }

      }
      catch (IOException ioException)
      {
        // Network and stream failures leave through the shared converter as a distribution
        // failure.
        throw _exceptionUtils.convertIOException(ioException);
      }
      catch (EntityDeliveryServiceParserException entityParserException)
      {
        throw new DistributionException(ViewerExceptionCode.PARSE_ERROR,
            "EntityDeliveryServiceParserException when parsing a page from a paged collection", entityParserException,
            request.url(), -1);
      }
    }
  }

  /**
   * Fetches and parses the elements around one element path without touching any chunk; unlike
   * loadMore it adds no media type to the request.
   */
  public static ElementsDescriptor loadAt(String elementPath) throws Throwable
  {

    URL url = null;
    Request request = null;
    Response response = null;

    DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", elementPath);

    try
    {
      Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
          .url(_settingsService.createDeliveryUrl(elementPath));
      request = requestBuilder.build();
      response = _httpUtils.getHttpClient().newCall(request).execute();
      final ResponseBody body = response.body();

      try
      {
        if (response.isSuccessful())
        {
          ElementsDescriptor elementsDesc = _entityParser.parseElements(body.byteStream());
          return elementsDesc;
        }
        else
        {
            // A 404 is reported as NOT_FOUND so callers can tell a missing element from other
            // failed statuses, which become BAD_RESPONSE.
            if (response.code() == 404) {
                // request has been built by the time a response exists, so its URL is reported.
                throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), (request != null ? request.url() : url),
                        response.code());
            } else {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), (request != null ? request.url() : url),
                        response.code());
            }
        }
      }
      finally
      {
        if (null != body)
        {
          try
          {
            body.close();
          }
          catch (IOException ioException)
          {
            // do nothing
          }
        }
      }

    }
    catch (IOException ioException)
    {
      throw _exceptionUtils.convertIOException(ioException);
    }
    catch (EntityDeliveryServiceParserException entityParserException)
    {
      throw new DistributionException(ViewerExceptionCode.PARSE_ERROR,
          "EntityDeliveryServiceParserException when parsing a page from a paged collection", entityParserException,
          request.url(), -1);
    }
  }

  /**
   * Turns descriptors into collection elements positioned before or after the current ones, stores
   * them, updates the page links and records the added range in the returned updater.
   */
  private PagedChunkUpdater consumeDescriptor(final ElementsDescriptor elementsDesc, final LoadMoreOption option)
  {
    DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s",
        elementsDesc.elements.size(), option);

    PagedChunkUpdater chunkUpdater = new PagedChunkUpdater(this, option);

    final LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<CollectionElement>();
    final List<ContentElement> pagedElementsAdded = new ArrayList<ContentElement>();
    // Save data from the paged element descriptor
    Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<>();

    for (ContentDescriptor descriptor : elementsDesc.elements)
    {
      ContentElement<?> elementToAdd = null;
      // Descriptors that are not articles, collections or banners, or that lack a cardTemplate
      // link, are dropped here and never counted again.
      if (descriptor instanceof ArticleDescriptor)
      {
        elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor) descriptor);
      }
      else if (descriptor instanceof CollectionDescriptor)
      {
        elementToAdd = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) descriptor);
      }
      else if (descriptor instanceof BannerDescriptor)
      {
        elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor) descriptor);
      }
      if (null != elementToAdd && null != descriptor.links.get("cardTemplate"))
      {
        pagedElementsAdded.add(elementToAdd);
        elementsAddedMap.put(elementToAdd, descriptor);
      }
    }

    // With nothing valid, the page links are also left as they were, so the same link would be
    // followed again.
    if (pagedElementsAdded.isEmpty())
    {
      DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
    }
    else
    {
      CollectionElement firstElement = null;
      CollectionElement lastElement = null;
      LinkedList<CollectionElement> elements = getElements();
      // First and last are captured before any change, so they mark where the old elements end
      // after the insert.
      if (null != elements && !elements.isEmpty())
      {
        firstElement = elements.getFirst();
        lastElement = elements.getLast();
      }
      int startIndex = 0;
      // Handling of CollectionElement's Index field

      // This code translates paged CollectionElements' index values.
      if (LoadMoreOption.PREV == option)
      {
        // Worked example: existing indexes 0..9 and 5 new elements shift the old ones to 5..14,
        // leaving 0..4 free for the new ones, and the shifted rows are saved.
        final int offset = pagedElementsAdded.size();
        for (CollectionElement element : getElements())
        {
          int index = element.getIndex();
          element.setIndex(index + offset);
        }
        _databaseUtils.persistCollectionElementsInBatch(getElements());
      }
      else
      { // otherwise the index will become elements.size
        // Appending: with 10 existing elements the new ones take indexes 10, 11 and so on.
        startIndex = getElements().size();
      }

      // Card templates are matched by name to each element's link entityName; a name with no match
      // yields a null template.
      Map<String, CardTemplate> cardMap = new HashMap<>();
      for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates())
      {
        CardTemplate template = layoutTemplate.getCardTemplate();
        cardMap.put(template.getName(), template);
      }

      // after the index translations, include the content elements
      for (ContentElement element : pagedElementsAdded)
      {
        ContentDescriptor descriptor = elementsAddedMap.get(element);
        LinkDescriptor cardLink = descriptor.links.get("cardTemplate");
        CardTemplate cardTemplate = cardMap.get(cardLink.otherData.get("entityName"));
        CollectionElement collectionElement = _entityFactory.createCollectionElement(_collection, element, _id,
            startIndex, descriptor.sortValue, cardTemplate);
        // Inserting at startIndex keeps each element's list position equal to its index, which the
        // range calculation below relies on.
        getElements().add(startIndex, collectionElement);
        startIndex++;
        collectionElementsAdded.add(collectionElement);
      }

      _databaseUtils.persistContentElementsInBatch(pagedElementsAdded);
      _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);

      // INIT sets both links; a missing link stores null, which later lets isComplete report true.
      if(LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option)
      {
          LinkDescriptor next = null;
          if (null != elementsDesc.links) {
              if (elementsDesc.links.containsKey("next")) {
                  next = elementsDesc.links.get("next");
              }
          }
          setNextPage(next != null ? next.href : null);
      }
      if(LoadMoreOption.PREV == option || LoadMoreOption.INIT == option)
      {
          LinkDescriptor prev = null;
          if (null != elementsDesc.links) {
              if (elementsDesc.links.containsKey("prev"))
              {
                  prev = elementsDesc.links.get("prev");
              }
          }
          setPrevPage(prev != null ? prev.href : null);
      }

      // Runs after the links are updated so the chunk list can merge this chunk with any neighbour
      // it now overlaps.
      _chunks.mergeChunkIfOverlapped(chunkUpdater);

      try
      {
        // A failed save is only logged, so the loaded elements remain in memory.
        persist();
      }
      catch (SQLException e)
      {
        DpsLog.e(DpsLogCategory.DATABASE, "persist chunk failed");
      }

      List<CollectionElement> elementsAdded;
      if (LoadMoreOption.PREV == option)
      {
        if (null == firstElement)
        {
          elementsAdded = elements;
        }
        else
        {
          // firstElement's index has already been shifted by the number added, so with 5 added it
          // is 5 and subList(0, 5) yields exactly the new elements.
          elementsAdded = elements.subList(0, firstElement.getIndex());
        }
      }
      else
      {
        if (null == lastElement)
        {
          // When the chunk was empty before, the whole list is the added set.
          elementsAdded = elements;
        }
        else
        {
          // A previous last index of 9 gives subList(10, size), that is, the appended elements.
          elementsAdded = elements.subList(lastElement.getIndex() + 1, elements.size());
        }
      }
      // elementsAdded stays null when nothing was added, which makes handleUpdate skip the signal.
      if (elementsAdded.size() > 0)
      {
        updateViewableElementsList();
        chunkUpdater.elementsAdded = elementsAdded;
      }

    }
    return chunkUpdater;
  }

  @Override
  public Operation<?> getCurrentStateChangingOperation()
  {
    return _operationOwnerDelegate.getCurrentStateChangingOperation();
  }

  @Override
  public void registerOperation(Operation<?> operation)
  {
    // Registration and completion take the write lock, so they wait for persistence and link
    // updates to finish.
    _writeLock.lock();
    try
    {
      _operationOwnerDelegate.registerOperation(operation);
    }
    finally
    {
      _writeLock.unlock();
    }
  }

  @Override
  public void operationComplete(Operation<?> operation)
  {
    _writeLock.lock();
    try
    {
      _operationOwnerDelegate.operationComplete(operation);
    }
    finally
    {
      _writeLock.unlock();
    }
  }

  @Override
  public boolean validateKey(ModificationKey key)
  {
    return _operationOwnerDelegate.validateKey(key);
  }

  @Override
  public String toString()
  {
    // Reads the element count directly, so printing a chunk never triggers a database load.
    return "[" +
        getClass().getSimpleName() +
        ":" +
        hashCode() +
        ", collection=" +
        (_collection == null ? null : _collection.getName()) +
        ", id=" +
        _id +
        ", size:" +
        _elements.size() +
        "]";
  }

  private void handleUpdate(PagedChunkUpdater updater)
  {
    // The chunk list is notified of every update, INIT included, before any listener hears about
    // the new elements.
    _chunks.handleUpdate(updater);
    if (LoadMoreOption.INIT != updater.loadOption && updater.elementsAdded != null)
    {
      // Elements loaded with PREV are reported at the FRONT; all other options are reported at the
      // BACK.
      ChunkElementsAddedData addedData = new ChunkElementsAddedData(
          this,
          updater.elementsAdded,
          (updater.loadOption == LoadMoreOption.PREV)
              ? ChunkElementsAddedData.LocationAdded.FRONT : ChunkElementsAddedData.LocationAdded.BACK);
      _elementsAddedSignal.dispatch(addedData);
    }
  }
}
