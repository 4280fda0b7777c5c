package pridanix.mirum.articlemodel;

/** An immutable width and height in pixels. */
public class Dimension {

    public final int width;
    public final int height;

    /**
     * @throws IllegalArgumentException if either value is negative
     */
    public Dimension(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Invalid dimension " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    /** True for a 0x0 dimension, which stands for "no size known". */
    public boolean isNull() {
        return width == 0 && height == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dimension && ((Dimension) o).width == width && ((Dimension) o).height == height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
