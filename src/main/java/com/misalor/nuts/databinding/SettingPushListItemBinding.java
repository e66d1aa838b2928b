package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.settings.pushmanage.PushSettingItem;

/**
 * Binding of setting_push_list_item: a product's push switch, with its icon, name and home.
 */
public class SettingPushListItemBinding implements ViewBinding {
    /**
     * The inflated layout root, which getRoot returns.
     */
    private final View root;
    @NonNull
    public final ConstraintLayout itemBody;
    @NonNull
    public final View titleLayout;
    @NonNull
    public final View switchLayout;
    @NonNull
    public final ImageView productIcon;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView subtitle;
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final View verticalDivider;
    @NonNull
    public final Switch pushSelect;

    /**
     * All nine ids must exist in setting_push_list_item, because findViewById returns null for an
     * id it does not find.
     */
    private SettingPushListItemBinding(View root) {
        this.root = root;
        itemBody = root.findViewById(R.id.item_body);
        titleLayout = root.findViewById(R.id.title_layout);
        switchLayout = root.findViewById(R.id.switch_layout);
        productIcon = root.findViewById(R.id.product_icon);
        title = root.findViewById(R.id.title);
        subtitle = root.findViewById(R.id.subtitle);
        imageView = root.findViewById(R.id.image_view);
        verticalDivider = root.findViewById(R.id.vertical_divider);
        pushSelect = root.findViewById(R.id.push_select);
    }

    @NonNull
    public static SettingPushListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        // With attachToParent true, inflate returns the parent rather than the item, and the
        // lookups then run on the parent.
        return new SettingPushListItemBinding(inflater.inflate(R.layout.setting_push_list_item, parent, attachToParent));
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    /**
     * A null item leaves the previous texts and icon in place, so a reused row keeps showing them.
     */
    public void setItem(@Nullable PushSettingItem item) {
        if (item == null) {
            return;
        }
        title.setText(item.productAlias);
        subtitle.setText(item.homeName);
        // PushSettingItem loads the icon from iconUrl into productIcon.
        PushSettingItem.iconResource(productIcon, item.iconUrl);
    }
}
