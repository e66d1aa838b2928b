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

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keywords tab; shows a loading view until setKeywords delivers data, then either the list or an
 * empty view.
 */
public class KeywordsListFragment extends MagicLinkFragment {

    private static final String logTag = KeywordsListFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private RelativeLayout loadingLayout, emptyLayout;

    private KeywordsListAdapter adapter;
    private List<ThingsFeature.Keyword> keywords = null;

    public KeywordsListFragment() { }

    public static KeywordsListFragment newInstance() {
        KeywordsListFragment fragment = new KeywordsListFragment();
        // Category 12 matches the keywords slot that MagicLinkUtils enables for supported category
        // 12.
        fragment.setCategory(12);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keywords_list, container, false);
        recyclerView = view.findViewById(R.id.keywords_list);
        loadingLayout = view.findViewById(R.id.keywords_list_loading);
        emptyLayout = view.findViewById(R.id.keywords_list_empty);

        // Keywords that arrived before the view existed are used here; otherwise the adapter
        // starts empty.
        List<ThingsFeature.Keyword> keywordList =
                keywords == null ? new ArrayList<ThingsFeature.Keyword>() : keywords;
        adapter = new KeywordsListAdapter(view.getContext(), keywordList);

        final Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Starts in the loading state until setKeywords or setInitialState changes it.
        emptyLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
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
     * Needs onCreateView to have run, since the adapter and layouts are created there, and needs
     * an attached activity.
     */
    public void setKeywords(List<ThingsFeature.Keyword> keywords) {

        this.keywords = new ArrayList<>(keywords);
        // The adapter gets its own copy in the UI thread block below, which then refreshes the
        // rows and switches views.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setKeywords(KeywordsListFragment.this.keywords);
                Log.i(logTag, "setKeywords! mKeywords.size() = " + KeywordsListFragment.this.keywords.size());
                // An empty list shows the empty view instead of the list.
                if (KeywordsListFragment.this.keywords.size() > 0) {
                    adapter.notifyDataSetChanged();
                    emptyLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * True shows the loading view; false shows the list without touching its data.
     */
    public void setInitialState(boolean loadingFlag) {
        Log.d(logTag, "setInitialState! isLoading = " + loadingFlag);
        if (loadingFlag) {
            loadingLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the adapter's capped count, at most six, not the full number of keywords.
     */
    public int getCount() {
        return adapter.getItemCount();
    }
}
