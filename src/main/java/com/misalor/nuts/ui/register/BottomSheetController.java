package com.misalor.nuts.ui.register;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a BottomSheetListDialog: a title, with an optional icon and subtitle; a tap reports
 * the row's position.
 */
public class BottomSheetController extends RecyclerView.Adapter<BottomSheetController.ViewHolder> {

    /** One row of the sheet. */
    public static class ListItem {
        final String title;
        final String iconUrl;
        final String subtitle;

        public ListItem(String title) {
            // A title-only row: no icon and no subtitle.
            this(title, null, null);
        }

        public ListItem(String title, String iconUrl) {
            this(title, iconUrl, null);
        }

        public ListItem(String title, String iconUrl, String subtitle) {
            this.title = title;
            this.iconUrl = iconUrl;
            this.subtitle = subtitle;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.bottom_sheet_item_icon);
            title = view.findViewById(R.id.bottom_sheet_item_title);
            subtitle = view.findViewById(R.id.bottom_sheet_item_subtitle);
        }
    }

    private final List<ListItem> items = new ArrayList<>();
    private final OnItemClickListener listener;

    BottomSheetController(List<ListItem> items, OnItemClickListener listener) {
        // The items are copied, so later changes to the caller's list do not reach this adapter.
        this.items.addAll(items);
        // The listener may be null, and taps are then ignored.
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ListItem item = items.get(position);
        holder.title.setText(item.title);
        holder.subtitle.setText(item.subtitle);
        // A null or empty subtitle hides its line, so a title-only row does not keep an empty text
        // view.
        holder.subtitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
        // Visibility is set in both branches because holders are reused. A row without an icon can
        // get a holder that last showed one.
        if (TextUtils.isEmpty(item.iconUrl)) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            Glide.with(holder.icon).load(item.iconUrl).into(holder.icon);
        }
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, because rows can shift after binding. NO_POSITION
            // means the row is being removed or not yet laid out, and the tap is dropped.
            int index = holder.getBindingAdapterPosition();
            if (listener != null && index != RecyclerView.NO_POSITION) {
                listener.onItemClick(index);
            }
        });
    }
}
