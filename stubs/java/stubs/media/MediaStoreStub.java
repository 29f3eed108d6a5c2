// Stands in for the device's media store (the system MediaStore provider, authority "media"): answers
// the audio and video queries the local media list makes from a few sample entries, and serves
// stubs/media/albumart.png as every album's art. Register it under MediaStore.AUTHORITY.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStub extends ContentProvider {
    /** Kind ("audio" or "video", the second segment of the queried address), path under external storage, duration in ms, album id. */
    public static final Object[][] SAMPLES = {
            {"audio", "Music/Evening lesson.mp3", 3723000L, 1L},
            {"audio", "Music/Morning recitation.mp3", 95000L, 1L},
            {"video", "Movies/Lesson one.mp4", 600000L, null},
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, its arguments and sort order are ignored, so every sample of the queried kind
        // returns in array order, unlike the system media store, which filters and sorts.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < SAMPLES.length; i++) {
            if (!SAMPLES[i][0].equals(uri.getPathSegments().get(1)))
                continue;
            File file = new File(Environment.getExternalStorageDirectory(), (String) SAMPLES[i][1]);
            cursor.newRow()
                    .add(MediaStore.MediaColumns._ID, i + 1)
                    .add(MediaStore.MediaColumns.DATA, file.getPath())
                    .add(MediaStore.MediaColumns.DISPLAY_NAME, file.getName())
                    .add(MediaStore.MediaColumns.DURATION, SAMPLES[i][2])
                    .add(MediaStore.Audio.AudioColumns.ALBUM_ID, SAMPLES[i][3]);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any address and mode opens this one read-only file, unlike the system provider, which
        // opens the item the address names.
        return ParcelFileDescriptor.open(new File("stubs/media/albumart.png"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
