package com.misalor.nuts.ui.dashboard.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.ui.dashboard.CardDraggingEvent;
import com.misalor.nuts.utils.NetworkUtils;
import com.misalor.nuts.utils.livedata.DistinctLiveData;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Keeps the room tabs and the room pager in step with the current home, rebuilding observers, the
 * tab mediator and the page callback whenever the home id changes.
 */
public class RoomLayoutController implements LifecycleObserver {
    /**
     * Also the pager's offscreen page limit, and the room count above which tabs get narrower.
     */
    private static final int TAB_MAX_OFFSET_SIZE = 3;
    private static final float TAB_ENABLED_ALPHA = 1f;
    private static final float TAB_DISABLED_ALPHA = 0.35f;
    /**
     * With more than three pages each tab takes the usable width over 3.5, so a half tab shows as
     * a scroll hint; e.g. 1000 px gives 285 px tabs.
     */
    private static final float TAB_WIDTH_DIVIDER = 3.5f;
    private static final int TAB_WIDTH_DEFAULT = 3;

    @BindView(R.id.room_tab_layout)
    TabLayout room_tab_Layout;
    @BindView(R.id.room_view)
    ViewPager2 roomView;

    private final Context context;
    private final Activity activity;
    private final LifecycleOwner lifecyclerOwner;

    private LinearLayout roomLayout;

    private RoomPagerAdapter roomPagerAdapter;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    private TabLayoutMediator tabLayoutMediator;

    private int currentRoomIndex = 0;
    private int prevRoomListSize = 0;
    private RoomViewModel roomViewModel;
    private RoomInfo defaultRoom;
    private LiveData<List<RoomInfo>> roomInfoByCurrentHome;
    private FragmentManager fragmentManager;
    private SharedPreferences pref;
    private SharedPreferences imgPref;

    private RoomInfo currentRoom;

    @SuppressLint("WrongConstant")
    public RoomLayoutController(Activity act, Lifecycle lifecycle, LinearLayout layout, String homeId) {
        // Registered first so the lifecycle callbacks below, including EventBus registration on
        // start, reach this object.
        lifecycle.addObserver(this);
        context = act.getApplicationContext();
        activity = act;
        lifecyclerOwner = (LifecycleOwner) activity;
        roomLayout = layout;
        // Must run before roomView is touched; the bound fields are null until then.
        ButterKnife.bind(this, roomLayout);
        roomViewModel = new RoomViewModel(context);
        roomView.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        roomView.setOffscreenPageLimit(TAB_MAX_OFFSET_SIZE);
        // Pseudo-room shown first as the "all" tab; its homeId is replaced when the home changes.
        defaultRoom = new RoomInfo("", act.getString(R.string.CP_UX30_APP_ALL), "", "",
                "", "", 0, 0, homeId);
        roomPagerAdapter = new RoomPagerAdapter((FragmentActivity) activity);
        // The home observer's first value calls onHomeIdChanged, which sets the adapter and runs
        // init; nothing else does this.
        setChangeHomeObserver((FragmentActivity) activity);
        fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        pref = context.getSharedPreferences("selected_room_index", Activity.MODE_PRIVATE);
        imgPref = context.getSharedPreferences("selected_room_img_id", Activity.MODE_PRIVATE);
    }

    /**
     * Runs on every room list emission; position 0 is always the default room, so user rooms start
     * at index 1.
     */
    private void updateRoomList(List<RoomInfo> roomList) {
        if (roomList == null) {
            roomList = new ArrayList<>();
        }

        // add default item. it is fixed and always it cannot be edited.
        roomList.add(0, defaultRoom);
        roomPagerAdapter.setRoomList(roomList);

        // if the room list shrank, force the adapter to refresh all pages
        if (prevRoomListSize > roomList.size()) {
            Timber.d("roomList size is decrease, should call notifyDataSetChanged");
            roomPagerAdapter.notifyDataSetChanged();
        }
        // keep the saved index inside the new list when it shrank below it
        if (currentRoomIndex >= roomList.size()) {
            currentRoomIndex = roomList.size() - 1;
        }
        updateTabLayout();
        updateRoomProductsVisibility(currentRoomIndex);
        updateRoomIdForFragments(roomList);
        // currentRoomIndex has been kept inside the new list above.
        currentRoom = roomList.get(currentRoomIndex);
        imgPref.edit().putString("selected_room_img_id", currentRoom.roomImgId).apply();
        prevRoomListSize = roomList.size();
    }

