package android.databinding;

import android.view.View;

import com.misalor.nuts.R;
import com.misalor.nuts.databinding.ActivityTvremoteBindingImpl;
import com.misalor.nuts.databinding.PluginTvStateCardBindingImpl;
import com.misalor.nuts.databinding.TvRemoteControlBindingImpl;
import com.misalor.nuts.databinding.TvRemoteNumberBindingImpl;
import com.misalor.nuts.databinding.TvStateCardBindingImpl;

/**
 * The mapper that the support library's DataBindingUtil loads (made by the data binding compiler in
 * a build with it): the app's layouts bound with the support library's data binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Builds the generated binding for a single-root layout. Each id below maps to its own
     * generated binding class, and any other id gives null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_tvremote) {
            return new ActivityTvremoteBindingImpl(component, view);
        } else if (layoutId == R.layout.tv_remote_control) {
            return new TvRemoteControlBindingImpl(component, view);
        } else if (layoutId == R.layout.tv_remote_number) {
            return new TvRemoteNumberBindingImpl(component, view);
        } else if (layoutId == R.layout.tv_state_card) {
            return new TvStateCardBindingImpl(component, view);
        } else if (layoutId == R.layout.plugin_tv_state_card) {
            return new PluginTvStateCardBindingImpl(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout here is mapped for several root views, so this always returns null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
