/*
 * Renders a raster asset by decoding the file at its URI's path through the BitmapFactory. The
 * task scheduler is only passed on to the AbstractRenderer superclass.
 */
package pridanix.mirum.content;

import pridanix.mirum.articlemodel.RasterAsset;
import pridanix.mirum.image.BitmapFactory;
import pridanix.mirum.image.RefCountedBitmap;
import pridanix.mirum.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.ListenableFutureTask;

public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> executor, BitmapFactory bitmapFactory) {
        super(executor);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Only the URI's path is used, so its scheme and any query are ignored when the file is
        // opened.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        // Gives the class name and the asset URI for logs.
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
