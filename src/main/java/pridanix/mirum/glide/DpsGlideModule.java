/*
 * Glide configuration module. applyOptions sets the default decode format and a 250 MB disk cache
 * in a DpsDiskCache folder. registerComponents sends plain GlideUrl models to the OkHttp URL
 * loader, and DpsGlideUrl models to the content-element loader, which tries local files first.
 */
package pridanix.mirum.glide;

import pridanix.mirum.MainApplication;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

public class DpsGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.DEFAULT);
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // getExternalCacheDir returns null when external storage is unavailable, so the
                // internal cache directory is the fallback.
                File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = MainApplication.getAppContext().getCacheDir();
                }

                File cacheLocation = new File(cacheDir, "DpsDiskCache");
                // The mkdirs result is ignored; it is false when the folder already exists.
                cacheLocation.mkdirs();
                return DpsDiskLruCacheWrapper.get(cacheLocation, 250 * 1024 * 1024 /* 250 MB */);
            }
        });
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
        // DpsGlideUrl extends GlideUrl, so it gets its own registration to reach the
        // content-element loader instead of the plain URL loader.
        glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
    }
}
