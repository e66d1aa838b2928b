package com.misalor.nuts.drawer;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;

/**
 * The account row at the top of the drawer list: the signed-in account and a logout button.
 */
public class DrawerListViewHolderTop extends RecyclerView.ViewHolder {
    @BindView(R.id.drawer_list_account)
    public TextView mAccountText;

    @BindView(R.id.drawer_list_logout)
    public Button mLogoutButton;

    /**
     * Binding fills both fields, so the row layout must hold both drawer_list_account and
     * drawer_list_logout.
     */
    public DrawerListViewHolderTop(final View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}
