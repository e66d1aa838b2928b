package com.misalor.nuts.drawer;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;

/**
 * A category title row of the drawer list.
 */
public class DrawerListViewHolderCategory extends RecyclerView.ViewHolder {
    @BindView(R.id.drawer_list_category)
    public TextView mTitle;

    /**
     * ButterKnife.bind fills mTitle from this view, so the row layout must contain
     * drawer_list_category.
     */
    public DrawerListViewHolderCategory(final View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}
