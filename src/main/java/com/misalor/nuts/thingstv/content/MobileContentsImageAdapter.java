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
import com.misalor.nuts.thingstv.content.data.ImageData;
import com.misalor.nuts.thingstv.content.data.MediaData;

import java.util.ArrayList;

/**
 * Lists image folders first, then the images of one folder, then the same images with checkboxes
 * for multiple selection.
 */
public class MobileContentsImageAdapter extends RecyclerView.Adapter<MobileContentsImageAdapter.ViewHolder> {
    private static final String TAG = "MobileContentsImageAdapter";

    private final ArrayList<FolderData> folders;
    private ArrayList<ImageData> images;
    private final Context context;
    private final MobileContentsImageFragment fragment;
    // 0 = folder list, 1 = image list, 2 = selection
    private int mode, selectPosition = -1;

    public MobileContentsImageAdapter(ArrayList<FolderData> folders, MobileContentsImageFragment fragment) {
        // Copies the folder list so later changes to the caller's list do not alter the shown
        // rows.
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
        // Holders are not recycled, so the per-position click listener and checkbox state set
        // below never end up on a different row.
        holder.setIsRecyclable(false);

        String mediaUri = "";
        switch (mode) {
            case 0:
                holder.mData = folders.get(position);
                holder.mFolderName.setVisibility(View.VISIBLE);
                // Folder rows show the folder's URI string as their name; image rows hide the
                // name.
                holder.mFolderName.setText(holder.mData.getUri());
                holder.mCheckBox.setVisibility(View.GONE);
                mediaUri = ((FolderData)holder.mData).getThumb();
                break;
            case 1:
                holder.mData = images.get(position);
                holder.mFolderName.setVisibility(View.GONE);
                holder.mCheckBox.setVisibility(View.GONE);
                mediaUri = holder.mData.getUri();
                break;
            case 2:
                holder.mData = images.get(position);
                holder.mFolderName.setVisibility(View.GONE);
                holder.mCheckBox.setVisibility(View.VISIBLE);
                holder.mCheckBox.setChecked(holder.mData.getChecked());

                // The row tapped to enter selection mode is checked when it is rebound, and the
                // play button is enabled then, because the entering click only saves its position.
                if (selectPosition == position) {
                    holder.mCheckBox.setChecked(true);
                    images.get(position).setChecked(true);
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
                Toast.makeText(context, context.getString(R.string.tv_mobile_content_image) + ", " + position, Toast.LENGTH_SHORT).show();
                switch (mode) {
                    case 0:
                        mode = 1;

                        // The first entry lists all images
                        MobileContentsUtils utils = MobileContentsUtils.getInstance();
                        // Position 0 loads every image and any other position loads only that
                        // folder; images is null until this first runs.
                        images = ((0 == position) ? utils.getMobileImages(context) : utils.getMobileImagesFromFolder(context, ((FolderData)holder.mData).getUri()));
                        notifyDataSetChanged();
                        break;
                    case 1:
                        mode = 2;
                        selectPosition = position;

                        fragment.manageButtonBar(true);
                        notifyDataSetChanged();
                        break;
                    case 2:
                        // Cleared so later rebinds stop forcing that row on after the user
                        // unchecks it.
                        selectPosition = -1;
                        holder.mCheckBox.toggle();
                        images.get(position).setChecked(holder.mCheckBox.isChecked());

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
                return images.size();
        }
        return 0;
    }

    /**
     * Returns to the plain image list and unchecks every image, so starting selection again begins
     * with nothing checked.
     */
    public void cancelSelectedMode() {
        mode = 1;
        selectPosition = -1;
        for (int i = 0; i < images.size(); ++i) {
            images.get(i).setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the loaded image list; the next tap on a folder replaces it.
     */
    public void changeToFolderMode() {
        mode = 0;
        notifyDataSetChanged();
    }

    private int countChecked() {
        int count = 0;
        for (int i = 0; i < images.size(); ++i) {
            if (images.get(i).getChecked()) {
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
