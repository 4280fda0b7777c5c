/*
 * Decodes image files into Bitmaps, bounded by a maximum side length derived once from the screen
 * size. getMinimumInSampleSize picks the smallest power-of-two sample size that fits that limit.
 * The decode paths combine it with a requested size, with a pooled bitmap when the file fits
 * unscaled, or with caller-supplied options. Out-of-memory errors during decode are reported to
 * MemoryManager instead of propagating, and decodeFile returns reference-counted wrappers tracked
 * by BitmapPool.
 */
package pridanix.mirum.image;

import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.content.MemoryManager;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.BitmapUtils;
import pridanix.mirum.utils.FileUtils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

//Class creates a bitmap either by requesting it from the pool, or creates a new bitmap (if pool is empty)
@Singleton
public class BitmapFactory {

    /**
     * Computed once when the class loads, from the system display metrics; always 2048 or 4096.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;

    @Inject
    public BitmapFactory(FileUtils fileUtils,
                         BitmapUtils bitmapUtils,
                         BitmapPool bitmapPool,
                         MemoryManager memoryManager) {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }

    /**
     * Decodes the asset into options.inBitmap and returns the options, so the caller can pass them
     * back for reuse. Null options become fresh mutable options at the minimum sample size. A
     * previous bitmap is reused only when it was decoded at sample size 1 and matches the asset's
     * size exactly; otherwise it is recycled and the sample size recomputed. Options with a null
     * inBitmap are used exactly as given.
     */
    public Options decodeAssetWithoutBitmapPool(Overlay overlay, IContentLifecycle.LifecycleState state, Asset asset, Options options) {
        if (options == null) {
            options = new Options();
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        } else if (options.inBitmap != null) {
            if (!((options.inSampleSize == 1) &&
                    (asset.size.width == options.inBitmap.getWidth()) &&
                    (asset.size.height == options.inBitmap.getHeight()))) {
                options.inBitmap.recycle();
                options.inBitmap = null;

                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }

        Bitmap decodedBitmap = null;
        final String filePath = asset.uri.getPath();
        try {
            decodedBitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
        }
        catch (OutOfMemoryError e) {
            _memoryManager.onOutOfMemory(overlay, state);
        }

        options.inBitmap = decodedBitmap;
        return options;
    }

    /**
     * Scales the image to fit inside the requested box, keeping its aspect ratio. A zero requested
     * width or height throws ArithmeticException. Example: a 4000x3000 file requested at 1000x1000
     * gives ratios 4 and 3, so 4. The minimum sample size is ceil(4000/2048)=2, rounded to 2, so
     * the image is decoded at the larger sample size, 4.
     */
    public Bitmap decodeFileWithoutBitmapPool(File file, final int requestedWidth, final int requestedHeight) {
        Bitmap decompressedBitmap;
        final String filePath = file.getAbsolutePath();

        Dimension fileDimensions = getDimensions(filePath);
        // Integer division: a file smaller than the box gives 0 here, so the minimum sample size,
        // at least 1, wins.
        int widthInSampleSize = fileDimensions.width / requestedWidth;
        int heightInSampleSize = fileDimensions.height / requestedHeight;
        int minimumInSampleSize = getMinimumInSampleSize(fileDimensions);
        int idealInSampleSize = Math.max(minimumInSampleSize, Math.max(widthInSampleSize, heightInSampleSize));

        Options options = new Options();
        options.inMutable = true;
        options.inSampleSize = idealInSampleSize;

        try {
            final Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
            if (decodedBitmap == null) {
                return null;
            }
            final int decodedWith = decodedBitmap.getWidth();
            final int decodedHeight = decodedBitmap.getHeight();
            // The smaller scale factor is applied to both sides so the result fits inside the box.
            // For example, a 1000x750 decode in a 1000x1000 box gives 1.0 and 1.333, so the target
            // is 1000x750 and no new bitmap is made.
            float scaleWidth = ((float) requestedWidth) / decodedWith;
            float scaleHeight = ((float) requestedHeight) / decodedHeight;

            if (scaleWidth > scaleHeight) {
                int targetWidth = (int) (decodedWith * scaleHeight);
                decompressedBitmap = createScaledBitmap(decodedBitmap, targetWidth, requestedHeight);
            }
            else {
                int targetHeight = (int) (decodedHeight * scaleWidth);
                decompressedBitmap = createScaledBitmap(decodedBitmap, requestedWidth, targetHeight);
            }

            // createScaledBitmap returns the source itself when no scaling is needed
            if (decompressedBitmap != decodedBitmap) {
                decodedBitmap.recycle();
            }
        }
        catch (OutOfMemoryError e) {
            _memoryManager.onOutOfMemory(filePath, null);
            decompressedBitmap = null;
        }

        return decompressedBitmap;
    }

    /**
     * Returns src unchanged when its size already matches. Otherwise it draws src with bitmap
     * filtering into a new ARGB_8888 bitmap of the given size and leaves src for the caller to
     * recycle.
     */
    public Bitmap createScaledBitmap(Bitmap src, int width, int height) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d", width, height, srcWidth, srcHeight);
        if ((width != srcWidth) || (height != srcHeight)) {
            Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.setBitmap(dst);
            // A null source rect stretches the whole source into the destination rect, so the
            // aspect ratio is whatever width and height imply.
            canvas.drawBitmap(src, null, new Rect(0, 0, width, height), paint);
            src = dst;
        }
        return src;
    }

