package com.misalor.nuts.drawer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.cssqna.CssMenuActivity;
import com.misalor.nuts.dashboard.web.CordovaWebInterface;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.inappbrowser.smartworld.SmartWorldWebActivity;
import com.misalor.nuts.repository.AnnouncementRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.UFirebaseUtils;

import io.reactivex.Flowable;

import java.util.List;

import timber.log.Timber;

/**
 * Runs the side drawer. It builds the menu list, shows or hides entries as dashboard,
 * configuration and announcement data change, and routes taps to the web interface or to
 * activities.
 */
public class DrawerMain {
    private final Activity activity;

    @BindView(R.id.drawer_layout) public DrawerLayout mDrawer;
    @BindView(R.id.drawer_list) public RecyclerView mDrawerList;
    @BindView(R.id.drawer_list_top) public LinearLayout mDrawerListTopLayout;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerListTop drawerListTop;
    private DrawerListAdapter adapter;

    private DrawerLayout.DrawerListener drawerListener;

    private final LiveData<List<DashboardView>> dashboardViewLiveData;
    private LiveData<AppConfiguration> configurationLiveData;
    private LiveData<Integer> itemCountLiveData;

    /**
     * Static, so every DrawerMain shares it. Taps count only while the drawer is at rest.
     */
    private static boolean canClickable;

    /**
     * Starts non-null so isEmpty can be checked before the announcement is recorded as seen.
     */
    private String latestAnnouncementId = "";

    private OnDrawerItemSelect itemSelectListener;

    public interface OnDrawerItemSelect {
        void onItemSelected(int id);
    }

    public void setItemSelectListener(OnDrawerItemSelect itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    @SuppressLint("CheckResult")
    private Pair<Integer, DrawerListItem> findItemIndex(List<DrawerListItem> items, int title) {
        return Flowable.range(0, items.size())
                        .map(i -> Pair.create(i, items.get(i)))
                        .filter(pair -> pair.second.text == title)
                        .blockingFirst(Pair.create(-1, null));
    }

    /**
     * May run on a worker thread. The list change is guarded by the list lock, and the adapter
     * refresh is posted to the UI thread. Only the first entry with this title is swapped for a
     * new item carrying counts; nothing changes if no entry matches.
     */
    public void refreshNewBadge(DrawerItemFactory.DrawerItem item, int counts) {
        if(findItemIndex(adapter.items, item.getTitle()) != null) {
            synchronized (adapter.items) {
                for (int i = 0; i < adapter.items.size(); i++) {
                    if (adapter.items.get(i).text == item.getTitle()) {
                        adapter.items.set(i, DrawerListItem.createItem(item, counts));
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    }
                }
            }
        }
    }

    /**
     * Watches the newest announcement and badges the menu when nothing has been viewed yet or when
     * the newest id differs from the last viewed one. It then asks the repository to refresh its
     * list.
     */
    public void updateAnnouncementBadge() {
        Timber.v("checkMenuAnnouncement called");

        final AnnouncementRepository announcementRepository =
                InjectorUtils.getAnnouncementRepository(activity);

        announcementRepository.getItem().observe((LifecycleOwner)activity, (item) -> {
            if (item != null) latestAnnouncementId = item.getId();

            // The count and id lookups run on a worker thread, not on the observer's main thread.
            AsyncTask.execute(() -> {
                if (announcementRepository.counts() == 0) {
                    refreshNewBadge(DrawerItemFactory.DrawerItem.ANNOUNCEMENT, 1);
                } else {
                    String viewAnnouncementId = announcementRepository.getAnnouncementId();
                    if (item != null && !item.id.equals(viewAnnouncementId)) {
                        refreshNewBadge(DrawerItemFactory.DrawerItem.ANNOUNCEMENT, 1);
                    }
                }
            });
        });

        announcementRepository.updateList(1, false);
    }

    @SuppressLint("CheckResult")
    private void showMenuItem(DrawerItemFactory.DrawerItem item) {
        String itemTitle = activity.getResources().getString(item.getTitle());
        Pair<Integer, DrawerListItem> pair = findItemIndex(adapter.items,
                item.getTitle());

        Timber.d("DrawerMain: %s menu already displayed", itemTitle);

        if (pair != null) {
            if (pair.first > -1) {
                Timber.d("DrawerMain: %s menu already displayed", itemTitle);
                return; // already display
            }

            pair = findItemIndex(DrawerItemFactory.getItems(activity), item.getTitle());

            if (pair.first < 0) {
                Timber.d("mAdapter.mItems index" + pair.first);
                return; //error case
            }

            int index;
            // Clamped to the current size. For example, factory index 3 with 5 entries shown
            // inserts at 3.
            if (adapter.items.size() > pair.first) {
                index = pair.first;
            } else {
                index = adapter.items.size();
            }

            // Inserts only when the factory index is at most one past the end. With 5 entries
            // shown, index 5 appends and index 7 adds nothing.
            if (adapter.items.size() >= pair.first) {
                synchronized (adapter.items) {
                    adapter.items.add(index, pair.second);
                    adapter.notifyItemInserted(index);
                }
                Timber.d("DrawerMain: %s menu added", itemTitle);
            }
        }
    }

    /**
     * Removes the shown entry and notifies its old position. Does nothing when the entry is
     * absent.
     */
    private void hideMenuItem(DrawerItemFactory.DrawerItem item) {
        String itemTitle = activity.getResources().getString(item.getTitle());
        Pair<Integer, DrawerListItem> pair = findItemIndex(adapter.items, item.getTitle());

        if (pair != null) {
            synchronized (adapter.items) {
                if (adapter.items.remove(pair.second)) {
                    Timber.d("DrawerMain: %s menu removed", itemTitle);
                    adapter.notifyItemRemoved(pair.first);
                }
            }
        }
    }

    /**
     * The adapter starts with the full factory list, and the observers later add or remove
     * entries.
     */
    private void setupDrawer() {
        adapter = new DrawerListAdapter(activity,
                DrawerItemFactory.getItems(activity));

        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerSlide(@NonNull View view, float v) { }
            @Override public void onDrawerOpened(@NonNull View view) { }
            @Override public void onDrawerClosed(@NonNull View view) { }

            @Override
            public void onDrawerStateChanged(int s) {
                // Any drag or settle blocks taps until the drawer is idle again.
                canClickable = (s == DrawerLayout.STATE_IDLE);
            }
        });


