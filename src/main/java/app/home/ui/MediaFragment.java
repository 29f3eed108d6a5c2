/*
 * Lists the device's audio and video, loaded on a background task and grouped under a header row
 * per folder. LoadTask queries the media store for audio and then video into one shared folder
 * map. A TreeMap keeps the folders sorted by full path, and each folder's files keep their
 * display-name order. The flattened list with its headers goes into a new adapter when loading
 * ends; until then the list is empty.
 */
package app.home.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.hash.samastha.madrasa.online.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.core.util.AppTask;
import app.home.list.MediaStoreAdapter;

/** The device's audio and video from the media store, under a header per folder. */
public class MediaFragment extends Fragment {
    /**
     * Appending an album id to this base URI names that album's cover art.
     */
    public static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    public ApplicationContext app;
    public RecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (ApplicationContext) getActivity().getApplicationContext();
        list = (RecyclerView) inflater.inflate(R.layout.downloads_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The media store is read off the main thread. The view is returned empty and gets its
        // adapter later.
        new LoadTask().execute();
        return list;
    }

    public class LoadTask extends AppTask<Void, Void, List<MediaStoreItem>> {
        @Override
        public List<MediaStoreItem> doInBackground(Void... params) {
            Map<String, List<MediaStoreItem>> folders = new TreeMap<String, List<MediaStoreItem>>();
            query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, folders);
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, folders);
            List<MediaStoreItem> items = new ArrayList<MediaStoreItem>();
            for (Map.Entry<String, List<MediaStoreItem>> folder : folders.entrySet()) {
                // A header is a bare item with only its name set, the last segment of the folder
                // path: "/storage/Music" becomes "Music". Unlike file rows, it never has its type
                // set to 1.
                MediaStoreItem header = new MediaStoreItem();
                header.name = new File(folder.getKey()).getName();
                items.add(header);
                items.addAll(folder.getValue());
            }
            return items;
        }

        public void query(Uri uri, boolean audio, Map<String, List<MediaStoreItem>> folders) {
            ContentResolver resolver = app.getContentResolver();
            String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DURATION};
            // Audio adds the album id as column 3. Columns 0 to 2 keep the same meaning for both
            // kinds, which the reads below rely on.
            if (audio)
                projection = new String[]{projection[0], projection[1], projection[2], MediaStore.Audio.AudioColumns.ALBUM_ID};
            // Try-with-resources closes the cursor. A null cursor is allowed and simply yields no
            // rows.
            try (Cursor cursor = resolver.query(uri, projection, null, null, MediaStore.MediaColumns.DISPLAY_NAME)) {
                while (cursor != null && cursor.moveToNext()) {
                    MediaStoreItem item = new MediaStoreItem();
                    item.type = 1;
                    item.path = cursor.getString(0);
                    item.name = cursor.getString(1);
                    item.duration = cursor.getLong(2);
                    if (audio)
                        item.artworkUrl = ContentUris.withAppendedId(ALBUM_ART, cursor.getLong(3)).toString();
                    // Both queries share the map, so audio and video from one folder end up in one
                    // group, with audio first.
                    String folder = new File(item.path).getParent();
                    if (!folders.containsKey(folder))
                        folders.put(folder, new ArrayList<MediaStoreItem>());
                    folders.get(folder).add(item);
                }
            }
        }

        @Override
        public void onPostExecute(List<MediaStoreItem> items) {
            // Skips the update when the fragment was detached while loading.
            if (isAdded() && items != null)
                list.setAdapter(new MediaStoreAdapter(app, items, R.layout.media_local_item));
        }
    }
}
