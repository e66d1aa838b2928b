package com.misalor.nuts.ui.drawer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.autoorder.AutoOrderService;
import com.misalor.nuts.csscontents.CssContentsActivity;
import com.misalor.nuts.csscontents.CssContentsViewModel;
import com.misalor.nuts.cssqna.CssMenuActivity;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.feedback.ClientFeedbackActivity;
import com.misalor.nuts.home.HomeManageActivity;
import com.misalor.nuts.ifttt.IftttIGeofenceInterface;
import com.misalor.nuts.inappbrowser.AIShoppingActivity;
import com.misalor.nuts.inappbrowser.smartworld.SmartWorldWebActivity;
import com.misalor.nuts.model.QuickActionModeResult;
import com.misalor.nuts.model.RuleResult;
import com.misalor.nuts.model.css.CssContentItemsItem;
import com.misalor.nuts.network.NetworkError;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.css.CssContentsRepository;
import com.misalor.nuts.suggestion.recordData.AppRecord;
import com.misalor.nuts.ui.settings.LaboratorySettingActivity;
import com.misalor.nuts.ui.settings.appsettings.DeveloperSettingsActivity;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.IntentUtils;
import com.misalor.nuts.utils.NetworkUtils;
import com.misalor.nuts.utils.livedata.NonNullLiveData;
import com.misalor.nuts.utils.livedata.SingleLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Owns the navigation drawer of the host activity: the drawer menu items, the quick-mode shortcut
 * row and the notice badge. The activity passed in must also be a LifecycleOwner, because every
 * observer here casts it to one.
 */
public class DrawerMain {
    /**
     * This is static, so it is shared by every DrawerMain instance. It is set to true only while
     * the drawer is idle, which stops clicks from landing during a slide or settle animation.
     */
    private static boolean canClickable;
    // View
    @BindView(R.id.drawer_layout)
    public DrawerLayout mDrawer;
    @BindView(R.id.drawer_list)
    public RecyclerView mDrawerList;
    @BindView(R.id.drawer_list_top)
    public ConstraintLayout mDrawerListTopLayout;
    @BindView(R.id.quickmode_layout)
    public LinearLayout mQuickModeLayout;
    private final Activity baseActivity;
    private DrawerListAdapter mAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayList<DrawerItem> itemList;
    private DrawerListTop mDrawerListTop;
    // CSS Notice Contents Badge
    private CssContentsViewModel CssContentsViewModel;
    // data
    private DrawerLayout.DrawerListener drawerListener;
    private QuickActionModeResult mQuickActionModeResult;
    private RuleResult mRuleModeResult;
    private HomeInfoRepository mHomeInfoRepository;
    private IftttIGeofenceInterface mIftttIGeofenceInterface;
    private boolean mIftPermissionCheck = false;
    private LiveData<AppConfiguration> configurationLiveData;
    // ===========================================================================
    // Drawer Menu list
    // ===========================================================================
    // top
    private final DrawerItem itemHome;
    private final DrawerItem itemProductManagement;
    private final DrawerItem itemAutoMode;

    // body1
    private final DrawerItem itemDivider1;
    private final DrawerItem itemCare;
    private final DrawerItem itemCareSolution;
    private final DrawerItem itemStore;

    // body2
    private final DrawerItem itemDivider2;
    private final DrawerItem itemAutoReplenishment;
    private final DrawerItem itemAIShopping;
    private final DrawerItem itemSmartDiagnosis;

    // body3
    private final DrawerItem itemDivider3;
    private final DrawerItem itemNotice;
    private final DrawerItem itemCustomerSupport;
    private final DrawerItem itemAppSetting;
    private final DrawerItem itemSolnoLiaChatbot;

    // bottom
    private final DrawerItem itemDivider4;
    private final DrawerItem itemDeveloper;
    private final DrawerItem itemClientFeedBack;
    private final DrawerItem itemLaboratory;
    // Test
    private final DrawerItem itemTucFitting;

