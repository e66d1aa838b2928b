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

/**
 * Binding of setting_push_service_item: a service's push switch, with its title and subtitle.
 */
public class SettingPushServiceItemBinding implements ViewBinding {
    private final View root;
    @NonNull
    public final ConstraintLayout itemBody;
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
     * All six ids must exist in setting_push_service_item, because findViewById returns null for
     * an id it does not find.
     */
    private SettingPushServiceItemBinding(View root) {
        this.root = root;
        itemBody = root.findViewById(R.id.item_body);
        title = root.findViewById(R.id.title);
        subtitle = root.findViewById(R.id.subtitle);
        imageView = root.findViewById(R.id.image_view);
        verticalDivider = root.findViewById(R.id.vertical_divider);
        pushSelect = root.findViewById(R.id.push_select);
    }

    @NonNull
    public static SettingPushServiceItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                        boolean attachToParent) {
        // With attachToParent true, inflate returns the parent, and the lookups run on it instead
        // of the item.
        return new SettingPushServiceItemBinding(inflater.inflate(R.layout.setting_push_service_item, parent, attachToParent));
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    /**
     * Null clears the title.
     */
    public void setTitle(@Nullable String text) {
        title.setText(text);
    }

    public void setSubTitle(@Nullable String text) {
        subtitle.setText(text);
    }

    /**
     * Only Boolean.TRUE shows the subtitle. false and null hide it with GONE, which also frees its
     * space.
     */
    public void setIsSubTitleEnable(@Nullable Boolean enable) {
        subtitle.setVisibility(Boolean.TRUE.equals(enable) ? View.VISIBLE : View.GONE);
    }
}
