package com.misalor.nuts.thingstv.magiclink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/***********************************************************************
/* CastListAdapter extends RecyclerView.Adapter and used for
/* managing casts list.
/***********************************************************************/
public class CastListAdapter extends RecyclerView.Adapter<CastListAdapter.ViewHolder> {

	private final static String TAG = CastListAdapter.class.getSimpleName();

	private List<ThingsFeature.Cast> casts;
	private final Context context;

	/**
	 * The items are copied, so later changes to the caller's list do not show until setCasts is
	 * called.
	 */
	public CastListAdapter(Context context, List<ThingsFeature.Cast> items) {
		this.context = context;
		casts = new ArrayList<ThingsFeature.Cast>(items);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_cast, parent, false);
		return new CastListAdapter.ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {

		// Show cast image
		String imagePath = casts.get(position).getImageUri();
		// Each bind starts a new download into the holder's image view; the holder's earlier
		// download is cancelled first so its image is not shown in this row.
		if (holder.mDownloadTask != null) {
			holder.mDownloadTask.cancel(false);
			holder.mDownloadTask = null;
		}
		if (imagePath != null && imagePath.isEmpty() == false) {
			DownloadCastImageTask downloadTask = new DownloadCastImageTask(holder.mCastImg);
			holder.mDownloadTask = downloadTask;
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{imagePath});
		}else{
			holder.mCastImg.setImageResource(R.drawable.tv_img_cast_default);
		}

		// Show cast info
		String accessibilityText="";
		// Each value is cast to String, so a non-String value fails here, and a null value fails
		// in CastInfoItem when replace is called.
		if (!casts.get(position).getValues().isEmpty()){
			holder.mCastInfo.setVisibility(View.VISIBLE);
			Set<String> keys = casts.get(position).getValues().keySet();
			ArrayList<CastInfoItem> items = new ArrayList<CastInfoItem>();
			for(String key : keys){
				items.add(new CastInfoItem(key,(String) casts.get(position).getValues().get(key)));
			}
			CastInfoAdapter infoAdapter = new CastInfoAdapter(items);
			// A new layout manager and adapter are set on every bind, so the inner list always
			// shows only this row's entries.
			holder.mCastInfo.setLayoutManager(new LinearLayoutManager(MagicLinkUtils.getContext()));
			holder.mCastInfo.setAdapter(infoAdapter);

			accessibilityText=casts.get(position).getName();
		} else{
			// With no values, the name alone is shown as a single entry; with no name either, the
			// info list is hidden and the description starts empty.
			if(casts.get(position).getName() != null){
				holder.mCastInfo.setVisibility(View.VISIBLE);
				accessibilityText=casts.get(position).getName();

				ArrayList<CastInfoItem> items = new ArrayList<CastInfoItem>();
				items.add(new CastInfoItem(context.getResources().getString(R.string.cast_name), accessibilityText));
				CastInfoAdapter infoAdapter = new CastInfoAdapter(items);
				holder.mCastInfo.setLayoutManager(new LinearLayoutManager(MagicLinkUtils.getContext()));
				holder.mCastInfo.setAdapter(infoAdapter);
			} else{
				holder.mCastInfo.setVisibility(View.GONE);
			}
		}

		// Show cast source site
		String castSite = casts.get(position).getSite();
		if (castSite != null && castSite.isEmpty() == false) {
			holder.mCastSource.setVisibility(View.VISIBLE);
			holder.mCastSource.setText(" : " + castSite);
			// The source text already begins with " : ", so the spoken text reads like "name
			// source : site".
			accessibilityText += " " + context.getString(R.string.tv_magiclink_cast_source)
					+ holder.mCastSource.getText();
		} else {
			holder.mCastSource.setVisibility(View.GONE);
		}

		String contentDescription = accessibilityText + ", " + context.getString(R.string.accessibility_tv_open_new);
		holder.mView.setContentDescription(contentDescription);

		holder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured when the row is bound, so it refers to whatever item
				// sits there in the list when the click happens.
				String url = casts.get(position).getLinkUri();
				if (url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					MagicLinkUtils.getContext().startActivity(intent);
				}
			}
		});

	}

	@Override
	public int getItemCount() {
		return casts.size();
	}

	/**
	 * Only the list is replaced; the caller has to call notifyDataSetChanged for the change to be
	 * shown.
	 */
	public void setCasts(List<ThingsFeature.Cast> items) {
		casts = new ArrayList<ThingsFeature.Cast>(items);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		public final View mView;
		public final ImageView mCastImg;
		public final CastInfoRecyclerView mCastInfo;
		public final TextView mCastSource;
		DownloadCastImageTask mDownloadTask;

		public ViewHolder(View view) {
			super(view);
			mView = view;
			mCastImg=  mView.findViewById(R.id.cast_image);
			mCastInfo = mView.findViewById(R.id.cast_info);
			mCastSource = mView.findViewById(R.id.cast_source);
		}

		@Override
		public String toString() {
			return super.toString();
		}
	}

	/**
	 * Shows key and value pairs for one cast, at most five rows.
	 */
	class CastInfoAdapter extends RecyclerView.Adapter {
		private final ArrayList<CastInfoItem> items;

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			CastInfoViewHolder infoHolder = (CastInfoViewHolder)holder;
			bindInfoViewHolder(infoHolder,position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createInfoViewHolder(parent, viewType);
		}

		public CastInfoAdapter(ArrayList<? extends CastInfoItem> items){
			this.items = new ArrayList<CastInfoItem>(items);
		}

		public CastInfoViewHolder createInfoViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_cast_info, parent, false);
			return new CastInfoViewHolder(view);
		}

		public void bindInfoViewHolder(CastInfoViewHolder holder, int position) {
			holder.valueView.setText(items.get(position).getValue());
			holder.keyView.setText(items.get(position).getKey());
		}

		@Override
		public int getItemCount() {
			// Capped at five, so a cast with eight values shows only the first five in key-set
			// order.
			return Math.min(5,items.size());
		}
	}
	class CastInfoViewHolder extends RecyclerView.ViewHolder{
		public final View itemView;
		public final TextView keyView;
		public final TextView valueView;

		public CastInfoViewHolder(View view){
			super(view);
			itemView = view;
			keyView = itemView.findViewById(R.id.cast_info_key);
			valueView = itemView.findViewById(R.id.cast_info_value_1);
		}
	}

	static class CastInfoItem{
		private String key;
		private String value;

		CastInfoItem(String key,String value){
			this.key = key;
			this.value = value;
			// Turns "<br>" markup into line breaks, so "a<br>b" becomes two lines; a null value
			// throws here.
			this.value = value.replace("<br>","\n");
		}
		String getKey(){
			return key;
		}
		String getValue(){
			return value;
		}
	}

}
