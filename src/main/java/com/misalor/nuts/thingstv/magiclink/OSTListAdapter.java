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

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * OST rows with a thumbnail loaded in the background and a title; a tap opens the link URI in a
 * viewer.
 */
public class OSTListAdapter extends RecyclerView.Adapter<OSTListAdapter.ViewHolder> {

    private static final String logTag = OSTListAdapter.class.getSimpleName();

    private List<ThingsFeature.Ost> osts;
    private final Context context;

    public OSTListAdapter(Context context, List<ThingsFeature.Ost> osts) {
        // Copies the list so the caller's later changes do not reach the adapter.
        this.osts = new ArrayList<>(osts);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Starts a thread pool download for every bind; a recycled holder's earlier download is
        // cancelled first so it cannot finish into this image view.
        if (holder.mDownloadTask != null) {
            holder.mDownloadTask.cancel(false);
        }
        holder.mDownloadTask = new DownloadImageTask(holder.mThumnail);
        holder.mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, osts.get(position).getImageUri());
        final String title = osts.get(position).getTitle();
        holder.mTitle.setText(title);

        // Spoken label joins the title with a note about where the link opens.
        String description = title + ", " + context.getString(R.string.accessibility_tv_youtube);
        holder.mView.setContentDescription(description);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads osts at click time; if setOsts has replaced the list since binding, the
                // position can point at a different item.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(osts.get(position).getLinkUri()));
                MagicLinkUtils.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Unlike the keyword adapter, the number of OSTs is not capped.
        return osts.size();
    }

    /**
     * Does not notify the RecyclerView; the fragment calls notifyDataSetChanged afterwards.
     */
    public void setOsts(List<ThingsFeature.Ost> osts) {
        this.osts = new ArrayList<>(osts);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mThumnail;
        public final TextView mTitle, mSub;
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

}
