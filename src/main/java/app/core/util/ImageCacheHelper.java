/*
 * Checks Fresco's caches for an image, and records in app preferences which address a key came
 * from.
 */
package app.core.util;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ImageCacheHelper {
    /** True when the image is in the memory or disk cache, so it shows without a download. */
    public static boolean isCached(Uri uri) {
        // Memory is asked first; the disk check is synchronous and reads storage on the calling
        // thread.
        return Fresco.getImagePipeline().isInBitmapMemoryCache(uri) || Fresco.getImagePipeline().isInDiskCacheSync(uri);
    }

    /** A fixed-length key for an address (a name-based UUID of it). */
    public static String createKey(String url) {
        // The same address gives the same 36-character key on every run.
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Notes under key the address an image was loaded from. */
    public static void store(String key, String url) {
        Context context = Fresco.getImagePipeline().getConfig().getContext();
        // apply writes in the background; Fresco must already be initialized to supply the
        // context.
        context.getSharedPreferences("image_cache", Context.MODE_PRIVATE).edit().putString(key, url).apply();
    }
}
