package com.misalor.nuts.drawer;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.misalor.nuts.R;

import java.util.List;

/**
 * Renders DrawerListItem rows. The view type is the row's ItemKind ordinal.
 */
public class DrawerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = DrawerListAdapter.class.getSimpleName();

    public interface ItemClick {
        void onClick(View view, int index);
    }

    Context context;
    List<DrawerListItem> items;
    private ItemClick itemClick;

    int selectedIndex = 0;

    long lastClickTime = 0;
    long previousClickTime = 0;

    public DrawerListAdapter(Context context, List<DrawerListItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClick(ItemClick itemClick) {
        this.itemClick = itemClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1 is the ordinal of ItemKind.CATEGORY. TOP (0) and ITEM (2) both get the item layout, so
        // reordering ItemKind changes this mapping.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_category, parent, false);
            return new DrawerListViewHolderCategory(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);
            return new DrawerListViewHolderItem(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof DrawerListViewHolderCategory) {
            bindCategory((DrawerListViewHolderCategory) holder, position);
        } else if (holder instanceof DrawerListViewHolderItem) {
            bindItem((DrawerListViewHolderItem) holder, position);
        }
    }

    private void bindCategory(DrawerListViewHolderCategory holder, int position) {
        holder.mTitle.setText(items.get(position).getText());
    }

    private void bindItem(DrawerListViewHolderItem holder, int position) {
        holder.mTitle.setText(items.get(position).getText());
        holder.mIcon.setImageResource(items.get(position).getIcon());
        // Rows created without a divider carry 0, which leaves the divider image empty.
        holder.mDivider.setImageResource(items.get(position).getDivider());
        // The tag holds the icon resource id. mView is what click listeners receive, so they can
        // tell rows apart by this tag.
        holder.mView.setTag(items.get(position).getIcon());

        holder.mRipple.setOnClickListener(v -> {
            if (itemClick != null) {
                // The index passed is the position captured when the row was bound.
                itemClick.onClick(holder.mView, position);
            }
        });
        // The badge shows only when the value is exactly 1.
        holder.mNewBadge.setVisibility(items.get(position).getNewBadge() == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
