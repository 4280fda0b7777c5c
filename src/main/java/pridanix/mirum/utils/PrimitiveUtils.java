package pridanix.mirum.utils;

/**
 * Unboxing helpers that treat a missing (null) value as the primitive default.
 */
public final class PrimitiveUtils {

    private PrimitiveUtils() {
    }

    /**
     * @return the value, or false when it is null
     */
    public static boolean safeAssign(Boolean value) {
        return value != null && value;
    }

    /**
     * @return the value, or 0 when it is null
     */
    public static int safeAssign(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * @return the value, or 0 when it is null
     */
    public static float safeAssign(Float value) {
        return value != null ? value : 0f;
    }
}
