/*
 * Plays the address typed in the text field in the screen's VideoView when the play button is
 * tapped; the field is read at tap time, so each tap uses the current text.
 */
package fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.talrotra.videoplayer.R;

/**
 * The stream screen: plays the typed address.
 */
public class StreamFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_stream, container, false);
        view.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                VideoView videoView = view.findViewById(R.id.video_view);
                // Uri.parse does not check the text, so an address that cannot play only shows up
                // when the VideoView opens it.
                videoView.setVideoURI(Uri.parse(((EditText) view.findViewById(R.id.edit_url)).getText().toString()));
                videoView.start();
            }
        });
        return view;
    }
}
