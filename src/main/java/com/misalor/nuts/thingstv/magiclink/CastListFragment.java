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

/***********************************************************************
/* CastListFragment extends Fragment and used for showing cast
/* relative recyclerview and corresponding state of ui(loading or general).
/***********************************************************************/
public class CastListFragment extends MagicLinkFragment {

	private static final String TAG = CastListFragment.class.getSimpleName();

	// View
	private CastListAdapter adapter;
	private RecyclerView recyclerView;
	private RelativeLayout loadingView;
	private RelativeLayout emptyView;

	// Data
	private List<ThingsFeature.Cast> casts=null;

	// Constructor, use newInstance
	public CastListFragment() {
	}

	public static CastListFragment newInstance() {
		CastListFragment fragment = new CastListFragment();
		// The category number is passed on to MagicLinkFragment as is.
		fragment.setCategory(13); // cast list category
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cast_list, container, false);
		recyclerView = view.findViewById(R.id.cast_list);
		loadingView = view.findViewById(R.id.cast_list_loading);
		emptyView = view.findViewById(R.id.cast_list_empty);

		// Casts set before the view exists are kept here and used when the adapter is built.
		List<ThingsFeature.Cast> items = casts == null ? new ArrayList<ThingsFeature.Cast>() : casts;

		adapter = new CastListAdapter(view.getContext(),items);

		// Set the adapter
		Context context = view.getContext();
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);

		recyclerView.addItemDecoration(new DividerItemDecoration(context,DividerItemDecoration.VERTICAL));

		// The loading view is shown until setCasts or setInitialState changes it.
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
	 * The adapter is used right away, so this must be called after onCreateView; getActivity must
	 * also be non-null.
	 */
	public void setCasts(List<ThingsFeature.Cast> items) {
		casts =  new ArrayList<ThingsFeature.Cast>(items);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.setCasts(casts);
				Log.i(TAG, "setCasts! mCasts.size() = " + casts.size());
				// An empty list shows the empty view instead of an empty RecyclerView.
				if (casts.size() > 0) {
					adapter.notifyDataSetChanged();
					emptyView.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
				} else{
					emptyView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
					recyclerView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Passing false shows the list even when it has no items, without showing the empty view.
	 */
	public void setInitialState(boolean isLoading) {
		Log.d(TAG, "setInitialState! isLoading = " + isLoading);
		if (isLoading) {
			loadingView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
		} else {
			loadingView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	public int getCount() {
		return adapter.getItemCount();
	}

}
