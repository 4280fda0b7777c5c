/*
 * Keeps a bounded history of article positions for back navigation. Push stores a
 * CollectionElement with its ScrollPosition, pop returns the newest entry, and clear discards all
 * entries. Every public method synchronizes on the manager, so calls from different threads don't
 * interleave.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.model.ScrollPosition;
import pridanix.mirum.model.joins.CollectionElement;

import java.util.Stack;

public class BackStackManager
{
    private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry> ();
    
    public synchronized void pushToBackStack(CollectionElement currentArticleElementForCollection, ScrollPosition articlePosition)
    {
        // The check runs before the push, so the stack holds at most 27 entries: 27 entries trim
        // to 26, and the new entry brings the count back to 27.
        if(_backStacks.size() > 26) // drop the oldest entry once more than 26 are stored
        {
            // Index 0 of a Stack is its bottom, which is the earliest push.
            _backStacks.remove(0); // remove the oldest stack
        }
        BackStackEntry stack = new BackStackEntry(currentArticleElementForCollection, articlePosition);
        _backStacks.push(stack);
    }
    
    public synchronized BackStackEntry popFromBackStack()
    {
        // An empty stack gives null instead of an EmptyStackException, so callers must check for
        // null.
        return _backStacks.empty() ? null : _backStacks.pop();
    }

    public synchronized void clear()
    {
        _backStacks.clear();
    }

    /**
     * Holds the element and position exactly as given; both fields are final and are never
     * replaced.
     */
    public static class BackStackEntry
    {
        private final CollectionElement _element;
        private final ScrollPosition _articlePosition;
        
        public BackStackEntry(CollectionElement element, ScrollPosition articlePosition)
        {
            this._element = element;
            this._articlePosition = articlePosition;
        }
        
        public CollectionElement getElement()
        {
            return _element;
        }
        
        public ScrollPosition getArticlePosition()
        {
            return _articlePosition;
        }
    }    
}
