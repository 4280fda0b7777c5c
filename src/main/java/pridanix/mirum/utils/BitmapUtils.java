package pridanix.mirum.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bitmap decoding helpers.
 */
@Singleton
public class BitmapUtils {

    @Inject
    public BitmapUtils() {
    }

    /**
     * Decoding options that produce a mutable ARGB_8888 bitmap, decoded into the given bitmap
     * when there is one (so its memory is reused).
     *
     * @param bitmapToRecycle the bitmap to decode into, or null for a new bitmap
     * @param inSampleSize    the down-sampling factor (1 = full size)
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        options.inBitmap = bitmapToRecycle;
        return options;
    }
}
