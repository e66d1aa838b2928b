package com.misalor.nuts.thingstv.magiclink;

import android.content.Context;
import android.os.Bundle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lge.lms.things.model.ThingsFeature.RelatedVideo;
import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends MagicLinkFragment {

    private static final String logTag = VideoListFragment.class.getSimpleName();

    private List<RelatedVideo> videos = null;

    private VideoListAdapter adapter;
    private RecyclerView recyclerView;
    private RelativeLayout loadingView;
    private RelativeLayout emptyView;

    /**
     * Category 10 tags this fragment for the magic link screen that hosts it.
     */
    public static VideoListFragment newInstance() {
        VideoListFragment fragment = new VideoListFragment();
        fragment.setCategory(10);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        recyclerView = view.findViewById(R.id.video_list);
        loadingView = view.findViewById(R.id.video_list_loading);
        emptyView = view.findViewById(R.id.video_list_empty);

        // Set the adapter and layout manager to RecyclerView
        List<RelatedVideo> videos = (this.videos == null ? new ArrayList<RelatedVideo>() : this.videos);
        // Reuses an adapter kept from an earlier view creation so its list survives the view being
        // recreated.
        if (adapter == null) {
            adapter = new VideoListAdapter(view.getContext(), videos);
        }
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // The divider decoration is added every time the view is created on a new RecyclerView.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                                                                 DividerItemDecoration.VERTICAL));

        // show the loading state until videos arrive
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Needs onCreateView to have run first, since the adapter and the three state views are set
     * there, and needs the fragment to be attached for getActivity.
     */
    public void setVideos(List<RelatedVideo> videos) {
        this.videos = new ArrayList<>(videos);

        // The copy is kept on the calling thread, but handing it to the adapter, notifying it and
        // changing visibility go through the UI thread, so the list never changes under a layout.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setVideos(VideoListFragment.this.videos);
                Log.i(logTag, "setVideos! mVideos.size() = " + VideoListFragment.this.videos.size());

                // An empty list shows the empty view instead of an empty RecyclerView.
                if (VideoListFragment.this.videos.size() > 0) {
                    adapter.notifyDataSetChanged();

                    // set flags to intended states
                    emptyView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                } else {
                    // set flags to intended states
                    emptyView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * With false, the list is shown even if it holds no items, unlike setVideos which then shows
     * the empty view.
     */
    public void setInitialState(boolean isLoading) {
        Log.d(logTag, "setInitialState! isLoading = " + isLoading);

        // set the initial state of fragment, (loading state)
        if (isLoading == true) {
            // set flags to loading states
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

        } else {
            // set flags to intended states
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports the adapter's count, which can differ from this fragment's own list if the adapter
     * was never given it.
     */
    public int getCount() {
        return adapter.getItemCount();
    }
}
