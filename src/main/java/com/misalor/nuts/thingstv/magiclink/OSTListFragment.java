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
 * OST tab; shows a loading view until setOsts delivers data, then either the list or an empty
 * view.
 */
public class OSTListFragment extends MagicLinkFragment {

    private static final String logTag = OSTListFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private RelativeLayout loadingLayout, emptyLayout;

    private OSTListAdapter adapter;
    private List<ThingsFeature.Ost> osts = null;

    public OSTListFragment() { }

    public static OSTListFragment newInstance() {
        OSTListFragment fragment = new OSTListFragment();
        // Category 14 matches the OST slot enabled for supported category 14.
        fragment.setCategory(14);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ost_list, container, false);
        recyclerView = view.findViewById(R.id.ost_list);
        loadingLayout = view.findViewById(R.id.ost_list_loading);
        emptyLayout = view.findViewById(R.id.ost_list_empty);

        // OSTs set before the view was created are shown here; otherwise the adapter starts empty.
        List<ThingsFeature.Ost> ostList =
                osts == null ? new ArrayList<ThingsFeature.Ost>() : osts;
        adapter = new OSTListAdapter(view.getContext(), ostList);

        final Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Starts in the loading state until data or setInitialState arrives.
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
    public void setOsts(List<ThingsFeature.Ost> osts) {

        this.osts = new ArrayList<>(osts);
        // The adapter gets its own copy in the UI thread block below, which then refreshes the
        // rows and switches views.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setOsts(OSTListFragment.this.osts);
                Log.i(logTag, "setOsts! mOsts.size() = " + OSTListFragment.this.osts.size());
                // An empty list shows the empty view instead of the list.
                if (OSTListFragment.this.osts.size() > 0) {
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
     * Returns the full number of OSTs held by the adapter.
     */
    public int getCount() {
        return adapter.getItemCount();
    }
}