    /**
     * Returns a pool-tracked, reference-counted bitmap for the file, or null on failure. The path
     * is Unicode-normalized first, then the bounds give the minimum sample size and the decoded
     * size. Files that fit unscaled decode into a pooled bitmap of exactly that size; larger files
     * decode into a new bitmap at that sample size, which is then handed to the pool.
     */
    public RefCountedBitmap decodeFile(String filePath) {
        final String normalizedPath = _fileUtils.normalizeUnicodeInFilePath(filePath);

        Dimension dimensions = getDimensions(normalizedPath);
        final int inSampleSize = getMinimumInSampleSize(dimensions);
        dimensions = getScaledDimensions(dimensions, inSampleSize);

        Options options;
        RefCountedBitmap refBitmap;
        if (inSampleSize == 1) {
            // no need to scale, just reuse a bitmap from the pool
            refBitmap = _bitmapPool.getBitmap(dimensions, Bitmap.Config.ARGB_8888, false);
            // The pool may have no bitmap to give, leaving refBitmap null and skipping the decode.
            if (refBitmap != null) {
                options = _bitmapUtils.createOptionsToRecycle(refBitmap.getBitmap(), inSampleSize);
                final Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(normalizedPath, options);
                // The decode counts only if it wrote into the pooled bitmap itself. Otherwise the
                // pooled reference is released and the method returns null rather than a different
                // bitmap.
                if ((decodedBitmap != null) && (decodedBitmap == refBitmap.getBitmap())) {
                    refBitmap.setOptions(options);
                }
                else {
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        }
        else {
            // need to scale, create the bitmap
            options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            final Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(normalizedPath, options);
            refBitmap = _bitmapPool.refCountBitmap(decodedBitmap, options);
        }

        if (refBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refBitmap;
    }

    /**
     * Example with MAX_BITMAP_SIZE 2048: a 5000x3000 image gives ceil(5000/2048)=3, and
     * log2(3)≈1.58 rounds up to exponent 2, so 4. A 4096x100 image gives 2 exactly, exponent 1, so
     * 2. Images within the limit on both sides use 1.
     */
    public int getMinimumInSampleSize(Dimension dimensions) {
        int inSampleSize = 1;

        if ((dimensions.width > MAX_BITMAP_SIZE) || (dimensions.height > MAX_BITMAP_SIZE)) {
            int maxDimension;
            if (dimensions.width > dimensions.height) {
                maxDimension = (int)Math.ceil((double)dimensions.width / MAX_BITMAP_SIZE);
            }
            else {
                maxDimension = (int)Math.ceil((double)dimensions.height / MAX_BITMAP_SIZE);
            }

            // inSampleSize must be a power of 2.
            int inSampleSizeFromExponent = (int)Math.ceil(Math.log(maxDimension) / Math.log(2.0));
            inSampleSize = (int)Math.pow(2.0, inSampleSizeFromExponent);
        }

        return inSampleSize;
    }

    /**
     * Integer division truncates, so 5000x3000 at 4 gives 1250x750. At sample size 1 the same
     * Dimension object is returned, not a copy.
     */
    public Dimension getScaledDimensions(final Dimension originalDimensions, final int inSampleSize) {
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }

        Dimension scaledDimensions = originalDimensions;
        if (inSampleSize != 1) {
            scaledDimensions = new Dimension(originalDimensions.width / inSampleSize, originalDimensions.height / inSampleSize);
        }

        return scaledDimensions;
    }

    /**
     * Copies the bitmap with its config and mutability and registers the copy with the pool as a
     * PDF bitmap; the original is left to the caller. If the pool reports it cannot create a
     * bitmap of that size, it is drained before the copy is made. A null input returns null.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(final Bitmap bitmap) {
        RefCountedPdfBitmap refBitmap = null;
        if (bitmap != null) {
            if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
                _bitmapPool.drain();
            }

            final Bitmap bmpCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            final Options options = _bitmapUtils.createOptionsToRecycle(bmpCopy, 1);
            refBitmap = _bitmapPool.refCountPdfBitmap(bmpCopy, options);
        }

        return refBitmap;
    }

    public void releaseResources() {
        _bitmapPool.releaseResources();
    }

    private Dimension getDimensions(final String filePath) {
        final Options options = new Options();
        // Bounds-only decoding fills outWidth and outHeight from the file header without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(filePath, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Rounds the larger screen side up to 2048 or 4096. A 1920x1080 screen gives 2048, a 2560x1600
     * screen gives 4096, and anything larger is logged as unsupported and capped at 4096.
     */
    private static int getMaxBitmapSize() {
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int result = Math.max(metrics.widthPixels, metrics.heightPixels);

        if (result <= 2048) {
            result = 2048;
        }
        else if ((result > 2048) && (result <= 4096)) {
            result = 4096;
        }
        else {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", result);
            result = 4096;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", result);
        return result;
    }
}
