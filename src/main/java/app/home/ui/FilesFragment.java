/*
 * Lists the files in the app's internal downloads folder, sorted, and lets each row's menu delete
 * one. The folder is read once, when the view is created. A deletion removes the row only if the
 * file really left the disk, so the rows stay in step with the folder.
 */
package app.home.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.hash.samastha.madrasa.online.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.util.ErrorLogger;
import app.home.list.FileAdapter;

/** The files of the app's download folder; a row's menu button offers Delete. */
public class FilesFragment extends Fragment implements FileAdapter.ItemClickListener {
    public FileAdapter adapter;

    /**
     * Static, so code outside this screen resolves the same folder under the app's internal files
     * directory.
     */
    public static File getDownloadFolder(Context context) {
        return new File(context.getFilesDir(), "downloads");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext app = (ApplicationContext) getActivity().getApplicationContext();
        List<File> files = new ArrayList<File>();
        // listFiles returns null when the folder is missing or unreadable. That case leaves the
        // list empty instead of throwing.
        File[] found = getDownloadFolder(app).listFiles();
        if (found != null) {
            // Files compare by their path names, so rows come in name order within the one folder.
            Arrays.sort(found);
            files.addAll(Arrays.asList(found));
        }
        adapter = new FileAdapter(app, files, R.layout.download_file_item);
        adapter.setListener(this);

        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.downloads_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onItemClick(int position, View v) {
        try {
            final File file = adapter.getFile(position);
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.getMenu().add(R.string.menu_delete);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // When delete fails, the row stays, so the list never drops a file that is
                    // still present. The menu click is still reported as handled.
                    if (file.delete())
                        adapter.removeFile(file);
                    return true;
                }
            });
            popup.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
