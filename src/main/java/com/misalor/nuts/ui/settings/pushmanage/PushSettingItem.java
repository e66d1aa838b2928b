package com.misalor.nuts.ui.settings.pushmanage;

import android.widget.ImageView;

import androidx.databinding.BindingAdapter;

import com.misalor.nuts.R;
import com.misalor.nuts.glide.GlideApp;

/**
 * A single row of the push settings list. viewType is fixed at construction and decides which
 * layout the adapter uses. The String fields default to "" rather than null, so TextUtils.isEmpty
 * checks treat unset and empty the same way.
 */
public class PushSettingItem {
    static final int ITEM_TYPE_TITLE = 0;
    static final int ITEM_TYPE_PRODUCT = 1;
    static final int ITEM_TYPE_COMMON = 2;
    static final int ITEM_TYPE_SERVICE = 3;
    static final int ITEM_TYPE_PRODUCT_EMPTY = 4;

    public boolean pushOn;
    public boolean drServiceYn;

    String itemTitle = "";
    String itemSubTitle = "";
    String itemId = "";
    public String groupCode = "";
    String stateName = "";
    public String productId = "";
    public String serviceType = "";
    public String serverType = "";
    public String productAlias = "";
    public String iconUrl = "";
    public String moduleName = "";
    public String deviceCode = "";
    public String productType = "";
    public String homeName = "";

    private int viewType;

    PushSettingItem(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Data binding adapter for the "iconResource" attribute. It loads the URL through Glide and
     * shows a placeholder drawable while the image loads.
     */
    @BindingAdapter(value = "iconResource")
    public static void iconResource(ImageView view, String url) {
        GlideApp.with(view.getContext())
                .load(url)
                .placeholder(R.drawable.setting_img_appinfo_nor)
                .into(view);
    }
}
