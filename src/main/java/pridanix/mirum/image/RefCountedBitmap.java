package pridanix.mirum.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

/**
 * A pooled bitmap with a reference count. It starts with one reference; each holder that keeps it
 * calls retain() and later release(). At zero references it goes back to its pool.
 */
public class RefCountedBitmap {
    protected final BitmapPool _pool;
    private final Bitmap _bitmap;
    private final int _byteCount;
    private Options _options;
    private int _refCount = 1;

    RefCountedBitmap(BitmapPool pool, Bitmap bitmap, Options options) {
        _pool = pool;
        _bitmap = bitmap;
        _byteCount = bitmap.getAllocationByteCount();
        _options = options;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    /**
     * @return the options the bitmap was decoded with, or null
     */
    public Options getOptions() {
        return _options;
    }

    public void setOptions(Options options) {
        _options = options;
    }

    int getByteCount() {
        return _byteCount;
    }

    public synchronized void retain() {
        if (_refCount <= 0) {
            throw new IllegalStateException("Bitmap already released");
        }
        _refCount++;
    }

    public void release() {
        boolean free;
        synchronized (this) {
            _refCount--;
            free = _refCount == 0;
        }
        if (free) {
            onFreed();
        }
    }

    /**
     * Hands the bitmap back to the pool for reuse.
     */
    protected void onFreed() {
        _pool.returnBitmap(this);
    }
}
