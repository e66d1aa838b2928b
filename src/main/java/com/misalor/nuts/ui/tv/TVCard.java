/*
 * Dashboard card for a TV device whose body is drawn by a TV plugin through broadcasts. bindView
 * stores the product and sets an attach listener on the card view. On attach, a receiver for
 * ACTION_TVCARD_UPDATE is registered and ACTION_TVCARD_ADDED is sent, so the plugin answers with
 * RemoteViews and status extras; on detach, the receiver is removed. Each update applies the
 * RemoteViews that match the grid span, pushes connection and power state into TVCardViewModel,
 * and records the registration-failed and connecting flags that decide what a click does.
 * createViewHolder must run before bindView, because it creates the view model that bindView and
 * the receiver use; it also forwards host lifecycle events to PluginInterfaceManager.
 */
package com.misalor.nuts.ui.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import butterknife.BindView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.plugin.PluginInterfaceManager;
import com.misalor.nuts.ui.dashboard.BindingHolder;
import com.misalor.nuts.ui.dashboard.Card;
import com.misalor.nuts.ui.dashboard.ProductGridLayoutManager;
import com.misalor.nuts.utils.IntentUtils;

import timber.log.Timber;

/**
 * TV device product card type
 */
public class TVCard extends Card implements LifecycleObserver {

    private static final String TAG = "TVCard";

    private static final String TV_CARD_VIEW = "tvCardView";
    private static final String TV_VIEW_ID = "viewId";
    private static final String TV_REGISTRATION_FAILED = "tvRegistrationStatus";
    public static final String ACTION_TVCARD_ADDED = "com.misalor.nuts.ui.tv.tvcardadded";
    public static final String ACTION_TVCARD_UPDATE = "com.misalor.nuts.ui.tv.tvcardupdate";
    public static final String ACTION_TV_DEVICE_INITIALIZE = "com.misalor.nuts.ui.tv.tvdeviceinitialize";

    private final PluginInterfaceManager mPluginInterfaceManager;
    @Nullable
    private BroadcastReceiver mTVCardViewReceiver;
    private final Context mContext;
    @Nullable
    private String mTargetActivity;
    @Nullable
    private DashboardView mProduct;
    /**
     * Created in createViewHolder and null before it, so bindView and the receiver depend on that
     * call having happened first.
     */
    private TVCardViewModel mTVCardVM;

    /**
     * Refreshed from each matching update; while true, a click asks the plugin to initialize the
     * device instead of opening an activity.
     */
    private boolean isRegistrationFailed = false;
    /**
     * True while the plugin reports the TV as connecting; clicks do nothing then, and detaching
     * clears it.
     */
    private boolean bTvConnecting = false;
    /**
     * -1 means no update has been seen since the last bind, so the first update after binding
     * always differs from it and redraws the container.
     */
    private int mConnectionStatus = -1;
    private int mPowerStatus = -1;
    /**
     * Last power on/off extra received; bindView passes it to the view model, so a rebound card
     * starts from the last known state.
     */
    private boolean mPowerOnOffState = false;

    @BindView(R.id.card_header_icon)
    ImageView mHeaderIcon;
    @BindView(R.id.main_tv_device_cardview)
    TVDeviceCardView mainTVDeviceCardView;
    @BindView(R.id.tv_card_view_container)
    FrameLayout tvCardViewContainer;


    public TVCard(final Context context) {
        super(context);
        this.mContext = context;
        this.mPluginInterfaceManager = PluginInterfaceManager.getInstance(context);
    }

    /**
     * Driven by the card view's attach listener, so a receiver exists only while the card is
     * attached. Clearing bTvConnecting on detach lets a reattached card accept clicks before a
     * fresh update arrives.
     */
    private void onAttachChanged(DashboardView product, boolean isAttached) {
        if (isAttached) {
            registerTVCardViewReceiver(product);
            // Sent after the receiver is registered, so the plugin's reply can be received.
            sendTVPluginBroadcast();
        } else {
            unregisterTVCardViewReceiver();
            bTvConnecting = false;
        }
    }

