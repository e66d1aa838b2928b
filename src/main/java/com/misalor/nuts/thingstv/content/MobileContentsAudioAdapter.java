package com.misalor.nuts.thingstv.content;

import android.content.Context;
import android.net.Uri;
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
import com.misalor.nuts.thingstv.content.data.ArtistData;
import com.misalor.nuts.thingstv.content.data.AudioData;
import com.misalor.nuts.thingstv.content.data.MediaData;

import java.util.ArrayList;

/**
 * Lists artists first, then the audio files of one artist, then the same files with checkboxes for
 * multiple selection.
 */
public class MobileContentsAudioAdapter extends RecyclerView.Adapter<MobileContentsAudioAdapter.ViewHolder> {
    private static final String TAG = "MobileContentsAudioAdapter";

    private final ArrayList<ArtistData> artists;
    private ArrayList<AudioData> audios;
    private final Context context;
    private final MobileContentsAudioFragment fragment;
    // 0 = artist list, 1 = audio list, 2 = selection
    private int mode, selectPosition = -1;

    public MobileContentsAudioAdapter(ArrayList<ArtistData> artists, MobileContentsAudioFragment fragment) {
        // Copies the artist list so later changes to the caller's list do not alter the shown
        // rows.
        this.artists = new ArrayList<>(artists);
        this.fragment = fragment;
        this.context = fragment.getActivity();
        mode = 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Holders are not recycled, so the per-position click listener and checkbox state set
        // below never end up on a different row.
        holder.setIsRecyclable(false);

        // Left as an empty URI if mode is ever outside 0 to 2.
        Uri mediaUri = Uri.parse("");
        switch (mode) {
            case 0:
                holder.mData = artists.get(position);
                // Artist rows show the artist's URI string as their title.
                holder.mTitle.setText(holder.mData.getUri());
                holder.mCheckBox.setVisibility(View.GONE);
                mediaUri = ((ArtistData)holder.mData).getArtistThumb();
                break;
            case 1:
                holder.mData = audios.get(position);
                holder.mCheckBox.setVisibility(View.GONE);
                holder.mTitle.setText(audios.get(position).getTitle());
                mediaUri = ((AudioData)holder.mData).getAlbumArt();
                break;
            case 2:
                holder.mData = audios.get(position);
                holder.mCheckBox.setVisibility(View.VISIBLE);
                // Restores the stored check state before the tapped row is forced on below.
                holder.mCheckBox.setChecked(holder.mData.getChecked());
                holder.mTitle.setText(audios.get(position).getTitle());

                // The row tapped to enter selection mode is checked when it is rebound, and the
                // play button is enabled then, because the entering click only saves its position.
                if (selectPosition == position) {
                    holder.mCheckBox.setChecked(true);
                    audios.get(position).setChecked(true);
                    int count = countChecked();
                    fragment.managePlayButton(count > 0 ? true : false);
                }
                mediaUri = ((AudioData)holder.mData).getAlbumArt();
                break;
        }
        Glide.with(context).load(mediaUri).thumbnail(0.1f).centerCrop().into(holder.mThumbnail);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, context.getString(R.string.tv_mobile_content_video) + ", " + position, Toast.LENGTH_SHORT).show();
                switch (mode) {
                    case 0:
                        // Switches to the audio list in the same click that loads it, so
                        // getItemCount reads the new list after notifyDataSetChanged.
                        mode = 1;

                        // The first entry lists all audio files
                        MobileContentsUtils utils = MobileContentsUtils.getInstance();
                        // Position 0 loads every audio file and any other position loads only that
                        // artist's files; audios is null until this first runs.
                        audios = ((position == 0) ? utils.getMobileAudios(context) : utils.getMobileAudiosByArtist(context, ((ArtistData)holder.mData).getUri()));
                        notifyDataSetChanged();
                        break;
                    case 1:
                        mode = 2;
                        // Remembered so the rebind that follows pre-checks this row.
                        selectPosition = position;

                        fragment.manageButtonBar(true);
                        notifyDataSetChanged();
                        break;
                    case 2:
                        // Cleared so later rebinds stop forcing that row on after the user
                        // unchecks it.
                        selectPosition = -1;
                        holder.mCheckBox.toggle();
                        audios.get(position).setChecked(holder.mCheckBox.isChecked());

                        int count = countChecked();
                        fragment.managePlayButton(count > 0 ? true : false);
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Modes 1 and 2 share the audio list and differ only by the checkboxes.
        switch (mode) {
            case 0:
                return artists.size();
            case 1:
            case 2:
                return audios.size();
        }
        return 0;
    }

    /**
     * Returns to the plain audio list and unchecks every item, so starting selection again begins
     * with nothing checked.
     */
    public void cancelSelectedMode() {
        mode = 1;
        selectPosition = -1;
        for (int i = 0; i < audios.size(); ++i) {
            audios.get(i).setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the loaded audio list; the next tap on an artist replaces it.
     */
    public void changeToFolderMode() {
        mode = 0;
        notifyDataSetChanged();
    }

    private int countChecked() {
        int count = 0;
        for (int i = 0; i < audios.size(); ++i) {
            if (audios.get(i).getChecked()) {
                ++count;
            }
        }
        return count;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Holds the row views and the item bound to that row, which the click listener reads to find
     * the tapped artist.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mThumbnail;
        public final CheckBox mCheckBox;
        public final TextView mTitle;
        public MediaData mData;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mThumbnail = view.findViewById(R.id.content_audio);
            mCheckBox = view.findViewById(R.id.content_audio_checkbox);
            mTitle = view.findViewById(R.id.content_audio_title);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