    private void onHomeIdChanged(FragmentActivity act, String homeId) {
        // Resets to the first tab before the adapter is swapped, so the new home opens on the
        // default room.
        room_tab_Layout.setScrollPosition(0, 0, true);
        roomView.setCurrentItem(0);
        defaultRoom.homeId = homeId;
        // A fresh adapter is needed so fragments of the previous home are not reused.
        roomPagerAdapter = new RoomPagerAdapter(act);
        roomView.setAdapter(roomPagerAdapter);
        changeHomeInfo();
    }

    private void setupTabItem(TabLayout.Tab tab, int position) {
        tab.setCustomView(R.layout.dashboard_tab_item);
        TextView textView = tab.getCustomView().findViewById(R.id.tab_title);
        textView.setText(roomPagerAdapter.getName(position));
        // Returning true consumes the touch, so tabs cannot be selected while offline.
        tab.view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!NetworkUtils.isNetworkConnected(context)) {
                    NetworkUtils.showNoInternetToast(context);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Order matters: the observer fills the adapter, the mediator builds tabs from it, then the
     * page callback tracks selection.
     */
    private void init() {
        roomObserver();
        setTabLayout();
        setPageListener();
    }

    /**
     * Undoes init so a home change does not stack duplicate observers, callbacks or mediators.
     */
    private void removeListener() {
        if (roomInfoByCurrentHome != null) {
            roomInfoByCurrentHome.removeObservers(lifecyclerOwner);
        }

        // if there is a pageChangeCallback that is being used, remove it
        if (pageChangeCallback != null) {
            roomView.unregisterOnPageChangeCallback(pageChangeCallback);
        }

        if (null != tabLayoutMediator) {
            tabLayoutMediator.detach();
        }
    }

    private void roomObserver() {
        roomInfoByCurrentHome = roomViewModel.getRoomInfoByCurrentHome();
        roomInfoByCurrentHome.observe(lifecyclerOwner, roomList -> {
            updateRoomList(roomList);
        });
    }

    private void setChangeHomeObserver(FragmentActivity act) {
        // Distinct wrapper so repeating the same home id does not rebuild the pager.
        DistinctLiveData<String> homeId = new DistinctLiveData<>(roomViewModel.getCurrentHomeInfo());
        homeId.observe(lifecyclerOwner, _homeId -> {
            onHomeIdChanged(act, _homeId);
        });
    }

    private void setPageListener() {
        // add a new pageChangeCallback that tracks the selected page
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // getRoom returns null for out-of-range positions, so such selections are ignored.
                RoomInfo room = roomPagerAdapter.getRoom(position);
                if (room != null) {
                    roomViewModel.setCurrentRoom(room.roomId);
                    currentRoom = room;
                    currentRoomIndex = position;
                    updateSelectedTab(position);
                    updateRoomProductsVisibility(position);
                    // Persists the selected index under the same key as the preferences file name.
                    pref.edit().putInt("selected_room_index", position).apply();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Blocks swiping while offline; input is re-enabled on the next scroll state
                // change with a connection.
                if (!NetworkUtils.isNetworkConnected(context)) {
                    roomView.setUserInputEnabled(false);
                    NetworkUtils.showNoInternetToast(context);
                } else {
                    roomView.setUserInputEnabled(true);
                    super.onPageScrollStateChanged(state);
                }
            }
        };
        roomView.registerOnPageChangeCallback(pageChangeCallback);
    }

    private void setTabLayout() {
        // the mediator is attached again every time the home changes
        tabLayoutMediator = new TabLayoutMediator(room_tab_Layout, roomView,
                (tab, position) -> setupTabItem(tab, position)
        );
        tabLayoutMediator.attach();
    }

    /**
     * Updates the room id of every custom room fragment from the new room list,
     * using the index stored in the fragment's arguments.
     *
     * @param roomList Room List
     */
    private void updateRoomIdForFragments(List<RoomInfo> roomList) {
        // Get the index of the fragments currently used by the viewPager
        for(int fragmentPos = 0; fragmentPos < fragmentManager.getFragments().size(); fragmentPos++) {
            Fragment fragment = fragmentManager.getFragments().get(fragmentPos);
            // The "index" argument is the pager position set in createFragment.
            Bundle bundle = fragmentManager.getFragments().get(fragmentPos).getArguments();
            if (bundle == null) {
                continue;
            }
            // skip default room. it is fixed at first position and always. cannot be changed.
            if (bundle.getInt("index") == 0) {
                continue;
            }
            if (fragment instanceof RoomFragment) {
                // skip when there is only one room.
                if (roomList.size() <= 1) {
                    continue;
                }
                // skip wrong fragment position.
                if (bundle.getInt("index") >= roomList.size()) {
                    continue;
                }
                RoomInfo room = roomList.get(bundle.getInt("index"));
                ((RoomFragment) fragment).updateRoomId(room.roomId);
            }
        }
    }

