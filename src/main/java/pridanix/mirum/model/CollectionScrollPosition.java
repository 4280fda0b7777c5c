/*
 * Records where a collection view is scrolled: the left and right indexes of the visible window,
 * the focused index and entity name, and optionally the chunk and the list of visible elements.
 * The full constructor is used when the whole position is known; the name-only one leaves the
 * indexes at 0 and the chunk and list null. Equality compares the indexes and the focus name but
 * not the chunk or the list, and serialization keeps only the focus name.
 */
package pridanix.mirum.model;

import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

import android.annotation.SuppressLint;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class CollectionScrollPosition extends ScrollPosition {

    /**
     * This value is also written at the start of each serialized form by writeObject.
     */
    private static final long serialVersionUID = 304;

    private int _focusIndex = 0;
    private String _focusEntityName = null;
    private int _leftIndex = 0;
    private int _rightIndex = 0;
    private ISignalingPagedChunk _chunk;
    private List<CollectionElement> _viewableElements;

    /**
     * Both chunk and viewableElements are required here; the index values are not checked.
     */
    public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex, String focusEntityName, ISignalingPagedChunk chunk, List<CollectionElement> viewableElements) {
        if (chunk == null) {
            throw new IllegalArgumentException("Chunk must not be null. If we don't know the full position, use the other constructor.");
        }

        if (viewableElements == null) {
            throw new IllegalArgumentException("Viewable elements must not be null. If we don't know the full position, use the other constructor.");
        }

        _leftIndex = leftIndex;
        _rightIndex = rightIndex;
        _focusIndex = focusIndex;
        _focusEntityName = focusEntityName;
        _chunk = chunk;
        _viewableElements = viewableElements;
    }

    /**
     * getViewablePosition with a non-null name needs the viewable list, which only the other
     * constructor sets.
     */
    public CollectionScrollPosition(String focusEntityName) {
        _focusEntityName = focusEntityName;
    }

    public int getLeftIndex() {
        return _leftIndex;
    }

    public int getRightIndex() {
        return _rightIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public String getFocusEntityName() {
        return _focusEntityName;
    }

    public ISignalingPagedChunk getChunk() {
        return _chunk;
    }

    public List<CollectionElement> getViewableElements() {
        return _viewableElements;
    }

    /**
     * Returns the position of the first viewable element whose content element name equals the
     * argument, or -1 when the name is null or not found. Example: names [a, b, b] and "b" give 1.
     */
    public int getViewablePosition(String focusEntityName) {
        int position = -1;

        if (focusEntityName != null) {
            int i = 0;
            for (CollectionElement element : _viewableElements) {
                String name = element.getContentElement().getName();

                if (focusEntityName.equals(name)) {
                    position = i;

                    break;
                }

                i++;
            }
        }

        return position;
    }

    @Override
    public boolean equals(final Object thatScrollPosition) {
        boolean result = true;

        // The same reference is equal at once. Any object that is not a CollectionScrollPosition
        // becomes null below and compares unequal.
        if (this != thatScrollPosition) {
            CollectionScrollPosition that = thatScrollPosition instanceof CollectionScrollPosition ? (CollectionScrollPosition) thatScrollPosition : null;

            // Names match when both references are the same, including both null, or when this
            // name is non-null and equals the other. The chunk and the viewable elements are
            // ignored.
            if (that == null ||
                    that._leftIndex != this._leftIndex ||
                    that._rightIndex != this._rightIndex ||
                    that._focusIndex != this._focusIndex ||
                    ((that._focusEntityName != this._focusEntityName) &&
                            (this._focusEntityName == null || !this._focusEntityName.equals(that._focusEntityName)))) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition thatScrollPosition) {
        boolean result = false;

        if (thatScrollPosition instanceof CollectionScrollPosition) {
            CollectionScrollPosition that = (CollectionScrollPosition) thatScrollPosition;

            // Like equals but ignores the focus index, so two positions with the same window and
            // focus name match even when the focused index differs.
            if (this._leftIndex == that._leftIndex &&
                    this._rightIndex == that._rightIndex &&
                    ((that._focusEntityName == this._focusEntityName) || (this._focusEntityName != null && this._focusEntityName.equals(that._focusEntityName)))) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses only the focus name, which equal positions always share, so it agrees with equals;
        // every position without a name hashes to -1.
        return _focusEntityName == null ? -1 : _focusEntityName.hashCode();
    }

    /**
     * Only the version number and the focus name are written, with null written as an empty
     * string. The indexes, chunk and viewable elements are not stored.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Write the fields we need to for serialization
        out.writeLong(serialVersionUID);
        out.writeUTF(_focusEntityName == null ? "" : _focusEntityName);
    }

    /**
     * Reads in the order writeObject wrote; after reading, the other fields of this class keep
     * their default values of 0 or null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Read the fields we need to for serialization; the leading version number is skipped
        in.readLong();
        _focusEntityName = in.readUTF();
        // Turns the empty string back into null, so a name that was empty also comes back as null.
        _focusEntityName = Strings.isNullOrEmpty(_focusEntityName) ? null : _focusEntityName;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Lists the indexes and the focus name only, not the chunk or the elements.
        return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s", this.getClass().getSimpleName(), _leftIndex, _rightIndex, _focusIndex, _focusEntityName);
    }

}
