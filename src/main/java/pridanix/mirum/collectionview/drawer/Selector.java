/*
 * Holds at most one selected item. setSelection compares by reference and dispatches through a
 * signal only on change, with null allowed to clear. isSelected uses equals, so null is never
 * selected.
 */
package pridanix.mirum.collectionview.drawer;

import pridanix.mirum.signal.SignalFactory;

/**
 * Tracks selectable items. Like a RadioButton.
 */
public class Selector<T> {
    private T _selection = null;

    private final SignalFactory.SignalImpl<T> _changeSignal;

    public Selector(SignalFactory signalFactory) {
        _changeSignal = signalFactory.createSignal();
    }

    public boolean isSelected(T item) {
        return (item != null ? item.equals(_selection) : false);
    }

    public void setSelection(T selection) {
        // Reference comparison: an equal but distinct object still replaces the selection and
        // dispatches.
        if (selection != _selection) {
            _selection = selection;
            _changeSignal.dispatch(_selection);
        }
    }

    public T getSelection() {
        return _selection;
    }
}
