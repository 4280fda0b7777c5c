package pridanix.mirum.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for sizes given as text by the server.
 */
public final class UiUtils {

    private static final Pattern DIMENSION = Pattern.compile("\\s*(-?[0-9]*\\.?[0-9]+)\\s*([a-z%]*)\\s*");

    private UiUtils() {
    }

    /**
     * Converts a size such as "12dip", "12dp", "10px", "14sp", "8pt", "1in", "5mm" or "10%" (of
     * the reference size) to pixels. A number without unit is taken as dip.
     *
     * @param value         the size text
     * @param defaultPx     returned for null or unreadable text
     * @param referencePx   what 100% is, e.g. the view's width
     * @param displayMetrics the screen's metrics
     */
    public static int dimensionalStringToPx(String value, int defaultPx, int referencePx, DisplayMetrics displayMetrics) {
        if (value == null) {
            return defaultPx;
        }
        Matcher matcher = DIMENSION.matcher(value.toLowerCase(Locale.US));
        if (!matcher.matches()) {
            return defaultPx;
        }
        float number = Float.parseFloat(matcher.group(1));
        String unit = matcher.group(2);
        int type;
        switch (unit) {
            case "%":
                return Math.round(number * referencePx / 100f);
            case "px":
                type = TypedValue.COMPLEX_UNIT_PX;
                break;
            case "":
            case "dp":
            case "dip":
                type = TypedValue.COMPLEX_UNIT_DIP;
                break;
            case "sp":
                type = TypedValue.COMPLEX_UNIT_SP;
                break;
            case "pt":
                type = TypedValue.COMPLEX_UNIT_PT;
                break;
            case "in":
                type = TypedValue.COMPLEX_UNIT_IN;
                break;
            case "mm":
                type = TypedValue.COMPLEX_UNIT_MM;
                break;
            default:
                return defaultPx;
        }
        return Math.round(TypedValue.applyDimension(type, number, displayMetrics));
    }
}
