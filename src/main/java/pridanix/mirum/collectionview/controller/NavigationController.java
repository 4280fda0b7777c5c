package pridanix.mirum.collectionview.controller;

import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.UriUtils;

import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Navigation inside one collection fragment: moving the focus to an element (with a back stack),
 * in-content links and the article page an element opens at.
 * <p>
 * Link grammar:
 * <ul>
 * <li>{@code navto://relative/current#N}, {@code navto://relative/next}, {@code /previous},
 * {@code /first}, {@code /last}: relative to the element in focus; the fragment of "current" is a
 * page number (0-based) or a named anchor.</li>
 * <li>{@code navto://<collection>/<element>[#page-or-anchor]}: an element of a named collection.</li>
 * <li>{@code navto://<name>[#page-or-anchor]}: an element of this collection or of the top-level
 * collection with that name, otherwise the collection with that name.</li>
 * <li>{@code goto:next}, {@code goto:previous}, {@code goto:first}, {@code goto:last},
 * {@code goto:N}: the element at that place in this collection (N is 1-based).</li>
 * </ul>
 */
public class NavigationController {

    public enum ArticleBoundary {
        FIRST,
        LAST
    }

    /**
     * Origin of a scroll position change: who made it, and whether the view should animate to it.
     */
    public static class ScrollDescriptor {
        public final Object caller;
        public final boolean animate;

        public ScrollDescriptor(Object caller, boolean animate) {
            this.caller = caller;
            this.animate = animate;
        }
    }

    /**
     * A request to show a page of an article that is (or will be) displayed.
     */
    public static class PageRequest {
        public final CollectionElement element;
        public final int page;

        PageRequest(CollectionElement element, int page) {
            this.element = element;
            this.page = page;
        }
    }

    private final BackStackManager _backStackManager;
    private final Map<CollectionElement, ArticleBoundary> _articleBoundaries = new HashMap<>();
    private final Map<CollectionElement, Integer> _pendingPages = new HashMap<>();
    private final SignalFactory.SignalImpl<PageRequest> _pageRequestSignal = new SignalFactory().createSignal();
    private CollectionContext _context;

    public NavigationController(BackStackManager backStackManager) {
        _backStackManager = backStackManager;
    }

    public void postConstruct(CollectionContext context) {
        _context = context;
    }

    // ---------------------------------------------------------------------------------------
    // Moving the focus
    // ---------------------------------------------------------------------------------------

    /**
     * Moves the focus of this fragment to the element, remembering the current focus for Back.
     * An element of another collection opens in a new fragment.
     */
    public void navTo(CollectionElement element, boolean animate) {
        CollectionElement target = findViewable(_context.getCollection(), element.getContentElement().getName());
        if (target == null || isShowingBrowsePage()) {
            openInNewFragment(target != null ? target : element);
            return;
        }
        CollectionElement current = _context.getCollectionElementInFocus();
        if (current == target) {
            return;
        }
        if (current != null) {
            _backStackManager.pushToBackStack(current, _context.getCollectionElement().getScrollPosition());
        }
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "navTo %s (animate %b)", target.getContentElement().getName(), animate);
        _context.getScrollPositionManager().setScrollPosition(target, new ScrollDescriptor(this, animate), true);
    }

    public void clearBackStack() {
        _backStackManager.clear();
    }

    /**
     * Goes back to the element that was in focus before the last navTo of this fragment.
     *
     * @return false when this fragment has no such element, so Back goes on to pop the fragment.
     */
    public boolean handleBackNavigation() {
        BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();
        while (entry != null) {
            CollectionElement target = findViewable(_context.getCollection(), entry.getElement().getContentElement().getName());
            if (target != null) {
                _context.getScrollPositionManager().setScrollPosition(target, new ScrollDescriptor(this, true), true);
                return true;
            }
            entry = _backStackManager.popFromBackStack();
        }
        return false;
    }

    /**
     * Remembers that the element should open at its first or last page (the neighbours of the
     * element in focus, so that paging backwards lands on the last page).
     */
    public void setArticlePosition(CollectionElement element, ArticleBoundary boundary) {
        synchronized (_articleBoundaries) {
            _articleBoundaries.put(element, boundary);
        }
    }

    /**
     * Returns and forgets the boundary set for the element, or null.
     */
    public ArticleBoundary consumeArticlePosition(CollectionElement element) {
        synchronized (_articleBoundaries) {
            return _articleBoundaries.remove(element);
        }
    }

    /**
     * Returns and forgets a page requested for the element before its content existed, or -1.
     */
    public int consumePendingPage(CollectionElement element) {
        synchronized (_pendingPages) {
            Integer page = _pendingPages.remove(element);
            return page == null ? -1 : page;
        }
    }

    /**
     * Dispatched when a link asks for a page of an article; content controllers of paged articles
     * listen to it.
     */
    public Signal<PageRequest> getPageRequestSignal() {
        return _pageRequestSignal;
    }

    // ---------------------------------------------------------------------------------------
    // Links
    // ---------------------------------------------------------------------------------------

    public void handleNavToUri(Uri uri) {
        handleNavToUri(uri, null);
    }

    /**
     * @param sharedElement the view the navigation starts from (a card), for the fragment
     *                      transition; may be null.
     */
    public void handleNavToUri(Uri uri, View sharedElement) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri %s", uri);
        String host = uri.getHost();
        List<String> segments = uri.getPathSegments();
        String fragment = uri.getFragment();
        if (host == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "navto without a target: %s", uri);
            return;
        }
        if ("relative".equalsIgnoreCase(host)) {
            handleRelative(segments.isEmpty() ? "current" : segments.get(0), fragment);
        } else if (!segments.isEmpty()) {
            openElementOfCollection(host, segments.get(0), fragment, sharedElement);
        } else {
            openNamed(host, fragment, sharedElement);
        }
    }

    public void handleGoToUri(Uri uri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri %s", uri);
        String target = uri.getSchemeSpecificPart();
        if (target == null) {
            return;
        }
        while (target.startsWith("/")) {
            target = target.substring(1);
        }
        if (target.matches("\\d+")) {
            List<CollectionElement> elements = viewableElements(_context.getCollection());
            int index = Integer.parseInt(target) - 1;
            if (index >= 0 && index < elements.size()) {
                navTo(elements.get(index), true);
            }
        } else {
            handleRelative(target, null);
        }
    }

    /**
     * Links that leave the collection: web pages in the in-app browser or outside the app.
     */
    public void handleUri(ContentElement contentElement, Uri uri, boolean openInApp) {
        UriUtils.handleUri(contentElement, uri, openInApp);
    }

    private void handleRelative(String where, String fragment) {
        List<CollectionElement> elements = viewableElements(_context.getCollection());
        CollectionElement current = _context.getCollectionElementInFocus();
        int index = current == null ? -1 : elements.indexOf(current);
        switch (where.toLowerCase()) {
            case "current":
                if (current != null && fragment != null) {
                    showInArticle(current, fragment);
                }
                return;
            case "next":
                index++;
                break;
            case "previous":
            case "prev":
                index--;
                break;
            case "first":
                index = 0;
                break;
            case "last":
                index = elements.size() - 1;
                break;
            default:
                DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unknown relative target %s", where);
                return;
        }
        if (index >= 0 && index < elements.size()) {
            navTo(elements.get(index), true);
        }
    }

    private void openNamed(String name, String fragment, View sharedElement) {
        CollectionElement element = findViewable(_context.getCollection(), name);
        if (element != null && isShowingBrowsePage()) {
            openElementOfCollection(_context.getCollection().getName(), name, fragment, sharedElement);
            return;
        }
        if (element != null) {
            navTo(element, true);
            if (fragment != null) {
                showInArticle(element, fragment);
            }
            return;
        }
        element = findViewable(_context.getDrawerCollection(), name);
        if (element != null) {
            openElementOfCollection(_context.getDrawerCollection().getName(), name, fragment, sharedElement);
            return;
        }
        LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_GET_ENTITY, -1,
                null, new LoadAt.CollectionTarget(name, null), _context, null);
        _context.getActivity().navigateTo(loadAt, sharedElement);
    }

    private void openElementOfCollection(String collectionName, String elementName, String fragment, View sharedElement) {
        if (collectionName.equals(_context.getCollection().getName()) && !isShowingBrowsePage()) {
            CollectionElement element = findViewable(_context.getCollection(), elementName);
            if (element != null) {
                navTo(element, true);
                if (fragment != null) {
                    showInArticle(element, fragment);
                }
                return;
            }
        }
        LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, -1,
                new LoadAt.CollectionTarget(collectionName, null),
                new LoadAt.ArticleTarget(elementName, fragment), _context, null);
        _context.getActivity().navigateTo(loadAt, sharedElement);
    }

    private void openInNewFragment(CollectionElement element) {
        Collection parent = element.getCollection();
        LoadAt loadAt;
        if (parent == null) {
            loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, element.getId(), null, null, _context, null);
        } else {
            loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, -1,
                    new LoadAt.CollectionTarget(parent.getName(), parent.getOpenTo()),
                    new LoadAt.ArticleTarget(element.getContentElement().getName(), null), _context, null);
        }
        _context.getActivity().navigateTo(loadAt, null);
    }

    /**
     * A fragment showing its collection's browse page opens the collection's elements in a new
     * fragment.
     */
    private boolean isShowingBrowsePage() {
        return _context.getFragment() != null && _context.getFragment().isShowingOwnBrowsePage();
    }

    /**
     * A number selects a page of a paged article, anything else a named anchor of an HTML one.
     */
    private void showInArticle(CollectionElement element, String fragment) {
        if (!(element.getContentElement() instanceof Article)) {
            return;
        }
        if (fragment.matches("\\d+")) {
            int page = Integer.parseInt(fragment);
            synchronized (_pendingPages) {
                _pendingPages.put(element, page);
            }
            _pageRequestSignal.dispatch(new PageRequest(element, page));
        } else {
            ((Article) element.getContentElement()).setNamedAnchor(fragment);
        }
    }

    private static List<CollectionElement> viewableElements(Collection collection) {
        ISignalingPagedChunk chunk = collection == null ? null : collection.getLeadingChunk();
        return chunk == null ? new ArrayList<CollectionElement>() : new ArrayList<>(chunk.getViewableElements());
    }

    private CollectionElement findViewable(Collection collection, String name) {
        if (name == null) {
            return null;
        }
        if (collection == _context.getCollection()) {
            CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();
            int index = position.getViewablePosition(name);
            if (index >= 0) {
                return position.getViewableElements().get(index);
            }
        }
        for (CollectionElement element : viewableElements(collection)) {
            if (name.equals(element.getContentElement().getName())) {
                return element;
            }
        }
        return null;
    }
}
