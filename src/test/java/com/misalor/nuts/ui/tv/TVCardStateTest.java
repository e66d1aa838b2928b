package com.misalor.nuts.ui.tv;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.databinding.PluginTvStateCard3xBindingImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The TV card shows the TV's power and connection state, and a tap runs the card's action. */
@RunWith(RobolectricTestRunner.class)
public class TVCardStateTest {

    @Test
    public void cardFollowsTheTvStateAndATapRunsItsAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the inflate below, so the layout's theme attributes resolve.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        View card = LayoutInflater.from(activity).inflate(R.layout.plugin_tv_state_card_3x, null);
        // The binding is built directly over the inflated view, with no binding component.
        PluginTvStateCard3xBindingImpl binding = new PluginTvStateCard3xBindingImpl(null, card);
        AtomicInteger taps = new AtomicInteger();
        // The card's action only counts taps, so a tap can be checked as exactly one call.
        TVCardViewModel model = new TVCardViewModel(activity, taps::incrementAndGet);
        binding.setTvcardData(model);

        DashboardView product = new DashboardView("tv-1");
        // With true, the card shows the on state: animation instead of icon, and the "on"
        // background.
        model.setView(product, true);
        // Pushes the model's changes to the views now, instead of on the next frame.
        binding.executePendingBindings();
        assertEquals(View.GONE, binding.cardHeaderIcon.getVisibility());
        assertEquals(View.VISIBLE, binding.cardHeaderLottie.getVisibility());
        assertEquals(R.drawable.tv_card_bg_on,
                shadowOf(binding.tvCardViewContainer.getBackground()).getCreatedFromResId());

        // Disconnected swaps back to the static icon and the "off" background.
        model.setDisconnectedState();
        binding.executePendingBindings();
        assertEquals(View.VISIBLE, binding.cardHeaderIcon.getVisibility());
        assertEquals(View.GONE, binding.cardHeaderLottie.getVisibility());
        assertEquals(R.drawable.tv_card_bg_off,
                shadowOf(binding.tvCardViewContainer.getBackground()).getCreatedFromResId());

        binding.tvCardRipple.performClick();
        assertEquals(1, taps.get());
    }
}
