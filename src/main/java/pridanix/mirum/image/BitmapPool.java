package pridanix.mirum.image;

import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps bitmaps that are no longer referenced so that decodes of the same size can reuse them, and
 * keeps the bytes of all pooled bitmaps within a budget of a quarter of the heap.
 */
@Singleton
public class BitmapPool {
    private final long _maxBytes;
    private long _usedBytes = 0;
    private final List<Bitmap> _freeBitmaps = new ArrayList<Bitmap>();

    @Inject
    public BitmapPool() {
        _maxBytes = Runtime.getRuntime().maxMemory() / 4;
    }

    /**
     * Gives a free bitmap of exactly this size and config, or a new one.
     *
     * @param erase true to clear the pixels of a reused bitmap
     * @return the bitmap with one reference, or null when there is no memory for it
     */
    public RefCountedBitmap getBitmap(Dimension dimensions, Bitmap.Config config, boolean erase) {
        Bitmap bitmap = null;
        synchronized (this) {
            Iterator<Bitmap> it = _freeBitmaps.iterator();
            while (it.hasNext()) {
                Bitmap free = it.next();
                if (free.getWidth() == dimensions.width && free.getHeight() == dimensions.height && free.getConfig() == config) {
                    it.remove();
                    bitmap = free;
                    break;
                }
            }
        }

        if (bitmap != null) {
            if (erase) {
                bitmap.eraseColor(0);
            }
        } else {
            bitmap = createBitmap(dimensions.width, dimensions.height, config);
            if (bitmap == null) {
                return null;
            }
        }
        return new RefCountedBitmap(this, bitmap, null);
    }

    /**
     * Takes a bitmap decoded elsewhere into the pool.
     *
     * @return the bitmap with one reference, or null for a null bitmap
     */
    public RefCountedBitmap refCountBitmap(Bitmap bitmap, Options options) {
        if (bitmap == null) {
            return null;
        }
        addBytes(bitmap);
        return new RefCountedBitmap(this, bitmap, options);
    }

    public RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, Options options) {
        if (bitmap == null) {
            return null;
        }
        addBytes(bitmap);
        return new RefCountedPdfBitmap(this, bitmap, options);
    }

    /**
     * @return true if a bitmap of this size fits in the budget
     */
    public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
        return _usedBytes + bytesOf(width, height, config) <= _maxBytes;
    }

    /**
     * Recycles all free bitmaps.
     */
    public synchronized void drain() {
        for (Bitmap bitmap : _freeBitmaps) {
            _usedBytes -= bitmap.getAllocationByteCount();
            bitmap.recycle();
        }
        DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool drained %d bitmaps, %d bytes in use", _freeBitmaps.size(), _usedBytes);
        _freeBitmaps.clear();
    }

    /**
     * Frees what the pool holds for reuse, e.g. when the app goes to the background.
     */
    public void releaseResources() {
        drain();
    }

    synchronized void returnBitmap(RefCountedBitmap refBitmap) {
        Bitmap bitmap = refBitmap.getBitmap();
        if (bitmap.isRecycled()) {
            _usedBytes -= refBitmap.getByteCount();
        } else if (bitmap.isMutable() && _usedBytes <= _maxBytes) {
            _freeBitmaps.add(bitmap);
        } else {
            discardBitmap(refBitmap);
        }
    }

    synchronized void discardBitmap(RefCountedBitmap refBitmap) {
        _usedBytes -= refBitmap.getByteCount();
        refBitmap.getBitmap().recycle();
    }

    private Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        if (!canCreateBitmap(width, height, config)) {
            drain();
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, config);
            addBytes(bitmap);
            return bitmap;
        } catch (OutOfMemoryError e) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool out of memory for %dx%d", width, height);
            return null;
        }
    }

    private synchronized void addBytes(Bitmap bitmap) {
        _usedBytes += bitmap.getAllocationByteCount();
    }

    private static long bytesOf(int width, int height, Bitmap.Config config) {
        int bytesPerPixel = config == Bitmap.Config.ARGB_8888 ? 4 : (config == Bitmap.Config.ALPHA_8 ? 1 : 2);
        return (long) width * height * bytesPerPixel;
    }
}
