package com.misalor.nuts.ui.tv;

import android.content.Context;
import android.support.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.smarttv.ThingsResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of apps for one TV; tapping an item sends the shared AppInfo, with that app set as its
 * value, to the service delegate for the given product.
 */
public class TVAppsRecyclerViewAdapter extends RecyclerView.Adapter<TVAppsRecyclerViewAdapter.AppItemViewHolder> {

    private Context context;
    private List<ThingsFeature.AppValue> items = new ArrayList<>();

    private String productId;
    private ThingsFeature.AppInfo appInfo;
    private ThingsResultCallback resultCallback;
    private SmartTvServiceDelegate serviceDelegate;

    /**
     * A null appInfo or a null app list leaves the grid empty, but a click then dereferences
     * appInfo, so items only exist when appInfo is non-null.
     */
    public TVAppsRecyclerViewAdapter(Context context, String productId, ThingsFeature.AppInfo appInfo, ThingsResultCallback resultCallback) {
        this.context = context;
        this.productId = productId;
        this.resultCallback = resultCallback;
        this.serviceDelegate = SmartTvServiceDelegate.getInstance(this.context);
        this.appInfo = appInfo;
        if (appInfo != null) {
            List<ThingsFeature.AppValue> appValueList = appInfo.getAppList();
            if (appValueList != null) {
                items.addAll(appValueList);
            }
        }
    }

    /**
     * A non-null AppInfo whose app list is null keeps the old items while appInfo is replaced; a
     * null AppInfo empties the grid.
     */
    public void updateItemList(ThingsFeature.AppInfo appInfo) {
        this.appInfo = appInfo;
        if (appInfo != null) {
            List<ThingsFeature.AppValue> appValueList = appInfo.getAppList();
            if (appValueList != null) {
                // replace the current list instead of appending duplicates
                items.clear();
                items.addAll(appValueList);
            }
        } else {
            items.clear();
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AppItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so the root's layout_* attributes are not applied by the
        // RecyclerView.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_apps_grid_item, null);
        return new AppItemViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull AppItemViewHolder holder, int position) {
        ThingsFeature.AppValue item = items.get(position);
        String imageUrl = item.getIconUri();

        // With an empty icon URI nothing is loaded, so a recycled holder keeps the previous item's
        // image.
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.setting_img_appinfo_nor)
                    .error(R.drawable.setting_img_appinfo_nor)
                    .into(holder.mImageView);
        }
        holder.mTextView.setText(item.getName());
        // The click listener reads this field, so it must be set on every bind or a recycled row
        // would control the wrong app.
        holder.mAppValue = item;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class AppItemViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mItem;
        public ImageView mImageView;
        public TextView mTextView;
        public ThingsFeature.AppValue mAppValue;

        public AppItemViewHolder(View view) {
            super(view);
            mItem = view.findViewById(R.id.apps_item);
            mImageView = view.findViewById(R.id.apps_item_image);
            mTextView = view.findViewById(R.id.apps_item_title);
            mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Holders are clickable before their first bind; the null check drops those
                    // clicks.
                    if (mAppValue != null) {
                        // Mutates the adapter's one shared AppInfo; every row writes into the same
                        // object before calling control.
                        appInfo.setValue(mAppValue);
                        serviceDelegate.control(productId, appInfo, resultCallback);
                    }
                }
            });
        }
    }
}
