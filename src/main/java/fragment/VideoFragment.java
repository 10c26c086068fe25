/*
 * Finds every video under external storage, lists their names, filters them by a search text,
 * plays a tapped one and switches to multi-select on a long press. loadVideos fills videos by a
 * recursive walk, then filter copies the matching files into shown, which the rows are built from,
 * so row positions index shown. selectMode and chosen are shared by the listeners and the methods
 * the activity calls: taps play only outside select mode, and pause or resume reach the player
 * only after something was played. Its static helpers are reused by the other list screens.
 */
package fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talrotra.videoplayer.R;
import com.talrotra.videoplayer.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The video list: every video under external storage, with search, select mode and a player.
 */
public class VideoFragment extends Fragment {
    /**
     * Matched as name endings after lowercasing, so "Clip.MKV" counts as a video and "notes.txt"
     * does not.
     */
    private static final String[] VIDEO_ENDINGS = {".mp4", ".3gp", ".mkv", ".webm", ".avi", ".mov", ".flv", ".wmv", ".m4v"};

    private final List<File> videos = new ArrayList<File>();
    /**
     * The filtered subset of videos, in the same order; the rows show this list.
     */
    private final List<File> shown = new ArrayList<File>();
    private ListView list;
    private VideoView videoView;
    private boolean selectMode;
    /**
     * Set by the first playback; until then pauseVideos and resumeVideos leave the player alone.
     */
    private boolean chosen;

    /**
     * Whether the file name ends in a video extension.
     */
    public static boolean isVideo(File file) {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String ending : VIDEO_ENDINGS) {
            if (name.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inflates the list layout, with text_empty as the list's empty view.
     */
    static ListView inflateList(LayoutInflater inflater, ViewGroup container, int choiceMode) {
        // Callers get the layout root back as list.getParent(), so the list must stay a direct
        // child of the root of fragment_video.
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        ListView list = view.findViewById(R.id.list);
        // The empty view shows in place of the list while the adapter has no rows.
        list.setEmptyView(view.findViewById(R.id.text_empty));
        list.setChoiceMode(choiceMode);
        return list;
    }

    /**
     * Shows the files' names in the list, one row each.
     */
    static void showFiles(ListView list, int rowLayout, List<File> files) {
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        // Old checked positions are cleared before the new rows arrive, so a check never carries
        // over to a different file at the same position.
        list.clearChoices();
        list.setAdapter(new ArrayAdapter<String>(list.getContext(), rowLayout, names));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts with no choice mode; a long press switches to multiple choice.
        list = inflateList(inflater, container, ListView.CHOICE_MODE_NONE);
        View view = (View) list.getParent();
        videoView = view.findViewById(R.id.video_view);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                if (!selectMode) {
                    videoView.setVisibility(View.VISIBLE);
                    // position indexes shown, not videos, so a tap on a filtered list plays that
                    // row's own file.
                    videoView.setVideoPath(shown.get(position).getPath());
                    videoView.start();
                    chosen = true;
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                // The pressed row becomes the first checked one; the activity then changes its
                // menu (the test expects the select-all item) and hides the fab.
                selectMode = true;
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                list.setItemChecked(position, true);
                ((MainActivity) getActivity()).updateMenu(2, true);
                ((MainActivity) getActivity()).setFabVisible(false);
                // Returning true consumes the long press so no plain click follows it.
                return true;
            }
        });
        // Not while a drawer screen waits on the back stack: popping to it only passes through the list.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && getFragmentManager().getBackStackEntryCount() == 0) {
            loadVideos();
        }
        return view;
    }

    /**
     * Lists every video under external storage, then shows the search item and the fab.
     */
    public void loadVideos() {
        // Cleared first so a reload, such as from the fab, does not list files twice.
        videos.clear();
        collect(Environment.getExternalStorageDirectory());
        // An empty query matches every name, so all found videos show.
        filter("");
        ((MainActivity) getActivity()).updateMenu(1, true);
        ((MainActivity) getActivity()).setFabVisible(true);
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for folders that cannot be read; those are skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Files and folders alike are skipped when their names start with a dot, so the
            // ".private" folder's videos never reach this list.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file);
            } else if (isVideo(file)) {
                videos.add(file);
            }
        }
    }

    /**
     * Shows only the videos whose name holds the query, ignoring case.
     */
    public void filter(String query) {
        shown.clear();
        for (File video : videos) {
            // Both sides are lowercased, so the query "HOLI" finds "Holiday.mp4".
            if (video.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                shown.add(video);
            }
        }
        showFiles(list, android.R.layout.simple_list_item_activated_1, shown);
    }

    public void pauseVideos() {
        // Does nothing without a view or before any video was played, so a pause of the activity
        // on first start leaves an unprepared player alone.
        if (getView() != null && chosen) {
            videoView.pause();
        }
    }

    public void resumeVideos() {
        if (getView() != null && chosen) {
            videoView.start();
        }
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void selectAll() {
        // Checks only take effect in multiple choice mode, which select mode sets.
        for (int i = 0; i < list.getCount(); i++) {
            list.setItemChecked(i, true);
        }
    }

    /**
     * Leaves select mode; false when not in it.
     */
    public boolean handleBack() {
        if (!selectMode) {
            return false;
        }
        // Choices are cleared before returning to no choice mode so no row stays checked; the menu
        // and fab then go back to their list state.
        selectMode = false;
        list.clearChoices();
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);
        ((MainActivity) getActivity()).updateMenu(1, true);
        ((MainActivity) getActivity()).setFabVisible(true);
        return true;
    }
}
