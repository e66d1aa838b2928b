package com.misalor.nuts.thingstv.magiclink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.lms.things.model.ThingsFeature.RelatedVideo;
import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link RelatedVideo}.
 */
public class VideoListAdapter
        extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {

    private static final String logTag = VideoListAdapter.class.getSimpleName();

    private List<RelatedVideo> videos;
    private final Context context;

    public VideoListAdapter(Context context, List<RelatedVideo> videos) {
        // Copies the caller's list so later changes to it by the caller do not change what this
        // adapter shows without a notify call.
        this.videos = new ArrayList<>(videos);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // thumbnail; the holder's earlier download is cancelled so its image is not shown here
        if (holder.mDownloadTask != null) {
            holder.mDownloadTask.cancel(false);
        }
        holder.mDownloadTask = new DownloadImageTask(holder.mThumnail);
        holder.mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                   videos.get(position).getImageUri());

        // title and published time
        String title = videos.get(position).getTitle();
        // The formatted age of the video is shown in the subtitle view, not a channel name.
        String channel = formatPublishedTime(videos.get(position).getPublishedTime());
        holder.mTitle.setText(title);
        holder.mSub.setText(channel);

        // content description
        String description = title + ", " + channel + ", " + context.getString(R.string.accessibility_tv_youtube);
        holder.mView.setContentDescription(description);

        // on video click
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is used when the click fires, so the video
                // opened is whichever sits at that index in the current list.
                Intent viewVideoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        videos.get(position).getLinkUri()));
                MagicLinkUtils.getContext().startActivity(viewVideoIntent);
            }
        });

    }


    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * A publish time in the future gives a negative difference, which falls in the first branch
     * and yields a negative minute count.
     */
    private String formatPublishedTime(long t) {
        Date d = Calendar.getInstance().getTime();
        long milliSecondsNow = d.getTime();
        Calendar calTime = Calendar.getInstance();
        calTime.setTimeInMillis(t);

        String msg;
        // Buckets by elapsed time in milliseconds: under an hour gives minutes, under a day hours,
        // under seven days days, under 30 days weeks, under 365 days months, else years. Example:
        // 90 minutes ago is 5,400,000 ms, past the hour bound, so it shows 1 hour.
        if (milliSecondsNow - t < 1000 * 60 * 60) {
            msg = String.format(MagicLinkUtils.getContext().getResources().getString(R.string.tv_video_published_min),
                                (int) ((milliSecondsNow - t) / (1000 * 60)));
        } else if (milliSecondsNow - t < 1000 * 60 * 60 * 24) {
            msg = String.format(MagicLinkUtils.getContext().getResources().getString(R.string.tv_video_published_hour),
                                (int) ((milliSecondsNow - t) / (1000 * 60 * 60)));
        } else if (milliSecondsNow - t < 1000 * 60 * 60 * 24 * 7) {
            msg = String.format(MagicLinkUtils.getContext().getResources().getString(R.string.tv_video_published_day),
                                (int) ((milliSecondsNow - t) / (1000 * 60 * 60 * 24)));
        } else if (milliSecondsNow - t < 1000 * 60 * 60 * 24 * 30L) {
            msg = String.format(MagicLinkUtils.getContext().getResources().getString(R.string.tv_video_published_week),
                                (int) ((milliSecondsNow - t) / (1000 * 60 * 60 * 24 * 7)));
        } else if (milliSecondsNow - t < 1000 * 60 * 60 * 24 * 365L) {
            msg = String.format(MagicLinkUtils.getContext().getResources().getString(R.string.tv_video_published_month),
                                (int) ((milliSecondsNow - t) / (1000 * 60 * 60 * 24 * 30L)));
        } else {
            msg = String.format(MagicLinkUtils.getContext().getResources().getString(R.string.tv_video_published_year),
                                (int) ((milliSecondsNow - t) / (1000 * 60 * 60 * 24 * 365L)));
        }

        return msg;
    }

    /**
     * Caches the row's child views once per inflated row so binding avoids repeated lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mThumnail;
        public final TextView mTitle;
        public final TextView mSub;
        DownloadImageTask mDownloadTask;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mThumnail = view.findViewById(R.id.video_thumbnail);
            mTitle = view.findViewById(R.id.video_title);
            mSub = view.findViewById(R.id.video_sub);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitle.getText() + "'";
        }
    }

    /**
     * Copies the list but does not notify observers; the caller has to call notifyDataSetChanged
     * on the UI thread.
     */
    public void setVideos(List<RelatedVideo> videos) {
        this.videos = new ArrayList<>(videos);
    }
}
