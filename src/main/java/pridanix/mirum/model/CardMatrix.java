package pridanix.mirum.model;

/**
 * The grid a browse page lays its cards on: columns (width) by rows (height), in cells. Equal
 * matrices share distilled card templates, so equals and hashCode use both sizes.
 */
public class CardMatrix {

    private final int _width;
    private final int _height;

    public CardMatrix(int width, int height) {
        _width = width;
        _height = height;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CardMatrix && ((CardMatrix) other)._width == _width && ((CardMatrix) other)._height == _height;
    }

    @Override
    public int hashCode() {
        return _width * 31 + _height;
    }

    @Override
    public String toString() {
        return "[CardMatrix " + _width + "x" + _height + "]";
    }
}
