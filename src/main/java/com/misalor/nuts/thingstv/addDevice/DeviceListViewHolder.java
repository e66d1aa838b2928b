package com.misalor.nuts.thingstv.addDevice;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.Device;

/**
 * One device row. onBindViewHolder sets mDevice, and the click handler passes it to the listener.
 */
public class DeviceListViewHolder extends RecyclerView.ViewHolder {
    public final View mView;
    @BindView(R.id.title) public TextView mTitle;
    public Device mDevice;

    public DeviceListViewHolder(View view){
        super(view);
        mView = view;
        // Fills mTitle, which toString reads, so it must run in the constructor.
        ButterKnife.bind(this, view);
    }
    @Override
    public String toString() {
        return super.toString() + mTitle.getText() + "'";
    }
}
