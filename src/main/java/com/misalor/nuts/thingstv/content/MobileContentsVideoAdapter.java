package com.misalor.nuts.thingstv.content;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.content.data.FolderData;
import com.misalor.nuts.thingstv.content.data.VideoData;
import com.misalor.nuts.thingstv.content.data.MediaData;

import java.util.ArrayList;

/**
 * Lists video folders first (position 0 stands for all videos), then the videos of one folder,
 * then the same videos with checkboxes to pick the ones to play, like MobileContentsImageAdapter.
 */
public class MobileContentsVideoAdapter extends RecyclerView.Adapter<MobileContentsVideoAdapter.ViewHolder> {
    private static final String TAG = "MobileContentsVideoAdapter";

    private final ArrayList<FolderData> folders;
    private ArrayList<VideoData> videos;
    private final Context context;
    private final MobileContentsVideoFragment fragment;
    private int mode, selectPosition = -1;

    public MobileContentsVideoAdapter(ArrayList<FolderData> folders, MobileContentsVideoFragment fragment) {
        this.folders = new ArrayList<>(folders);
        this.fragment = fragment;
        this.context = fragment.getActivity();
        mode = 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.setIsRecyclable(false);

        String mediaUri = "";
        switch (mode) {
            case 0:
                holder.mData = folders.get(position);
                holder.mFolderName.setVisibility(View.VISIBLE);
                holder.mFolderName.setText(holder.mData.getUri());
                holder.mCheckBox.setVisibility(View.GONE);
                mediaUri = ((FolderData)holder.mData).getThumb();
                break;
            case 1:
                holder.mData = videos.get(position);
                holder.mFolderName.setVisibility(View.GONE);
                holder.mCheckBox.setVisibility(View.GONE);
                mediaUri = holder.mData.getUri();
                break;
            case 2:
                holder.mData = videos.get(position);
                holder.mFolderName.setVisibility(View.GONE);
                holder.mCheckBox.setVisibility(View.VISIBLE);
                holder.mCheckBox.setChecked(holder.mData.getChecked());
                if (selectPosition == position) {
                    holder.mCheckBox.setChecked(true);
                    videos.get(position).setChecked(true);
                    int count = countChecked();
                    fragment.managePlayButton(count > 0 ? true : false);
                }
                mediaUri = holder.mData.getUri();
                break;
        }
        Glide.with(context).load(mediaUri).thumbnail(0.1f).centerCrop().into(holder.mThumbnail);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, context.getString(R.string.tv_mobile_content_video) + ", " + position, Toast.LENGTH_SHORT).show();
                switch (mode) {
                    case 0:
                        mode = 1;
                        MobileContentsUtils utils = MobileContentsUtils.getInstance();
                        videos = ((0 == position) ? utils.getMobileVideos(context) : utils.getMobileVideosFromFolder(context, ((FolderData)holder.mData).getUri()));
                        notifyDataSetChanged();
                        break;
                    case 1:
                        mode = 2;
                        selectPosition = position;

                        fragment.manageButtonBar(true);
                        notifyDataSetChanged();
                        break;
                    case 2:
                        selectPosition = -1;
                        holder.mCheckBox.toggle();
                        videos.get(position).setChecked(holder.mCheckBox.isChecked());

                        int count = countChecked();
                        fragment.managePlayButton(count > 0 ? true : false);
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        switch (mode) {
            case 0:
                return folders.size();
            case 1:
            case 2:
                return videos.size();
        }
        return 0;
    }
    public void cancelSelectedMode() {
        mode = 1;
        selectPosition = -1;
        for (int i = 0; i < videos.size(); ++i) {
            videos.get(i).setChecked(false);
        }
        notifyDataSetChanged();
    }
    public void changeToFolderMode() {
        mode = 0;
        notifyDataSetChanged();
    }

    private int countChecked() {
        int count = 0;
        for (int i = 0; i < videos.size(); ++i) {
            if (videos.get(i).getChecked()) {
                ++count;
            }
        }
        return count;
    }

    public int getMode() {
        return mode;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mThumbnail;
        public final CheckBox mCheckBox;
        public final TextView mFolderName;
        public MediaData mData;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mThumbnail = view.findViewById(R.id.content_image);
            mCheckBox = view.findViewById(R.id.content_image_checkbox);
            mFolderName = view.findViewById(R.id.content_folder_name);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
