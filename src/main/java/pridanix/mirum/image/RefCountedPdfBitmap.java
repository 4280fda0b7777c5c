package pridanix.mirum.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

/**
 * A rendered PDF page. Page renders come in any size, so they are not kept for reuse: the bitmap is
 * recycled once the last reference is released.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

    RefCountedPdfBitmap(BitmapPool pool, Bitmap bitmap, Options options) {
        super(pool, bitmap, options);
    }

    @Override
    protected void onFreed() {
        _pool.discardBitmap(this);
    }
}
