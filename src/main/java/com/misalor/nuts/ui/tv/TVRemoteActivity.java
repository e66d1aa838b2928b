package com.misalor.nuts.ui.tv;

import android.arch.lifecycle.LifecycleRegistry;
import android.content.ContextWrapper;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleEventObserver;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.stateData.TVStateData;
import com.misalor.nuts.databinding.ActivityTvremoteBinding;
import com.misalor.nuts.thingstv.smarttv.SmartTVController;
import com.misalor.nuts.viewmodels.TVRemoteViewModel;

import io.reactivex.disposables.Disposable;

/**
 * The TV remote: hosts TVControlFragment (power, volume, channel ...) and drives the navigation
 * pad, the play bar and the touchpad of the TV whose id comes as the "productId" extra. The
 * options menu opens the TV's settings.
 */
public class TVRemoteActivity extends AppCompatActivity {
    private static final int MENU_SETTINGS = 1;

    private ActivityTvremoteBinding binding;
    private TVRemoteViewModel viewModel;
    private TVRemoteViewData viewData;
    private SmartTVController tvController;
    private Disposable deviceUpdates;
    private String productId;
    private float touchX, touchY;
    private boolean touchMoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productId = getIntent().getStringExtra("productId");

        binding = DataBindingUtil.setContentView(this, R.layout.activity_tvremote);
        viewData = new TVRemoteViewData(this);
        // Starts in the navigation pad look; showPanel(false) below sets the same state.
        viewData.setDrawable(false);
        binding.setTvRemoteView(viewData);
        setSupportActionBar(binding.toolbar);

        tvController = new SmartTVController(this);
        viewModel = new TVRemoteViewModel.Factory(this).create(TVRemoteViewModel.class);
        // Any state other than CONNECTED counts as disconnected. Keys work only when the TV is
        // connected and powered on.
        deviceUpdates = viewModel.getProduct().subscribe(device -> {
            tvController.setDevice(device);
            boolean connected = device.stateData().state() == TVStateData.TV_STATE.CONNECTED;
            viewData.setDisconnected(!connected);
            viewData.setButtonEnable(connected && device.stateData().powerStatus());
        });

        // The pager has exactly one page, and it is always this same fragment instance.
        TVControlFragment controlFragment = new TVControlFragment();
        controlFragment.setProductId(productId);
        binding.tvRemotePager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return controlFragment;
            }

            @Override
            public int getCount() {
                return 1;
            }
        });

        setKey(binding.naviUp, KeyEvent.KEYCODE_DPAD_UP);
        setKey(binding.naviDown, KeyEvent.KEYCODE_DPAD_DOWN);
        setKey(binding.naviLeft, KeyEvent.KEYCODE_DPAD_LEFT);
        setKey(binding.naviRight, KeyEvent.KEYCODE_DPAD_RIGHT);
        setKey(binding.naviOk, KeyEvent.KEYCODE_DPAD_CENTER);
        setKey(binding.tvRemoteBack, KeyEvent.KEYCODE_BACK);
        setKey(binding.tvRemotePlayPrev, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        setKey(binding.tvRemotePlayPause, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        setKey(binding.tvRemotePlayNext, KeyEvent.KEYCODE_MEDIA_NEXT);
        binding.tvRemoteTouchpad.setOnClickListener(v -> showPanel(true));
        binding.tvRemoteNavigator.setOnClickListener(v -> showPanel(false));
        // Both pads share touchX, touchY and touchMoved, so only one gesture is tracked at a time.
        binding.tvTouchpad.setOnTouchListener((v, event) -> onTouchpad(event, false));
        binding.tvTouchpadScroll.setOnTouchListener((v, event) -> onTouchpad(event, true));
        showPanel(false);

        // the view model observes the TV's LiveData (android.arch) with an owner that follows this activity
        ArchLifecycleOwner archOwner = new ArchLifecycleOwner();
        // Mirrors each androidx event onto the android.arch registry by its name, which both enums
        // share. ON_ANY is not a state change, so it is never forwarded.
        getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event != androidx.lifecycle.Lifecycle.Event.ON_ANY) {
                archOwner.registry.handleLifecycleEvent(android.arch.lifecycle.Lifecycle.Event.valueOf(event.name()));
            }
        });
        // The mirror is registered first, so the owner's state follows the activity's from here
        // on.
        viewModel.getProductLiveData(archOwner, productId);
    }

    public TVRemoteViewModel getViewModel() {
        return viewModel;
    }

    private void setKey(View button, int keyCode) {
        button.setOnClickListener(v -> tvController.remoteKeyEvent(keyCode));
    }

    /** Shows the touchpad (true) or the navigation pad (false). */
    private void showPanel(boolean touchpad) {
        binding.tvTouchpad.setVisibility(touchpad ? View.VISIBLE : View.GONE);
        binding.tvNavigator.setVisibility(touchpad ? View.GONE : View.VISIBLE);
        viewData.setDrawable(touchpad);
    }

    /** A drag moves the TV's pointer (or scrolls), a tap without movement clicks. */
    private boolean onTouchpad(MotionEvent event, boolean scroll) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                touchMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The deltas are measured from the last reported point. For example, a down at
                // (100, 50) and a move to (104, 47) send dx 4, dy -3. The next move then measures
                // from (104, 47).
                double dx = event.getX() - touchX;
                double dy = event.getY() - touchY;
                if (dx != 0 || dy != 0) {
                    touchMoved = true;
                    if (scroll) {
                        tvController.remoteTouchpadActionScroll(dx, dy);
                    } else {
                        tvController.remoteTouchpadActionMove(dx, dy);
                    }
                    touchX = event.getX();
                    touchY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The scroll pad never clicks. On the other pad, a tap is an UP with no nonzero
                // move since DOWN.
                if (!touchMoved && !scroll) {
                    tvController.remoteTouchpadActionClick();
                }
                return true;
            default:
                // Other actions, such as CANCEL, are left unconsumed.
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.tv_setting);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            Intent intent = new Intent(this, TVRemoteSettingActivity.class);
            intent.putExtra("productId", productId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops the product updates, so tvController and viewData get no calls after destroy.
        if (deviceUpdates != null) {
            deviceUpdates.dispose();
        }
        super.onDestroy();
    }

    /** This activity's context as an android.arch lifecycle owner, for the LiveData of the data layer. */
    private final class ArchLifecycleOwner extends ContextWrapper implements android.arch.lifecycle.LifecycleOwner {
        /**
         * The registry starts at INITIALIZED and moves only through the events mirrored from the
         * activity.
         */
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        ArchLifecycleOwner() {
            super(TVRemoteActivity.this);
        }

        @Override
        public android.arch.lifecycle.Lifecycle getLifecycle() {
            return registry;
        }
    }
}
