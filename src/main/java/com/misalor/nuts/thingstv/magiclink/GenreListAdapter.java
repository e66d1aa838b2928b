package com.misalor.nuts.thingstv.magiclink;

import android.os.AsyncTask;
import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.Device;
import com.misalor.nuts.thingstv.smarttv.DeviceFeature;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.smarttv.ThingsResultCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/***********************************************************************
/* GenreListAdapter extends RecyclerView.Adapter and used for
/* managing genre list.
/***********************************************************************/
public class GenreListAdapter extends RecyclerView.Adapter<GenreListAdapter.ViewHolder> {

	private final static String TAG = GenreListAdapter.class.getSimpleName();

	private Handler uiHandler;

	private SmartTvServiceDelegate smartTvService;
	private Device device;
	private ThingsFeature.Channel channel = null;
	private String channelId;
	private ThingsFeature.MagicLink magicLink;

	private List<ThingsFeature.Genre> genres;

	public GenreListAdapter(List<ThingsFeature.Genre> items) {
		uiHandler = MagicLinkUtils.getUIHandler();
		genres = new ArrayList<ThingsFeature.Genre>(items);

		// The channel and MagicLink features are read once here; if the device is missing, both
		// stay null and channelId stays null.
		smartTvService = MagicLinkUtils.getSmartTVService();
		device = smartTvService.getDevice(MagicLinkUtils.getmDeviceId());
		if (device != null) {
			List<DeviceFeature.Feature> features = device.getFeatures();
			for (DeviceFeature.Feature feature : features) {
				if (feature.getThingsFeature() instanceof ThingsFeature.Channel) {
					channel = (ThingsFeature.Channel) feature.getThingsFeature();
					// If several Channel features exist, the last one wins.
					channelId = channel.getValue().getId();
				}
				if (feature.getThingsFeature() instanceof ThingsFeature.MagicLink) {
					magicLink = (ThingsFeature.MagicLink) feature.getThingsFeature();
				}
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_genre, parent, false);
		return new GenreListAdapter.ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		holder.mChannelName.setText(genres.get(position).getChannelName());
		holder.mChannelNum.setText(genres.get(position).getChannelNumber());
		holder.mProgram.setText(genres.get(position).getProgramName());

		// The genre is stored on the button, so the click handler reads the bound item rather than
		// a saved position.
		holder.mButton.setTag(genres.get(position));

		int progress = computeProgress(genres.get(position));
		holder.mProgress.setProgress(progress);

		String imagePath = genres.get(position).getImageUri();
		// The holder's earlier download is cancelled so its image is not shown in this row.
		if (holder.mDownloadTask != null) {
			holder.mDownloadTask.cancel(false);
			holder.mDownloadTask = null;
		}
		if (imagePath != null && imagePath.isEmpty() == false) {
			DownloadImageTask downloadTask = new DownloadImageTask(holder.mPoster);
			holder.mDownloadTask = downloadTask;
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{imagePath});
		} else {
			holder.mPoster.setImageResource(R.drawable.tv_img_genre_channel_default);
		}

		String contentDescription = genres.get(position).getProgramName()
				+ " " + genres.get(position).getChannelName() + " "
				+ holder.mView.getContext().getResources().getString(R.string.sp_mtv_tvlist_tabch) + " "
				+ genres.get(position).getChannelNumber();
		holder.mView.setContentDescription(contentDescription);

		holder.mButton.setContentDescription(contentDescription + " " + holder.mButton.getText());
	}

	@Override
	public int getItemCount() {
		return genres.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mChannelName;
		public final TextView mChannelNum;
		public final TextView mProgram;
		public final ImageView mPoster;
		public final ProgressBar mProgress;
		public final Button mButton;
		DownloadImageTask mDownloadTask;

		public ViewHolder(View view) {
			super(view);
			mView = view;
			mChannelName = view.findViewById(R.id.genre_channel_name);
			mChannelNum = view.findViewById(R.id.genre_channel_number);
			mProgram = view.findViewById(R.id.genre_program);
			mPoster = view.findViewById(R.id.genre_poster);
			mProgress = view.findViewById(R.id.genre_progress);

			mButton = view.findViewById(R.id.genre_button);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String id = ((ThingsFeature.Genre) v.getTag()).getChannelId();
					// A null channelId, for example when no device or Channel feature was found,
					// never matches.
					if (channelId != null && channelId.equals(id)) {

						// Already on this channel: notify the UI
						if (uiHandler != null) {
							// Removing before sending keeps at most one pending message 100, so
							// repeated taps do not queue duplicates.
							uiHandler.removeMessages(100);
							uiHandler.sendEmptyMessage(100);
						}
					} else {
						if (channel != null) {
							List<ThingsFeature.ChannelValue> channelList = channel.getChannels(MagicLinkUtils.getContext(), device.getDeviceId());
							if (channelList.isEmpty()) {
								Log.d(TAG, "Change channel : not working ");

							} else {
								// If the id is not in the list, index 0 stays in place and the
								// first channel is selected.
								int channelIndex = 0;
								for (int i = 0; i < channelList.size(); i++) {
									if (id.equals(channelList.get(i).getId())) {
										channelIndex = i;
										break;
									}
								}
								channel.setValue(channelList.get(channelIndex));
								final String newChannelId = channelList.get(channelIndex).getId();

								// MagicLink is updated only after the channel change succeeds, so
								// it requests category 1 for the new channel.
								smartTvService.control(device.getDeviceId(), channel, new ThingsResultCallback() {
									@Override
									public void onThingsResult(boolean result, int reason) {
										Log.d(TAG, "Change Channel : " + result + ", reason: " + reason);
										if (result) {
											channelId = newChannelId;
										}

										if (result && magicLink != null) {
											magicLink.getValue().setCurrentRequestCategory(1);
											smartTvService.control(device.getDeviceId(), magicLink, new ThingsResultCallback() {
												@Override
												public void onThingsResult(boolean result, int reason) {
													Log.d(TAG, "Update MagicLink : " + result + ", reason: " + reason);
													if (!result) {
														// Report the failed MagicLink update to the UI
														if (uiHandler != null) {
															uiHandler.removeMessages(101);
															uiHandler.sendEmptyMessage(101);
														}
													}
												}
											});
										}
									}
								});
							}
						}
					}
				}
			});
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mProgram.getText() + "'";
		}
	}

	/**
	 * Returns a percentage from 0 to 100 for the current time. For a start at 0 and an end at
	 * 3600000 ms, at 900000 ms this gives 25. A start at or after the end returns 0 or 100, never
	 * a division by zero.
	 */
	private int computeProgress(ThingsFeature.Genre item) {
		long startTime = item.getStartTime();
		long endTime = item.getEndTime();

		Date date = Calendar.getInstance().getTime();
		long now = date.getTime();

		if (startTime >= now) {
			return 0;
		} else if (now >= endTime) {
			return 100;
		} else {
			long total = endTime - startTime;
			long progress = (now - startTime) * 100 / total;
			return (int) progress;
		}
	}

	/**
	 * Only the list is replaced; the caller has to notify the adapter.
	 */
	public void setGenres(List<ThingsFeature.Genre> items) {
		genres = new ArrayList<ThingsFeature.Genre>(items);
	}
}
