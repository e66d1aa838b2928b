package com.misalor.nuts.drawer;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;

public class DrawerListViewHolderItem extends RecyclerView.ViewHolder {
    public final View mView;

    @BindView(R.id.drawer_list_icon)
    public ImageView mIcon;

    @BindView(R.id.drawer_list_name)
    public TextView mTitle;

    @BindView(R.id.divider)
    public ImageView mDivider;

    @BindView(R.id.ripple)
    public View mRipple;

    @BindView(R.id.drawer_list_new_badge)
    public ImageView mNewBadge;

    public DrawerListViewHolderItem(final View view) {
        super(view);

        mView = view;

        // Fills the @BindView fields from the row view. They stay null until this runs.
        ButterKnife.bind(this, view);
    }

    @Override
    public String toString() {
        // Reads mTitle, so it needs the bindings still in place.
        return super.toString() + mTitle.getText() + "'";
    }
}
