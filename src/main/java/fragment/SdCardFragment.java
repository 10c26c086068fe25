/*
 * Browses external storage one folder at a time, showing its subfolders and video files as plain
 * rows. open sets current and rebuilds entries in the order listFiles gives, so a tapped row's
 * position indexes entries, and tapping a folder row opens it. handleBack walks current up through
 * parent folders until it equals root, then returns false so the caller handles back itself.
 * Folders whose names start with a dot are listed here too.
 */
package fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The SD card screen: the folders and videos of one folder of external storage at a time.
 */
public class SdCardFragment extends Fragment {
    private final File root = Environment.getExternalStorageDirectory();
    private final List<File> entries = new ArrayList<File>();
    /**
     * Kept on the fragment, so when the same fragment rebuilds its view, onCreateView reopens the
     * last folder rather than root.
     */
    private File current = root;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = VideoFragment.inflateList(inflater, container, ListView.CHOICE_MODE_NONE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Only folder rows react to a tap.
                if (entries.get(position).isDirectory()) {
                    open(entries.get(position));
                }
            }
        });
        open(current);
        return (View) list.getParent();
    }

    private void open(File dir) {
        current = dir;
        entries.clear();
        // listFiles gives null for a folder that cannot be read, which shows an empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() || VideoFragment.isVideo(file)) {
                    entries.add(file);
                }
            }
        }
        VideoFragment.showFiles(list, android.R.layout.simple_list_item_1, entries);
    }

    /**
     * Goes up one folder; false at the start folder.
     */
    public boolean handleBack() {
        // Compared by path: from "films" under root, the first back reopens root and the next
        // returns false.
        if (current.equals(root)) {
            return false;
        }
        open(current.getParentFile());
        return true;
    }
}
