package com.misalor.nuts.ui.drawer;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;

/**
 * Non-interactive divider row. It is made not clickable so it cannot take touches or focus clicks.
 */
public class DrawerListViewHolderDivider extends RecyclerView.ViewHolder {

    public final View mView;

    @BindView(R.id.divider_image)
    public ImageView imageView;

    public DrawerListViewHolderDivider(@NonNull View view) {
        super(view);
        view.setClickable(false);
        ButterKnife.bind(this, view);
        mView = view;
        mView.setClickable(false);
        // The image is set here and never changed again, because the adapter's bind step does
        // nothing for dividers.
        imageView.setBackgroundResource(R.drawable.list_divider);
    }

    @Override
    public String toString() {
        return super.toString() + " divider ";
    }

}
