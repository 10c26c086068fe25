/*
 * Lists the video files directly inside a ".private" folder of external storage as checkable rows
 * and deletes the checked ones. refresh rebuilds videos and hands it to VideoFragment.showFiles,
 * so row positions match indexes in videos. deleteSelected reads the checked positions against
 * that same list, then calls refresh to rebuild both.
 */
package fragment;

import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The private screen: the videos in the hidden folder ".private" of external storage.
 */
public class PrivateFragment extends Fragment {
    private final List<File> videos = new ArrayList<File>();
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Multiple choice mode is what lets deleteSelected read checked positions from the list.
        list = VideoFragment.inflateList(inflater, container, ListView.CHOICE_MODE_MULTIPLE);
        refresh();
        return (View) list.getParent();
    }

    private void refresh() {
        File dir = new File(Environment.getExternalStorageDirectory(), ".private");
        // Creates the folder on first use so it can be listed; listFiles still gives null if it
        // cannot be read, which leaves the list empty.
        dir.mkdirs();
        videos.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (VideoFragment.isVideo(file)) {
                    videos.add(file);
                }
            }
        }
        VideoFragment.showFiles(list, android.R.layout.simple_list_item_multiple_choice, videos);
    }

    /**
     * Deletes the checked videos and lists the folder again.
     */
    public void deleteSelected() {
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < videos.size(); i++) {
            // Position i is the row built from videos.get(i).
            if (checked.get(i)) {
                videos.get(i).delete();
            }
        }
        // Rebuilding also clears the old checks, so they do not land on the rows that move up.
        refresh();
    }
}