    /**
     * The steps must run in this order. setupOrder must assign orders before setupItemList builds
     * the adapter. setupDrawerLayout hands mAdapter to the RecyclerView, so mAdapter must exist by
     * then or the list is given null.
     */
    public DrawerMain(@NonNull Activity activity, DrawerLayout.DrawerListener listener) {
        baseActivity = activity;
        ButterKnife.bind(this, activity);
        drawerListener = listener;

        // top
        itemHome = new DrawerItem(DrawerItem.VIEW_TYPE_LOCAL,
                activity.getResources().getString(R.string.CP_UX30_MANAGE_HOME), -1);

        itemProductManagement = new DrawerItem(DrawerItem.VIEW_TYPE_LOCAL,
                activity.getResources().getString(R.string.CP_UX30_MANAGE_PRODUCT), -1);

        itemAutoMode = new DrawerItem(DrawerItem.VIEW_TYPE_LOCAL,
                activity.getResources().getString(R.string.CP_UX30_MODE_AUTOMATION), -1);

        // body1
        itemDivider1 = new DrawerItem(DrawerItem.VIEW_TYPE_DIVIDER, "divider1", -1);

        itemCare = new DrawerItem(DrawerItem.VIEW_TYPE_SERVICE,
                activity.getResources().getString(R.string.CP_CARE_CARE365_W),
                R.drawable.home_ic_drawer_service_365care);

        itemCareSolution = new DrawerItem(DrawerItem.VIEW_TYPE_SERVICE,
                activity.getResources().getString(R.string.CP_CARE_CHM_CARE_SOLUTION_W),
                R.drawable.home_ic_drawer_service_care_solution);

        itemStore = new DrawerItem(DrawerItem.VIEW_TYPE_COMMERCE,
                activity.getResources().getString(R.string.CP_TM_STORE_W_NEW),
                R.drawable.home_ic_drawer_service_store);

        // body2
        itemDivider2 = new DrawerItem(DrawerItem.VIEW_TYPE_DIVIDER, "divider2", -1);

        itemAutoReplenishment = new DrawerItem(DrawerItem.VIEW_TYPE_COMMERCE,
                activity.getResources().getString(R.string.CP_AUTO_REPLENISHMENT),
                R.drawable.home_ic_drawer_service_auto);

        itemAIShopping = new DrawerItem(DrawerItem.VIEW_TYPE_COMMERCE,
                activity.getResources().getString(R.string.CP_UX30_APP_SHOPPING_NEW),
                R.drawable.home_ic_drawer_service_shopping);

        itemSmartDiagnosis = new DrawerItem(DrawerItem.VIEW_TYPE_SERVICE,
                activity.getResources().getString(R.string.CP_NAME_SMART_DIAGNOSIS_W),
                R.drawable.home_ic_drawer_service_smartdiagnosis);

        // body3
        itemDivider3 = new DrawerItem(DrawerItem.VIEW_TYPE_DIVIDER, "divider3", -1);

        itemNotice = new DrawerItem(DrawerItem.VIEW_TYPE_SERVICE,
                activity.getResources().getString(R.string.CP_POP_TITLE_NOTICE_W),
                R.drawable.home_ic_drawer_setting_noti);

        itemCustomerSupport = new DrawerItem(DrawerItem.VIEW_TYPE_SERVICE,
                activity.getResources().getString(R.string.AC_SETTING_SUPPORT_W),
                R.drawable.home_ic_drawer_setting_cs);

        itemAppSetting = new DrawerItem(DrawerItem.VIEW_TYPE_SERVICE,
                activity.getResources().getString(R.string.CP_UX30_APP_SETTINGS),
                R.drawable.home_ic_drawer_setting_setting);

        itemSolnoLiaChatbot = new DrawerItem(DrawerItem.VIEW_TYPE_SERVICE,
                activity.getResources().getString(R.string.CP_UX30_APP_CHATBOT),
                R.drawable.home_ic_drawer_service_chatbot);

        // bottom
        itemDivider4 = new DrawerItem(DrawerItem.VIEW_TYPE_DIVIDER, "divider4", -1);

        // developer
        itemDeveloper = new DrawerItem(DrawerItem.VIEW_TYPE_SERVICE,
                activity.getResources().getString(R.string.developer),
                R.drawable.home_ic_drawer_setting_setting);

        itemClientFeedBack = new DrawerItem(DrawerItem.VIEW_TYPE_SERVICE,
                activity.getResources().getString(R.string.CP_CLIENT_FEEDBACK),
                R.drawable.home_ic_drawer_service_auto);

        itemLaboratory = new DrawerItem(DrawerItem.VIEW_TYPE_SERVICE,
                activity.getResources().getString(R.string.dogfood_laboratory),
                R.drawable.home_ic_drawer_setting_setting);

        itemTucFitting = new DrawerItem(-1, "tucFitting", -1);

        // Orders are set before any item reaches the adapter, because items added later by the
        // configuration observer depend on them.
        setupOrder();
        setupItemList();
        setupDrawerLayout();
        // This resets the shared flag to true for every new instance, even if another drawer is in
        // the middle of an animation.
        canClickable = true;

        mHomeInfoRepository = InjectorUtils.getHomeInfoRepository(baseActivity);
        mIftttIGeofenceInterface = new IftttIGeofenceInterface(activity, baseActivity);
        mIftttIGeofenceInterface.getGeofenceDBList();
    }

