package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.misalor.nuts.R;

/**
 * Binding for plugin_tv_state_card_2x, the TV card of the two-column dashboard. The layout holds
 * the same six bound views, with the same binding tags, as plugin_tv_state_card_3x, so it binds
 * the same TVCardViewModel the same way.
 */
public class PluginTvStateCard2xBinding extends PluginTvStateCard3xBindingImpl {

    /**
     * All binding work is inherited from the 3x implementation. This type only points inflate at
     * the 2x layout.
     */
    public PluginTvStateCard2xBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }

    @NonNull
    public static PluginTvStateCard2xBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // DataBindingUtil picks the binding class from the layout resource, so the returned type
        // must be the one registered for plugin_tv_state_card_2x.
        return DataBindingUtil.inflate(inflater, R.layout.plugin_tv_state_card_2x, root, attachToRoot);
    }

    public static PluginTvStateCard2xBinding bind(@NonNull View view) {
        // The view must be the root of an inflated plugin_tv_state_card_2x layout.
        return DataBindingUtil.bind(view);
    }
}
