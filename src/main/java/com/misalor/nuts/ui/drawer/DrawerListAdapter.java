package com.misalor.nuts.ui.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Adapter for the drawer menu list. It keeps its own sorted copy of the items, so later changes to
 * the caller's list are not seen.
 */
public class DrawerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<DrawerItem> itemList;
    private ArrayList<Integer> lineList;
    private ItemClick itemClick;
    private int descrpitionCount = 0;

    public static interface ItemClick {
        void onClick(View view, int index, String title);
    }

    public DrawerListAdapter(Context context, ArrayList<DrawerItem> itemList) {
        super();
        mContext = context;
        this.itemList = new ArrayList<>();
        this.lineList = new ArrayList<>();
        this.itemList.addAll(itemList);
        // Sorts by DrawerItem.order. Collections.sort is stable, so items with equal order keep
        // their insertion order.
        Collections.sort(this.itemList);
    }

    /**
     * Counts the rows that announce a position to accessibility. It also refills lineList with the
     * 1-based positions of MODE and DIVIDER rows, which are skipped in that numbering.
     */
    private int getDescriptionCount() {
        int cnt = 0;
        if (null != itemList) {
            lineList.clear();
            for (int i=0; i<itemList.size(); i++) {
                DrawerItem drawerItem = itemList.get(i);
                if (drawerItem.getType() == DrawerItem.VIEW_TYPE_SERVICE || drawerItem.getType() == DrawerItem.VIEW_TYPE_LOCAL || drawerItem.getType() == DrawerItem.VIEW_TYPE_GLOBAL || drawerItem.getType() == DrawerItem.VIEW_TYPE_COMMERCE) {
                    cnt++;
                } else if (drawerItem.getType() == DrawerItem.VIEW_TYPE_MODE || drawerItem.getType() == DrawerItem.VIEW_TYPE_DIVIDER) {
                    lineList.add(i+1);
                }
            }
        }
        return cnt;
    }

    /**
     * Turns a 1-based row position into its index among counted rows by subtracting the separator
     * rows before it. For example, with lineList [1, 4], position 5 gives 5 - 2 = 3.
     */
    private int getItemDescriptionIndex(int curPos) {
        int offset = 0;
        for (Integer i : lineList) {
            if (i < curPos) {
                offset++;
            }
        }
        return curPos - offset;
    }

    public void addItem(DrawerItem item) {
        // Duplicates are detected by title, so a second item with the same title is dropped even
        // if its type or icon differs.
        if (this.itemList.contains(item)) {
            return;
        }
        this.itemList.add(item);
        Collections.sort(this.itemList);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // Recomputes the description count and lineList here because RecyclerView asks for the
        // count before binding. onBindViewHolder relies on both being current.
        descrpitionCount = getDescriptionCount();
        return itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemList.get(position).getType();
    }

    public boolean isExistItemViewType(int viewType) {
        for (DrawerItem drawerItem : itemList) {

            if (drawerItem.getType() == viewType) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        DrawerItem item = itemList.get(position);
        // Builds the "n/total" text for the content description, with n as the 1-based index among
        // counted rows.
        String tponDescrip = String.format(mContext.getString(R.string.CP_UX30_ACCESS_INLIST), getItemDescriptionIndex(position+1)+"/"+descrpitionCount, descrpitionCount+"");

        switch (item.getType()) {
            case DrawerItem.VIEW_TYPE_MODE:
                break;
            case DrawerItem.VIEW_TYPE_LOCAL:
            case DrawerItem.VIEW_TYPE_GLOBAL:
                DrawerListViewHolderLocal viewLocal = (DrawerListViewHolderLocal)viewHolder;
                viewLocal.title.setText(item.getTitle());
                String descripLocal = String.format(Locale.US,"%s, %s", item.getTitle(),mContext.getString(R.string.CP_UX30_ACCESS_MENU))+","+tponDescrip;
                viewLocal.itemView.setContentDescription(descripLocal);
                break;
            case DrawerItem.VIEW_TYPE_SERVICE:
            case DrawerItem.VIEW_TYPE_COMMERCE:
                DrawerListViewHolderLocal viewService = (DrawerListViewHolderLocal)viewHolder;
                viewService.title.setText(item.getTitle());
                // The title is given a different max width when the new badge is shown, using a
                // separate dimension so the text and badge can share the row.
                viewService.title.setMaxWidth((int)(item.isNewBadge() ? mContext.getResources().getDimension(R.dimen.drawer_menu_service_item_max_width_badge) : mContext.getResources().getDimension(R.dimen.drawer_menu_service_item_max_width)));
                viewService.newBadge.setVisibility(item.isNewBadge() ? View.VISIBLE : View.GONE);
                String descrip = (item.isNewBadge() ? String.format(Locale.US,"%s %s, %s", item.getTitle(),  mContext.getString(R.string.CP_UX30_ACCESS_MENU), mContext.getString(R.string.CP_UX30_ACCESS_NEW_BADGE)) : String.format(Locale.US, "%s %s", item.getTitle(),mContext.getString(R.string.CP_UX30_ACCESS_MENU)))+","+tponDescrip;
                viewService.itemView.setContentDescription(descrip);

                viewService.imageView.setVisibility(View.VISIBLE);
                viewService.imageView.setBackgroundResource(item.getIcon());
                break;
            case DrawerItem.VIEW_TYPE_DIVIDER:
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        View view;

        // The GLOBAL type uses the service layout here, while onBindViewHolder binds it the same
        // way as LOCAL.
        switch (type) {
            case DrawerItem.VIEW_TYPE_MODE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_list_mode, viewGroup, false);
                return new DrawerListViewHolderMode(view, mContext);
            case DrawerItem.VIEW_TYPE_LOCAL:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_list_local_item, viewGroup, false);
                DrawerListViewHolderLocal holderLocal = new DrawerListViewHolderLocal(view);
                holderLocal.setItemClick(itemClick);
                return holderLocal;

            case DrawerItem.VIEW_TYPE_COMMERCE:
            case DrawerItem.VIEW_TYPE_GLOBAL:
            case DrawerItem.VIEW_TYPE_SERVICE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_list_service_item, viewGroup, false);
                DrawerListViewHolderLocal holderService = new DrawerListViewHolderLocal(view);
                holderService.setItemClick(itemClick);
                return holderService;
            case DrawerItem.VIEW_TYPE_DIVIDER:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_list_divider, viewGroup, false);
                return new DrawerListViewHolderDivider(view);

        }
        return null;

    }

    public void removeItem(DrawerItem item) {
        // Removal matches by title through DrawerItem.equals.
        itemList.remove(item);
        notifyDataSetChanged();
    }

    public void setItemClick(ItemClick itemClick) {
        this.itemClick = itemClick;
    }
}