    /**
     * Items are matched by title text, not by position. Two items with the same localized string
     * would therefore take the first matching branch. itemAutoMode can be retitled by
     * applyConfiguration, and getTitle is read at click time, so the renamed title still matches.
     */
    private void handleItemClick(View view, int pos, String title) {
        if (!canClickable) {
            Timber.d("canClickable is false");
            return;
        }

        // close drawer
        mDrawer.closeDrawer(Gravity.START);

        // An empty home id means no current home, so no screen is opened. The drawer has already
        // been closed at this point.
        if (title.equals(itemHome.getTitle())) {
            String homeId = mDrawerListTop.getHomeID();
            if (!homeId.isEmpty()) {
                Intent intent = new Intent(baseActivity, HomeManageActivity.class);
                intent.putExtra("HOME_ID", homeId);
                intent.putExtra("toolbar_title", itemHome.getTitle());
                baseActivity.startActivity(intent);
            }
        } else if (title.equals(itemProductManagement.getTitle())) {
            String homeId = mDrawerListTop.getHomeID();
            if (!homeId.isEmpty()) {
                Intent fragmentIntent = FragmentIntentUtils.getDashboardFragmentIntent(baseActivity, "productManageFragment");
                fragmentIntent.putExtra("HOME_ID", homeId);
                baseActivity.startActivity(fragmentIntent);
            }
        } else if (title.equals(itemAutoMode.getTitle())) {
            IntentUtils.actionWebIntentGoState(baseActivity, "GIF_CEN01_ModeView");
        } else if (title.equals(itemCustomerSupport.getTitle())) {
            Intent intent = new Intent(baseActivity, CssMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            baseActivity.startActivity(intent);
        } else if (title.equals(itemNotice.getTitle())) {
            Intent contentIntent = new Intent(baseActivity, CssContentsActivity.class);
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent.putExtra("INTENT_TYPE_SCREEN", "SCREEN_TYPE_ANNOUNCEMENT");
            baseActivity.startActivity(contentIntent);
            // The badge is cleared locally before the list is notified. refreshNewBadge may turn
            // it on again on the next notice fetch.
            itemNotice.setNewBadge(false);
            mAdapter.notifyDataSetChanged();

            FirebaseUtils.getInstance(baseActivity).sendEventUsedFeatureLogEvent("Native-drawer-notice-list");
        } else if (title.equals(itemAppSetting.getTitle())) {
            baseActivity.startActivity(FragmentIntentUtils.getDashboardFragmentIntent(baseActivity, "AppSettingsActivity"));
        } else if (title.equals(itemSolnoLiaChatbot.getTitle())) {
            AppRecord.setChatbotUsed(baseActivity);
            baseActivity.startActivity(FragmentIntentUtils.getDashboardFragmentIntent(baseActivity, "ChatBotWebFragment"));
        } else if (title.equals(itemSmartDiagnosis.getTitle())) {
            baseActivity.startActivity(FragmentIntentUtils.getDashboardFragmentIntent(baseActivity, "SmartDiagnosisActivity"));
        } else if (title.equals(itemStore.getTitle())) {
            Intent intent = new Intent(baseActivity, SmartWorldWebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            baseActivity.startActivity(intent);

            FirebaseUtils.getInstance(baseActivity).sendEventUsedFeatureLogEvent("GCM-Commerce-Commerce-Store");
        } else if (title.equals(itemAutoReplenishment.getTitle())) {
            AutoOrderService.startNextAutoOrderActivity(baseActivity);
        } else if (title.equals(itemAIShopping.getTitle())) {
            Intent intent = new Intent(baseActivity, AIShoppingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            baseActivity.startActivity(intent);

            FirebaseUtils.getInstance(baseActivity).sendEventUsedFeatureLogEvent("GCM-Commerce-Commerce-Shopping");
        } else if (title.equals(itemLaboratory.getTitle())) {
            baseActivity.startActivity(new Intent(baseActivity, LaboratorySettingActivity.class));
        } else if (title.equals(itemDeveloper.getTitle())) {
            baseActivity.startActivity(new Intent(baseActivity, DeveloperSettingsActivity.class));
        } else if (title.equals(itemClientFeedBack.getTitle())) {
            Intent intent = new Intent(baseActivity, ClientFeedbackActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            baseActivity.startActivity(intent);
        } else if (title.equals(itemTucFitting.getTitle())) {
            IntentUtils.actionWebIntentGoState(baseActivity, "WUX_PROTOTYPE_MAIN");
        } else if (title.equals(itemCare.getTitle())) {
            StringBuilder paramBuilder = new StringBuilder();
            paramBuilder.append("thinqapp://care?")
                    .append("state=").append("CHM_Main")
                    .append("&")
                    .append("from=").append("DRAWER");

            IntentUtils.goCareModule(baseActivity, paramBuilder.toString());
        } else if (title.equals(itemCareSolution.getTitle())) {
            StringBuilder paramBuilder = new StringBuilder();
            paramBuilder.append("thinqapp://care?")
                    .append("state=").append("CTM")
                    .append("&")
                    .append("from=").append("DRAWER");

            IntentUtils.goCareModule(baseActivity, paramBuilder.toString());
        }
    }

    /**
     * A null list is ignored, so the menu keeps its current state. A non-empty list of owned
     * products in the current home shows the menu, and an empty list hides it.
     */
    private void updateAutoReplenishmentMenu(List<?> items) {
        if (items == null) {
            return;
        }

        if (items.size() != 0) {
            mAdapter.addItem(itemAutoReplenishment);
        } else {
            mAdapter.removeItem(itemAutoReplenishment);
        }
    }

    /**
     * A new observer is registered on every call. Each configuration update with autoOrderYn on
     * therefore adds one more observer for the activity's lifecycle.
     */
    private void checkAutoReplenishmentMenu() {
        InjectorUtils.getProductsRepository(baseActivity).getOwnT20ProductListLiveDataByCurrentHome()
                .observe((LifecycleOwner) baseActivity,
                        items -> {
                            updateAutoReplenishmentMenu(items);
                        }
                );
    }

    /**
     * The rule query is wrapped twice: first in NonNullLiveData, then in SingleLiveData, before it
     * is observed.
     */
    private void observeRules(String currentHomeId) {
        NonNullLiveData<RuleResult> rules = new NonNullLiveData<>(InjectorUtils.getIftttRepository(baseActivity).getRuleList(currentHomeId, "all", "true"));

        SingleLiveData<RuleResult> singleRules = new SingleLiveData<>(rules);
        singleRules.observe((LifecycleOwner) baseActivity, ruleResult -> {
            applyRuleResult(ruleResult);
        });
    }

    /**
     * Permission request code 34 is passed here. If permission is not already granted, the flag is
     * set, and applyRuleResult will skip later recovery attempts. Recovery still runs for this
     * result either way.
     */
    private void recoverGeofence(RuleResult result) {
        if (mIftttIGeofenceInterface.geofenceListForRuleContent(result).size() > 0) {
            if (!mIftttIGeofenceInterface.checkGeofencePermission(baseActivity, 34, true)) {
                mIftPermissionCheck = true;
            }
            mIftttIGeofenceInterface.recoveryGeofence(result);
        }
    }

    /**
     * Geofence recovery runs on the AsyncTask background pool, away from the UI thread. The view
     * updates below run on the observer's thread.
     */
    private void applyRuleResult(RuleResult ruleResult) {
        if (ruleResult.result != null) {
            if (ruleResult.result.rules != null) {
                if (!mIftPermissionCheck) {
                    AsyncTask.execute(() -> {
                        recoverGeofence(ruleResult);
                    });
                }
            }

            // A result that compares lower than the one already shown is dropped, so a late stale
            // response does not overwrite newer rules.
            if ((mRuleModeResult != null) && mRuleModeResult.compareTo(ruleResult) > 0) {
                return;
            }

            mRuleModeResult = ruleResult;

            // Views are cleared even when the new result has no rules, so the shortcut row ends up
            // empty in that case.
            mQuickModeLayout.removeAllViews();
            if (mRuleModeResult.result.rules != null) {
                List<RuleResult.Rule> quickRules = new ArrayList<>();

                for (RuleResult.Rule rules : mRuleModeResult.result.rules) {
                    // Only rules with a positive shortcut value are quick modes. A value of zero
                    // or less means the rule is not pinned.
                    if (rules.shortcut > 0) {
                        quickRules.add(rules);
                    }
                }

                // Sort rules by shortcut
                Collections.sort(quickRules,
                        (rule1, rule2) -> (rule1.shortcut - rule2.shortcut));

                for (RuleResult.Rule rules : quickRules) {
                    mQuickModeLayout.addView(new DrawerModeItemView(
                            baseActivity,
                            (LifecycleOwner) baseActivity,
                            rules,
                            mDrawer));
                }

            }
        }
    }

    /**
     * An empty configuration, or a call before the adapter exists, changes nothing. addItem and
     * removeItem are called on every update, so repeated configurations must leave the list
     * unchanged.
     */
    private void applyConfiguration(AppConfiguration configuration) {
        if (!configuration.isEmpty() && mAdapter != null) {
            Timber.d("configuration11 %s", configuration);
            if (configuration.careServiceYn()) {
                mAdapter.addItem(itemCare);
            } else {
                mAdapter.removeItem(itemCare);
            }

            if (configuration.careSolutionYn()) {
                mAdapter.addItem(itemCareSolution);
            } else {
                mAdapter.removeItem(itemCareSolution);
            }

            if (configuration.solnoliaMallYn()) {
                mAdapter.addItem(itemStore);
            } else {
                mAdapter.removeItem(itemStore);
            }

            if (configuration.chatBotYn()) {
                mAdapter.addItem(itemSolnoLiaChatbot);
            } else {
                // When the chatbot is disabled, it is also recorded as used.
                AppRecord.setChatbotUsed(baseActivity);
                mAdapter.removeItem(itemSolnoLiaChatbot);
            }

            // Amazon DRS or Alexa always shows the menu. Auto order alone makes visibility depend
            // on the owned product list, which is checked asynchronously.
            if (configuration.amazonDrsYn() || configuration.amazonAlexaYn()) {
                mAdapter.addItem(itemAutoReplenishment);
            } else if (configuration.autoOrderYn()) {
                checkAutoReplenishmentMenu();
            } else {
                mAdapter.removeItem(itemAutoReplenishment);
            }

            if (configuration.aiShoppingYn()) {
                mAdapter.addItem(itemAIShopping);
            } else {
                mAdapter.removeItem(itemAIShopping);
            }

            // This title change is never reverted in this class. A later configuration with
            // automation enabled keeps the dashboard mode title.
            if (!configuration.automationYn()) {
                itemAutoMode.setTitle(baseActivity.getResources().getString(R.string.CP_LABEL_DASHBOARD_MODE));
            }

            if (configuration.solnoliaAnnouncementYn()) {
                mAdapter.addItem(itemNotice);
            } else {
                mAdapter.removeItem(itemNotice);
            }

            // If no item of view type 4 remains, delete divider2
            if (!mAdapter.isExistItemViewType(4)) {
                mAdapter.removeItem(itemDivider2);
            }
        }
    }

    private void handleCssContents(CssContentsRepository.CssResult cssResult) {
        if (cssResult == null) {
            Timber.e("setItemList : items are null or isFinishing()");
            return;
        }

        NetworkError status = cssResult.status;
        if (status == null) {
            return;
        }

        // Gives up only when the repository reports no connection and the device check also finds
        // no network.
        if ((status == NetworkError.NETWORK_NOT_CONNECTED) && !NetworkUtils.isNetworkConnected(baseActivity)) {
            Timber.e("Network status is connected but actually LAN is not working");
            return;
        }

        if (status == NetworkError.CODE_SUCCESS && cssResult.responseList != null) {
            // Only the first item of the list is compared, in refreshNewBadge, so the list is
            // expected newest first.
            refreshNewBadge((List<CssContentItemsItem>) cssResult.responseList);
        }
    }

    private void setupDrawerLayout() {
        // Drawer listener set
        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                getQuickMode();
                FirebaseUtils.getInstance(baseActivity).sendEventUsedFeatureLogEvent("GCM-Dashboard-Drawer");
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Clicks are blocked while the drawer is dragging or settling, which prevents
                // double navigation during close animations.
                canClickable = (newState == DrawerLayout.STATE_IDLE);
            }
        });

        mDrawerListTop = new DrawerListTop(mDrawerListTopLayout, baseActivity, mDrawer);
        // Set the adapter for the list view
        mDrawerList.setLayoutManager(new LinearLayoutManager(baseActivity));
        // This assigns mAdapter, which setupItemList has already created.
        mDrawerList.setAdapter(mAdapter);

        mDrawerToggle = new ActionBarDrawerToggle(
                baseActivity, mDrawer, R.string.drawer_open,
                R.string.drawer_close);

        mDrawer.addDrawerListener(mDrawerToggle);
        mDrawer.addDrawerListener(drawerListener);

        // Syncs the toggle indicator with the drawer's current open or closed state after the
        // listeners are attached.
        mDrawerToggle.syncState();
    }

    private void setupItemList() {
        itemList = new ArrayList<>();
        itemList.add(itemHome);
        itemList.add(itemProductManagement);
        itemList.add(itemAutoMode);
        itemList.add(itemDivider1);
        itemList.add(itemSmartDiagnosis);
        itemList.add(itemCare);
        itemList.add(itemCareSolution);
        itemList.add(itemDivider2);
        itemList.add(itemStore);
        itemList.add(itemAIShopping);
        itemList.add(itemDivider3);
        itemList.add(itemCustomerSupport);
        itemList.add(itemSolnoLiaChatbot);
        itemList.add(itemAppSetting);

        Timber.d("addDeveloperMenu");
        // The developer items are added only when the "developer_ui" preference was true at
        // construction. Toggling the preference later has no effect until a new DrawerMain is
        // created.
        boolean dev = InjectorUtils.getPublicSharedPreference(baseActivity).getBoolean("developer_ui", false);
        if (dev) {
            itemList.add(itemDivider4);
            itemList.add(itemLaboratory);
            itemList.add(itemDeveloper);
            itemList.add(itemClientFeedBack);
        }

        // Notice, auto replenishment and divider4 are not in the initial list. Notice and auto
        // replenishment appear only through configuration or badge logic.
        mAdapter = new DrawerListAdapter(baseActivity, itemList);
        configurationLiveData = InjectorUtils.getConfigurationRepository(baseActivity).getConfigurationLiveData();
        configurationLiveData.observe((LifecycleOwner) baseActivity,
                configuration -> {
                    applyConfiguration(configuration);
                }
        );
    }

    /**
     * These order values fix each item's slot, so addItem can place items later in the right
     * position. A new item needs a unique order between its neighbours.
     */
    private void setupOrder() {
        itemHome.setOrder(0);
        itemProductManagement.setOrder(1);
        itemAutoMode.setOrder(2);
        itemDivider1.setOrder(3);
        itemSmartDiagnosis.setOrder(4);
        itemCare.setOrder(5);
        itemCareSolution.setOrder(6);
        itemDivider2.setOrder(7);
        itemAutoReplenishment.setOrder(8);  // Auto Order
        itemStore.setOrder(9);
        itemAIShopping.setOrder(10);
        itemDivider3.setOrder(11);
        itemNotice.setOrder(12);
        itemCustomerSupport.setOrder(13);
        itemSolnoLiaChatbot.setOrder(14);
        itemAppSetting.setOrder(15);
        itemDivider4.setOrder(16);
        itemLaboratory.setOrder(17);
        itemDeveloper.setOrder(18);
        itemClientFeedBack.setOrder(19);
    }

    /**
     * Must be called after construction. Until then, clicks have no handler and the top section is
     * not created.
     */
    public void actionMenuItem() {
        mDrawerListTop.createTop(baseActivity);
        mAdapter.setItemClick((view, pos, title) -> handleItemClick(view, pos, title));
    }

    public void closeDrawerHomePopup() {
        if (mDrawerListTop != null) {
            if (mDrawerListTop.mHomeSpinner != null) {
                mDrawerListTop.mHomeSpinner.closePopup();
            }
        }
    }

    /**
     * This is called on each drawer open. Every call creates a new observer chain, so the quick
     * modes are refetched for whatever home is current at that time.
     */
    public void getQuickMode() {

        NonNullLiveData<String> currentHome = new NonNullLiveData<>(mHomeInfoRepository.getCurrentHomeIdLiveData());

        SingleLiveData<String> currentHomeId = new SingleLiveData<>(currentHome);
        currentHomeId.observe((LifecycleOwner) baseActivity, currentHomeIdString -> {
            observeRules(currentHomeIdString);
        });

    }

    /**
     * The badge shows when the stored "show_notice_id" differs from the newest item's id, which
     * includes when nothing is stored yet. An empty or null list removes the notice item entirely.
     */
    public void refreshNewBadge(List<CssContentItemsItem> result) {
        boolean isNew = false;
        if (result != null && result.size() > 0) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(baseActivity);
            String newestItemId = pref.getString("show_notice_id", "");
            if (newestItemId != null) {
                isNew = !newestItemId.equals(result.get(0).parentItem.id);
                itemNotice.setNewBadge(isNew);
            }
        } else {
            mAdapter.removeItem(itemNotice);
        }

        mAdapter.notifyDataSetChanged();
    }

    public void removeCssContentsObserver() {
        if (CssContentsViewModel != null) {
            CssContentsViewModel.getContentListWithNetworkStatus().
                    removeObservers((LifecycleOwner) baseActivity);
        }
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        mDrawerToggle.setDrawerIndicatorEnabled(enable);
    }

    /**
     * The view model is created once and then reused. Each call adds another observer and triggers
     * a new notice fetch, so callers should pair calls with removeCssContentsObserver.
     */
    public void updateCssContentsBadge() {
        if (CssContentsViewModel == null) {
            CssContentsViewModel = new CssContentsViewModel(baseActivity, true);
        }

        CssContentsViewModel.getContentListWithNetworkStatus().observe(
                (LifecycleOwner) baseActivity,
                cssResult -> handleCssContents(cssResult));
        CssContentsViewModel.updateNoticeContentList();
    }
}
