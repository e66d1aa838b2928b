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
/* GenreListFragment extends Fragment and used for showing genre
/* relative recyclerview and corresponding state of ui(loading or general).
/***********************************************************************/
public class GenreListFragment extends MagicLinkFragment {

	private static final String TAG = GenreListFragment.class.getSimpleName();

	// View
	private GenreListAdapter adapter;
	private RecyclerView recyclerView;
	private RelativeLayout loadingView;
	private RelativeLayout emptyView;

	// Data
	private List<ThingsFeature.Genre> genres=null;

	public GenreListFragment() {
	}

	public static GenreListFragment newInstance() {
		GenreListFragment fragment = new GenreListFragment();
		// The category number is passed on to MagicLinkFragment as is.
		fragment.setCategory(11); // genre list category
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_genre_list, container, false);
		recyclerView = view.findViewById(R.id.genre_list);
		loadingView = view.findViewById(R.id.genre_list_loading);
		emptyView = view.findViewById(R.id.genre_list_empty);

		// Genres set before the view exists are kept here and used when the adapter is built.
		List<ThingsFeature.Genre> items = genres == null ? new ArrayList<ThingsFeature.Genre>() : genres;

		// Building the adapter reads the device features from the smart TV service.
		adapter = new GenreListAdapter(items);

		// Set the adapter
		Context context = view.getContext();
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);

		recyclerView.addItemDecoration(
				new DividerItemDecoration(context,DividerItemDecoration.VERTICAL));

		// The loading view is shown until setGenres or setInitialState changes it.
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
	public void setGenres(List<ThingsFeature.Genre> items) {
		genres = new ArrayList<ThingsFeature.Genre>(items);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.setGenres(genres);
				Log.i(TAG, "setGenres! mGenres.size() = " + genres.size());
				// An empty list shows the empty view instead of an empty RecyclerView.
				if (genres.size() > 0) {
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