    /***
     *  <P> In case of "registration failed" -> retry TV Card registration by sending TV Device initialization  to TV plugin via Broadcast
     *  <P> In other cases -> send TV Plugin Intent and start selected Activity
     */
    private void onClickCard() {

        if (isRegistrationFailed) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_TV_DEVICE_INITIALIZE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(this.mContext.getPackageName());
            // mProduct is set by bindView; the productId extra tells the plugin which device to
            // initialize.
            intent.putExtra("productId", mProduct.id);
            this.mContext.sendBroadcast(intent);
        } else if (!bTvConnecting) {
            // The target comes from the plugin's update; until one arrives, or when it is empty,
            // clicks open nothing.
            if (mTargetActivity != null && !mTargetActivity.isEmpty()) {
                final Intent intent = new Intent();
                intent.setClassName(this.mContext.getPackageName(), mTargetActivity);
                intent.putExtra("productId", mProduct.id);
                this.mContext.startActivity(intent);
            }
        }
    }

    /***
     *  <P> Create {@link #mTVCardViewReceiver} instance, and update {@link TVCardViewModel} after receiving TV plugin Broadcast.
     */
    private void registerTVCardViewReceiver(final DashboardView product) {

        // Keeps the existing receiver, so repeated attach calls do not register it twice.
        if (mTVCardViewReceiver != null) {
            return;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TVCARD_UPDATE);

        mTVCardViewReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {

                // Drops broadcasts that IntentUtils.validateIntent rejects or that are not
                // addressed to this app's package.
                if (!validateIntentWithPackage(intent)) {
                    return;
                }

                // Without the bound container there is nowhere to place the remote view, so the
                // update is ignored.
                if (tvCardViewContainer == null) {
                    return;
                }

                Timber.d("mTVCardViewReceiver registering..." + "deviceId : " + product.id + " : intent = " + intent);

                // Every card's receiver gets every update; only the card whose product id equals
                // the productId extra acts on it. product is the one captured when the receiver
                // was registered, not the latest mProduct.
                if (product.id.equals(intent.getExtras().get("productId"))) {

                    mTargetActivity = intent.getStringExtra("com.misalor.nuts.extra.EXTRA_TARGET_ACTIVITY");
                    mTVCardVM.setTargetActivity(mTargetActivity);

                    // The plugin sends both sizes; the one matching the span count is applied, in
                    // line with the layout chosen in getCardLayout.
                    final RemoteViews tvCardView2x = intent.getParcelableExtra(TV_CARD_VIEW + "2x");
                    final RemoteViews tvCardView3x = intent.getParcelableExtra(TV_CARD_VIEW + "3x");
                    View view;

                    if (2 == ProductGridLayoutManager.getSpanCount(mContext)) {
                        view = tvCardView2x.apply(context.getApplicationContext(), tvCardViewContainer);
                    } else {
                        view = tvCardView3x.apply(context.getApplicationContext(), tvCardViewContainer);
                    }

                    if (null != view) {
                        Timber.d("RemoteView is NOT NULL");
                        int connectionStatus = intent.getExtras().getInt("connectionStatus");
                        // The boolean is folded to 1 or 0 so it can be compared with the int
                        // mPowerStatus, whose reset value is -1.
                        int powerStatus = intent.getExtras().getBoolean("powerStatus") ? 1 : 0;
                        boolean isPowerOnState = intent.getExtras().getBoolean("powerOnOffStatus");


                        // update current connection/power states
                        if (connectionStatus == 0) {
                            mTVCardVM.setDisconnectedState();
                            // This reads the flag from the previous update, because
                            // isRegistrationFailed is refreshed only further down.
                            if (isRegistrationFailed) {
                                mTVCardVM.setConnectionInitialized();
                            }
                        } else {
                            if (isPowerOnState) {
                                mTVCardVM.setConnectedAndPowerOn();
                            } else {
                                mTVCardVM.setConnectedAndPowerOff();
                            }
                        }

                        // Redraws only when connection or power changed. After a rebind both
                        // fields are -1, so an update with connectionStatus 1 and powerStatus 0
                        // replaces the view. A repeat with the same values keeps the old view and
                        // discards the newly applied one.
                        if (mConnectionStatus != connectionStatus || mPowerStatus != powerStatus) {
                            Timber.d("update TV CardRemoteView");
                            tvCardViewContainer.removeAllViews();
                            tvCardViewContainer.addView(view);
                        }

                        // CardView contains ViewID?
                        final int viewId = intent.getIntExtra(TV_VIEW_ID, -1);
                        // A positive id names an ImageView in the container; the -1 default means
                        // none, and no hover-enter accessibility event is sent.
                        if (viewId > 0) {
                            ImageView imageView = tvCardViewContainer.findViewById(viewId);
                            imageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                        }

                        // Stored after the view model was updated, so the registration check above
                        // saw the previous value.
                        isRegistrationFailed = intent.getExtras().getBoolean(TV_REGISTRATION_FAILED);
                        bTvConnecting = intent.getExtras().getBoolean("IsConnecting");
                        mConnectionStatus = connectionStatus;
                        mPowerStatus = powerStatus;
                        mPowerOnOffState = isPowerOnState;

                    } else {
                        Timber.d("RemoteView is NULL");
                    }
                }
            }
        };

        mContext.registerReceiver(mTVCardViewReceiver, filter);
    }

    /***
     *  <P> Sending Intent of ACTION_TVCARD_ADDED to TVPlugin
     */
    private void sendTVPluginBroadcast() {
        // Announces this card so the plugin replies with ACTION_TVCARD_UPDATE; it reads mProduct,
        // so bindView must have run.
        final Intent intent = new Intent(ACTION_TVCARD_ADDED);
        intent.setPackage(this.mContext.getPackageName());
        intent.putExtra("productId", mProduct.id);
        this.mContext.sendBroadcast(intent);
    }

    private void unregisterTVCardViewReceiver() {
        if (mTVCardViewReceiver != null) {
            mContext.unregisterReceiver(mTVCardViewReceiver);
            // Cleared so that the next attach registers again and a second detach does nothing.
            mTVCardViewReceiver = null;
        }
    }

    /**
     * True only when the package name is known, IntentUtils accepts the intent, and the intent's
     * explicit package equals this app's package.
     */
    private boolean validateIntentWithPackage(Intent intent) {
        if (mContext.getPackageName() == null) {
            return false;
        }
        return IntentUtils.validateIntent(intent) && mContext.getPackageName().equals(intent.getPackage());
    }

    // -------
    // Bindable
    // -------
    @Override
    public void bindView(@NonNull final ViewDataBinding binding, @NonNull final DashboardView product) {
        // Shows the last known power state before any new update; resetting both statuses to -1
        // makes the next update for this product always redraw the container.
        mTVCardVM.setView(product, mPowerOnOffState);
        mProduct = product;
        mConnectionStatus = -1;
        mPowerStatus = -1;
        // The listener captures this product, so a later attach registers a receiver that filters
        // on its id.
        mainTVDeviceCardView.setOnTVDeviceCardViewAttachListener(isAttached -> onAttachChanged(product, isAttached));
    }

    @Override
    protected int getCardLayout() {
        // A span of 2 uses the 2x layout and any other span uses the 3x layout; the receiver
        // applies the RemoteViews of the same size.
        if (ProductGridLayoutManager.getSpanCount(mContext) == 2) {
            return R.layout.plugin_tv_state_card_2x;
        } else {
            return R.layout.plugin_tv_state_card_3x;
        }

    }

    @NonNull
    @Override
    public BindingHolder createViewHolder(@NonNull ViewGroup rootView, LifecycleOwner lifecycleOwner) {
        Timber.d("createViewHolder ");
        // Registering as an observer makes the lifecycle methods below fire with the host's
        // events.
        lifecycleOwner.getLifecycle().addObserver(this);
        // Created before super.createViewHolder so it exists when the binding variable is set; its
        // click callback is onClickCard.
        mTVCardVM = new TVCardViewModel(mContext, this::onClickCard);
        final BindingHolder holder = super.createViewHolder(rootView, lifecycleOwner);
        // data binding variable id of the TV card view model
        holder.getBinding().setVariable(76, mTVCardVM);
        return holder;
    }

    // -------
    // Plugin interface
    // -------
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // Each host lifecycle event is forwarded as its own code: 0 on create, 1 on resume, 2 on
        // pause and 3 on destroy.
        mPluginInterfaceManager.sendDashboardActivityLifeCycle(0);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        mPluginInterfaceManager.sendDashboardActivityLifeCycle(3);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        mPluginInterfaceManager.sendDashboardActivityLifeCycle(2);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        mPluginInterfaceManager.sendDashboardActivityLifeCycle(1);
    }
}
