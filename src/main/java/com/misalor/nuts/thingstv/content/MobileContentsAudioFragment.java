package com.misalor.nuts.thingstv.content;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.content.data.ArtistData;

import java.util.ArrayList;

/**
 * Shows audio grouped by artist in a list or grid, with a button bar that appears only while items
 * are being selected.
 */
public class MobileContentsAudioFragment extends Fragment {

    /**
     * Three columns unless newInstance supplies a count; 1 or less gives a single-column list.
     */
    private int columnCount = 3;
    private MobileContentsAudioAdapter adapter;
    private LinearLayout buttonBar;
    private Button playButton, cancelButton;

    public static MobileContentsAudioFragment newInstance(int columnCount) {
        MobileContentsAudioFragment fragment = new MobileContentsAudioFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key reads as 0, which gives the single-column list.
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_list, container, false);

        // Set the adapter
        View recyclerView = view.findViewById(R.id.list);
        // When the view with id list is not a RecyclerView, adapter stays null and getAdapter and
        // the cancel button have nothing to work on.
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            RecyclerView contentsRecyclerView = (RecyclerView)recyclerView;
            if (columnCount <= 1) {
                contentsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                contentsRecyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            MobileContentsUtils utils = MobileContentsUtils.getInstance();
            // Artists are read from the device each time the view is created.
            ArrayList<ArtistData> allFolders = utils.getMobileAudioArtists(getActivity());

            adapter = new MobileContentsAudioAdapter(allFolders, this);
            contentsRecyclerView.setAdapter(adapter);
        }

        buttonBar = view.findViewById(R.id.content_audio_buttonbar);

        cancelButton = view.findViewById(R.id.content_audio_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only clears the adapter's selection; the bar is hidden here because the adapter
                // does not touch it.
                adapter.cancelSelectedMode();
                buttonBar.setVisibility(View.GONE);
            }
        });

        playButton = view.findViewById(R.id.content_audio_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), "Play!", Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Showing the bar also enables play and hiding it disables play; the adapter then enables play
     * only while at least one item is checked.
     */
    public void manageButtonBar(boolean isShow) {
        buttonBar.setVisibility((isShow ? View.VISIBLE : View.GONE));
        managePlayButton(isShow);
    }

    public void managePlayButton(boolean isEnable) {
        playButton.setEnabled(isEnable);
    }

    public MobileContentsAudioAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
