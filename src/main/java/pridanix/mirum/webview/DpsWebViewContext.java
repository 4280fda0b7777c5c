/*
 * Groups the values needed to build a web view. The constructor stores each argument as given,
 * with no null checks or copies, and the getters return exactly what was passed. Every field
 * except the web view reference is final. No method in the class changes any field after
 * construction, so an instance holds the same values for its whole life.
 */
package pridanix.mirum.webview;

import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.model.ContentElement;

/**
 * Simple class for grouping together the objects needed to build a web view.
 */
public class DpsWebViewContext {
    /**
     * Not final, but nothing in this class reassigns it after the constructor.
     */
    private DpsAbstractWebView _dpsAbstractWebView;

    private final CollectionContext _context;
    private final ContentElement _contentElement;
    private final String _id;
    private final boolean _isMigrated;
    private final IContentLifecycle _lifecycleDelegate;
    private final boolean _scaleContentToFit;
    private final boolean _useTransparentBackground;
    private final boolean _userInteractionEnabled;

    /**
     * The argument order must match the fields: three adjacent booleans follow the lifecycle
     * delegate, so swapped arguments still compile and silently change behavior.
     */
    public DpsWebViewContext(DpsAbstractWebView dpsAbstractWebView,
                             CollectionContext context,
                             ContentElement contentElement,
                             String id,
                             boolean isMigrated,
                             IContentLifecycle lifecycleDelegate,
                             boolean scaleContentToFit,
                             boolean useTransparentBackground,
                             boolean userInteractionEnabled) {
        _dpsAbstractWebView = dpsAbstractWebView;
        _context = context;
        _contentElement = contentElement;
        _id = id;
        _isMigrated = isMigrated;
        _lifecycleDelegate = lifecycleDelegate;
        _scaleContentToFit = scaleContentToFit;
        _useTransparentBackground = useTransparentBackground;
        _userInteractionEnabled = userInteractionEnabled;
    }

    public DpsAbstractWebView getDpsAbstractWebView() {
        return _dpsAbstractWebView;
    }

    public CollectionContext getCollectionContext() {
        return _context;
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    public String getId() {
        return _id;
    }

    public boolean getIsMigrated() {
        return _isMigrated;
    }

    public IContentLifecycle getContentLifecycle() {
        return _lifecycleDelegate;
    }

    public boolean getScaleContentToFit() { return _scaleContentToFit; }

    public boolean getUseTransparentBackground() { return _useTransparentBackground; }

    public boolean getUserInteractionEnabled() { return _userInteractionEnabled; }
}
