package app.core.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;

public class ImageCacheHelper {
    /** True when the image is in the memory or disk cache, so it shows without a download. */
    public static boolean isCached(Uri uri) {
        return Fresco.getImagePipeline().isInBitmapMemoryCache(uri) || Fresco.getImagePipeline().isInDiskCacheSync(uri);
    }
}