        drawerListTop = new DrawerListTop(mDrawerListTopLayout);
        mDrawerList.setLayoutManager(new LinearLayoutManager(activity));
        mDrawerList.setAdapter(adapter);
        drawerToggle = new ActionBarDrawerToggle(
                activity,
                mDrawer,
                R.string.drawer_open,
                R.string.drawer_close);
        // Locked closed, so a swipe cannot open the drawer; only code can open it.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawer.addDrawerListener(drawerToggle);
        mDrawer.addDrawerListener(drawerListener);
        drawerToggle.syncState();
    }

    public void actionMenuItem(CordovaWebInterface cwi) {
        drawerListTop.createTop(activity, mDrawer, cwi);

        // Taps are ignored while the drawer moves. Each row's tag holds an int: 100 for logout,
        // otherwise the drawable id of its icon, which selects the action below.
        adapter.setItemClick((view, position) -> {
            if (!canClickable) {
                Timber.d("canClickable is false");
                return;
            }

            // A row without a numeric tag throws here.
            final int viewId = Integer.parseInt(view.getTag().toString());

            // tag of the logout entry
            if (viewId == 100) {
                // Under automated monkey testing, logout is skipped and the drawer only closes.
                if(ActivityManager.isUserAMonkey()) {
                    mDrawer.closeDrawer(Gravity.END);
                    return ;
                }

                // The drawer stays open here, and the logout prompt is left to the web interface.
                cwi.onActionLogout(activity.getResources().getString(R.string.CP_POP_TITLE_LINE_ALARM),
                        activity.getResources().getString(R.string.CP_POP_DO_LOGOUT_S),
                        activity.getResources().getString(R.string.CP_CANCEL_W),
                        activity.getResources().getString(R.string.CP_CONFIRM_W));
            } else {
                mDrawer.closeDrawer(Gravity.END);

                switch (viewId) {
                    case R.drawable.setting_img_noti_nor:
                        // Opening announcements clears the badge. The latest id is then stored as
                        // viewed on a worker thread so that later checks do not badge it again.
                        refreshNewBadge(DrawerItemFactory.DrawerItem.ANNOUNCEMENT, 0);

                        if (itemSelectListener != null) itemSelectListener.onItemSelected(viewId);

                        //update last item
                        if (!latestAnnouncementId.isEmpty()) {
                            AsyncTask.execute(() -> {
                                InjectorUtils.getAnnouncementRepository(activity)
                                        .insertOrIgnore(latestAnnouncementId);
                            });
                        }
                        break;
                    case R.drawable.setting_img_panel_nor:
                        cwi.onActionPanelSetting();
                        break;
                    case R.drawable.setting_img_mode_nor:
                        cwi.onActionModeViewPage();
                        break;
                    case R.drawable.setting_img_manage_nor:
                        cwi.onActionProductManage();
                        break;
                    case R.drawable.setting_img_edit_nor:
                        if (activity instanceof DashboardActivity) {
                            final DashboardActivity dashboardActivity = (DashboardActivity)activity;
                            dashboardActivity.goStartScreenEdit();
                        }
                        break;
                    case R.drawable.setting_img_registration_nor:
                        cwi.onActionGoWarrantyPage();
                        break;
                    case R.drawable.snow:
                        cwi.onActionGoIFTTTPage();
                        break;
                    case R.drawable.setting_img_auto_replenishment_nor:
                        cwi.onActionGoAmazonDRS();
                        break;
                    case R.drawable.setting_img_voice_assistant_nor:
                        cwi.onActionVoiceAssistantPage();
                        break;
                    case R.drawable.setting_img_smart_diagnosis_nor:
                        cwi.onActionSDSProductList();
                        break;
                    case R.drawable.iot_btn_search:
                        cwi.onActionGoHiddenCustomPushPage();
                        break;
                    case R.drawable.setting_img_alert_nor:
                        cwi.onActionPushSetting();
                        break;
                    case R.drawable.setting_img_appinfo_nor:
                        cwi.onActionAppInfoAndPolicy();
                        break;
                    case R.drawable.setting_img_customer_support_nor:
                        if (InjectorUtils.getConfigurationRepository(activity).getAppConfigurationOrDefault().solnoliaCssYn()) {
                            Intent intent = new Intent(activity, CssMenuActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            activity.startActivity(intent);
                        } else {
                            cwi.onActionCicPage();
                        }
                        break;
                    case R.drawable.setting_img_parts_mall_nor:
                        final Intent intent = new Intent(activity, SmartWorldWebActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 202 identifies this result in the activity's
                        // onActivityResult.
                        activity.startActivityForResult(intent, 202);
                        UFirebaseUtils.with(activity).forStoreLogEvent("MainMenu");
                        break;
                }
            }
        });
    }

    public DrawerMain(@NonNull Activity activity,
                      DrawerLayout.DrawerListener drawerListener) {
        this.activity = activity;

        // Binds the @BindView fields from the activity's views. This must come before setupDrawer,
        // which uses them.
        ButterKnife.bind(this, activity);

        this.drawerListener = drawerListener;

        setupDrawer();
        // Set after setup so a new instance accepts taps even if an earlier one left the shared
        // flag false.
        canClickable = true;

        dashboardViewLiveData = InjectorUtils.getDashboardViewRepository(activity).getDashboardViewLiveData(activity.getBaseContext());

        // Every dashboard update makes sure product details is listed. This observer never hides
        // it.
        dashboardViewLiveData.observe((LifecycleOwner) activity, (dashboardViews) -> {
            if (adapter == null) return;

            final DrawerItemFactory.DrawerItem item = DrawerItemFactory.DrawerItem.PRODUCT_DETAILS;

            showMenuItem(item);
        });

        configurationLiveData
                = InjectorUtils.getConfigurationRepository(activity).getConfigurationLiveData();
        configurationLiveData.observe((LifecycleOwner)activity, (access) -> {
            // An empty configuration leaves the current entries as they are.
            if (access.isEmpty() || adapter == null) return;

            if (access.amazonDrsYn()) {
                showMenuItem(DrawerItemFactory.DrawerItem.AUTO_REPLENISHMENT);
            } else {
                hideMenuItem(DrawerItemFactory.DrawerItem.AUTO_REPLENISHMENT);
            }

            if (access.solnoliaMallYn()) {
                showMenuItem(DrawerItemFactory.DrawerItem.SMART_WORLD);
            } else {
                hideMenuItem(DrawerItemFactory.DrawerItem.SMART_WORLD);
            }

            if (access.googleAssistantYn()) {
                showMenuItem(DrawerItemFactory.DrawerItem.VOICE_ASSISTANT);
            } else {
                hideMenuItem(DrawerItemFactory.DrawerItem.VOICE_ASSISTANT);
            }
        });

        itemCountLiveData = InjectorUtils.getAnnouncementRepository(activity).getItemCount();
        itemCountLiveData.observe((LifecycleOwner)activity, (integer) -> {
            Timber.d("announcementItemCountsLiveData called " + integer);

            // A count of zero hides announcements, and any other count shows them.
            if (integer == 0) {
                hideMenuItem(DrawerItemFactory.DrawerItem.ANNOUNCEMENT);
            } else {
                showMenuItem(DrawerItemFactory.DrawerItem.ANNOUNCEMENT);
            }
        });
    }
}
