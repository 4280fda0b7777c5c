/*
 * Base for view models that wrap a non-null model object together with its article. Subclass state
 * is guarded by a shared read/write lock. A SignalFactory is injected during construction, so
 * subclasses can create change signals as soon as super() returns.
 */
package pridanix.mirum.collectionview.model;

import pridanix.mirum.MainApplication;
import pridanix.mirum.model.Article;
import pridanix.mirum.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class AbstractContentViewModel<T> {
  /**
   * Subclasses share this lock; the read and write views below let readers run together while a
   * writer runs alone.
   */
  protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  protected final Lock _writeLock = _lock.writeLock();
  protected final Lock _readLock = _lock.readLock();
  
  public enum DispatchChange {
	    YES,
	    NO
	}
  
  public final Article article;
  
  public final T model;
  
  @Inject
  SignalFactory _signalFactory;
  
  public AbstractContentViewModel(T overlay, Article article) {
    // Only the overlay is checked; article may be null.
    if (overlay == null) {
      throw new IllegalArgumentException("Overlay must not be null");
    }
    
    this.model = overlay;
    this.article = article;
    
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }
}