    private void updateRoomProductsVisibility(int position) {
        for(int fragmentPos = 0; fragmentPos < fragmentManager.getFragments().size(); fragmentPos++) {
            Fragment fragment = fragmentManager.getFragments().get(fragmentPos);
            Bundle bundle = fragmentManager.getFragments().get(fragmentPos).getArguments();
            if (bundle == null) {
                continue;
            }
            if (position == bundle.getInt("index") && fragment instanceof RoomFragment) {
                ((RoomFragment) fragment).startCardViewLayoutAnimation();
            }
        }
    }

    private void updateSelectedTab(int selectedItemIndex) {
        for(int i = 0; i < room_tab_Layout.getTabCount(); i++) {
            TabLayout.Tab tab = room_tab_Layout.getTabAt(i);
            if (tab != null && tab.getCustomView() != null) {
                View customView = tab.getCustomView();
                TextView textView = customView.findViewById(R.id.tab_title);
                if (i == selectedItemIndex) {
                    textView.setTextAppearance(context, R.style.AppTabSelectedTextAppearance);
                } else {
                    textView.setTextAppearance(context, R.style.AppTabTextAppearance);
                }
            }
        }
    }

    private void updateTabLayout() {
        // A single item means only the default room, so tabs are hidden.
        if (roomPagerAdapter.getItemCount() == 1) {
            room_tab_Layout.setVisibility(View.GONE);
            return;
        } else {
            room_tab_Layout.setVisibility(View.VISIBLE);
        }

        updateSelectedTab(currentRoomIndex);

        // make tab item width same
        Resources res = context.getResources();
        final float tabWidthDivider = roomPagerAdapter.getItemCount() > TAB_MAX_OFFSET_SIZE ? TAB_WIDTH_DIVIDER : TAB_WIDTH_DEFAULT;
        final int width = (int) ((res.getDisplayMetrics().widthPixels
                - res.getDimensionPixelSize(R.dimen.dashboard_tab_layout_start_margin)
                - res.getDimensionPixelSize(R.dimen.dashboard_tab_option_button_width)) / tabWidthDivider);
        // Expects the TabLayout's first child to hold one view per adapter item.
        for (int position = 0; position < roomPagerAdapter.getItemCount(); position++) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((ViewGroup) room_tab_Layout.getChildAt( 0 )).getChildAt( position ).getLayoutParams();
            layoutParams.width = width;
        }
    }

    /**
     * Rebuilds all listeners; called for each new home id.
     */
    public void changeHomeInfo() {
        removeListener();
        init();
    }

    public RoomInfo getCurrentRoom(){
        return currentRoom;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        removeListener();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {
    }

    /**
     * Dims the tabs and blocks clicks while a card is being dragged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CardDraggingEvent cardDraggingEvent) {
        float alpha = cardDraggingEvent.isEnabled() ? TAB_ENABLED_ALPHA : TAB_DISABLED_ALPHA;
        room_tab_Layout.setAlpha(alpha);

        for (int j = 0; j < room_tab_Layout.getTabCount(); j++) {
            TabLayout.Tab tab = room_tab_Layout.getTabAt(j);
            if (null != tab && null != tab.view) {
                tab.view.setClickable(cardDraggingEvent.isEnabled());
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart() {
        EventBus.getDefault().register(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only the fragment at the current room index gets the refresh flag; the loop stops at the
     * first match.
     */
    public void updateRoomRefreshInfo(boolean isRefreshed) {
        // Get the index of the currentRoom fragments currently used by the viewPager
        for(int fragmentPos = 0; fragmentPos < fragmentManager.getFragments().size(); fragmentPos++) {
            Fragment fragment = fragmentManager.getFragments().get(fragmentPos);
            Bundle bundle = fragmentManager.getFragments().get(fragmentPos).getArguments();
            if (bundle == null) {
                continue;
            }
            if ((currentRoomIndex == bundle.getInt("index")) && fragment instanceof RoomFragment) {
                ((RoomFragment) fragment).setRefreshed(isRefreshed);
                break;
            }
        }
    }
}
