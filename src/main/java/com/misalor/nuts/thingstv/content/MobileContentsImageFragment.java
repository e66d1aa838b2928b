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
import com.misalor.nuts.thingstv.content.data.FolderData;

import java.util.ArrayList;

/**
 * Shows image folders in a list or grid, with a button bar that appears only while images are
 * being selected.
 */
public class MobileContentsImageFragment extends Fragment {

    /**
     * Three columns unless newInstance supplies a count; 1 or less gives a single-column list.
     */
    private int columnCount = 3;
    private MobileContentsImageAdapter adapter;
    private LinearLayout buttonBar;
    private Button playButton, cancelButton;

    public static MobileContentsImageFragment newInstance(int columnCount) {
        MobileContentsImageFragment fragment = new MobileContentsImageFragment();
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
        View view = inflater.inflate(R.layout.fragment_image_list, container, false);

        // Set the adapter
        View recyclerView = view.findViewById(R.id.list);
        // When the view with id list is not a RecyclerView, adapter stays null and getAdapter and
        // the cancel button have nothing to work on.
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            RecyclerView imagesRecyclerView = (RecyclerView)recyclerView;
            if (columnCount <= 1) {
                imagesRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                imagesRecyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            MobileContentsUtils utils = MobileContentsUtils.getInstance();
            // Folders are read from the device each time the view is created.
            ArrayList<FolderData> allFolders = utils.getMobileImageFolders(getActivity());

            adapter = new MobileContentsImageAdapter(allFolders, this);
            imagesRecyclerView.setAdapter(adapter);
        }

        buttonBar = view.findViewById(R.id.content_image_buttonbar);

        cancelButton = view.findViewById(R.id.content_image_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only clears the adapter's selection; the bar is hidden here because the adapter
                // does not touch it.
                adapter.cancelSelectedMode();
                buttonBar.setVisibility(View.GONE);
            }
        });

        playButton = view.findViewById(R.id.content_image_play);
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
     * only while at least one image is checked.
     */
    public void manageButtonBar(boolean isShow) {
        buttonBar.setVisibility((isShow ? View.VISIBLE : View.GONE));
        managePlayButton(isShow);
    }

    public void managePlayButton(boolean isEnable) {
        playButton.setEnabled(isEnable);
    }

    public MobileContentsImageAdapter getAdapter() {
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
