/*
 * Maps a file path's extension to a MIME type through the platform's MIME table.
 */
package app.home.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypes {
    /** The MIME type for the path's extension, or null when it has none or the type is unknown. */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, as in "a.b/file", so the path has
        // no extension.
        if (dot < 0 || dot < path.lastIndexOf('/'))
            return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
