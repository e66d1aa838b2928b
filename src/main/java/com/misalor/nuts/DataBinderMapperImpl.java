package com.misalor.nuts;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.nuts.databinding.ActivitySettingPushListBindingImpl;
import com.misalor.nuts.databinding.AddProductCardBinding;
import com.misalor.nuts.databinding.DummyCardBinding;
import com.misalor.nuts.databinding.FitnessCardDefaultBindingImpl;
import com.misalor.nuts.databinding.PluginTvStateCard2xBinding;
import com.misalor.nuts.databinding.PluginTvStateCard3xBindingImpl;
import com.misalor.nuts.databinding.ServiceCardDefaultBinding;
import com.misalor.nuts.databinding.SettingPushCommonItemBindingImpl;
import com.misalor.nuts.databinding.SettingPushListEmptyItemBindingImpl;
import com.misalor.nuts.databinding.SolnoliaCardBinding;
import com.misalor.nuts.databinding.ViewCardDefaultBinding;

/**
 * The app's layouts with bindings, for androidx DataBindingUtil (made by the data binding compiler
 * in a build with it).
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Maps a layout ID to its binding class; any layout not listed here gets null, so it has no
     * binding from this mapper.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.add_product_card) {
            return new AddProductCardBinding(component, view);
        } else if (layoutId == R.layout.dummy_card) {
            return new DummyCardBinding(component, view);
        } else if (layoutId == R.layout.view_card_2x_default || layoutId == R.layout.view_card_3x_default) {
            return new ViewCardDefaultBinding(component, view);
        } else if (layoutId == R.layout.plugin_tv_state_card_2x) {
            return new PluginTvStateCard2xBinding(component, view);
        } else if (layoutId == R.layout.plugin_tv_state_card_3x) {
            return new PluginTvStateCard3xBindingImpl(component, view);
        } else if (layoutId == R.layout.service_card_default) {
            return new ServiceCardDefaultBinding(component, view);
        } else if (layoutId == R.layout.fitness_card_default) {
            return new FitnessCardDefaultBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_setting_push_list) {
            return new ActivitySettingPushListBindingImpl(component, view);
        } else if (layoutId == R.layout.setting_push_common_item) {
            return new SettingPushCommonItemBindingImpl(component, view);
        } else if (layoutId == R.layout.solnolia_card) {
            return new SolnoliaCardBinding(component, view);
        } else if (layoutId == R.layout.setting_push_list_empty_item) {
            return new SettingPushListEmptyItemBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_push_history) {
            return new com.misalor.nuts.databinding.ActivityPushHistoryBindingImpl(component, view);
        }
        return null;
    }

    /**
     * Layouts whose root is several views are not supported; always null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    /**
     * No tag lookup: always 0, so a tag never resolves to a layout.
     */
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    /**
     * No names are given for binding IDs; always null.
     */
    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
