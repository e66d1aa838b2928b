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
 * A fragment representing a content's video list.
 */
public class MobileContentsVideoFragment extends Fragment {
    /**
     * Created only when the list view is a RecyclerView; the button handlers and getAdapter assume
     * it exists.
     */
    private MobileContentsVideoAdapter adapter;
    /**
     * Stays 3 unless the arguments carry "column-count"; values of 1 or less switch to a
     * single-column linear list.
     */
    private int columnCount = 3;
    private LinearLayout buttonBar;
    private Button cancelButton;
    private Button playButton;

    /**
     * Mandatory empty constructor for he fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MobileContentsVideoFragment() {
    }

    /**
     * The column count goes into the arguments bundle rather than a field so it survives the
     * fragment being recreated by the fragment manager.
     */
    public static MobileContentsVideoFragment newInstance(int columnCount) {
        MobileContentsVideoFragment fragment = new MobileContentsVideoFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt returns 0 if the key is absent, which onCreateView treats as a linear list.
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobile_video_list, container, false);

        // Set the adapter
        if (view.findViewById(R.id.list) instanceof RecyclerView) {
            Context context = view.findViewById(R.id.list).getContext();
            RecyclerView recyclerView = view.findViewById(R.id.list);

            // A grid needs at least two spans, so 0, 1 or negative counts fall back to
            // LinearLayoutManager.
            if (this.columnCount <= 1)
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            else
                recyclerView.setLayoutManager(new GridLayoutManager(context, this.columnCount));

            // The adapter receives this fragment so it can call manageButtonBar when the selection
            // mode changes.
            ArrayList<FolderData> videoFolders = MobileContentsUtils.getInstance().getMobileVideoFolders(getActivity());
            adapter = new MobileContentsVideoAdapter(videoFolders, this);
            recyclerView.setAdapter(adapter);
        }

        buttonBar = view.findViewById(R.id.content_video_buttonbar);

        cancelButton = view.findViewById(R.id.content_video_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves selection mode in the adapter before hiding the bar, so the list and the
                // bar stay in step.
                adapter.cancelSelectedMode();
                buttonBar.setVisibility(View.GONE);
            }
        });

        playButton = view.findViewById(R.id.content_video_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //TODO : 동영상 파일 Play

                Toast.makeText(getActivity(), "Play!", Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Shows the bar with an enabled play button when true; hides it and disables play when false.
     * Must be called after onCreateView, since the views are null before that.
     */
    public void manageButtonBar(boolean updateFlag){
        if(updateFlag){

            buttonBar.setVisibility(View.VISIBLE);
            managePlayButton(true);
        }else{

            buttonBar.setVisibility(View.GONE);
            managePlayButton(false);
        }
    }

    public void managePlayButton(boolean updateFlag){
        if(updateFlag){
            playButton.setEnabled(true);
        }else{
            playButton.setEnabled(false);
        }
    }

    public MobileContentsVideoAdapter getAdapter(){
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
