package com.misalor.nuts.ui.drawer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;

/**
 * Row holder for a drawer menu entry; clicks report the holder's root view, its adapter position
 * and the title text to the registered callback.
 */
public class DrawerListViewHolderLocal extends RecyclerView.ViewHolder {
    private DrawerListAdapter.ItemClick itemClick;

    @BindView(R.id.menuTitle)
    public TextView title;
    @BindView(R.id.menuIcon)
    public ImageView imageView;
    /**
     * Nullable because the layout may lack newBadge; the binding then leaves it null.
     */
    @BindView(R.id.newBadge) @Nullable
    public ImageView newBadge;

    public final View mView;

    public DrawerListViewHolderLocal(@NonNull View itemView) {
        super(itemView);
        mView = itemView;
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener((View v) -> {
            notifyItemClick(v);
        });
    }

    public void setItemClick(DrawerListAdapter.ItemClick itemClick) {
        this.itemClick = itemClick;
    }

    private void notifyItemClick(final View view) {
        // Needs setItemClick to have been called before the first tap, since itemClick is
        // dereferenced without a null check; the position may be NO_POSITION while the row is
        // being removed.
        itemClick.onClick(mView, getAdapterPosition(), title.getText().toString());
    }

    @Override
    public String toString() {
        return super.toString() + " title = " + title.getText();
    }
}
