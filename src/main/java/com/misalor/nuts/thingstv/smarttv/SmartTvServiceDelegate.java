package com.misalor.nuts.thingstv.smarttv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.Things;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsStatus;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ProductDao;
import com.misalor.nuts.database.dao.ReminderDao;
import com.misalor.nuts.database.dao.TVNotiDao;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductOrder;
import com.misalor.nuts.database.entities.TVNoti;
import com.misalor.nuts.database.entities.TVReminder;
import com.misalor.nuts.login.AccountIF;
import com.misalor.nuts.thingstv.epg.EPGUtils;
import com.misalor.nuts.thingstv.utils.Utility;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.IntentUtils;
import com.misalor.nuts.utils.PreferenceUtils;
import com.misalor.nuts.utils.ServerType;

import io.reactivex.Flowable;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * Process-wide singleton that keeps the connection to the Things API client, mirrors registered
 * TVs into the local product, TV notification and reminder tables, and caches per-device EPG
 * channel state for the UI.
 */
public class SmartTvServiceDelegate {
    private static final String LOG_TAG = SmartTvServiceDelegate.class.getSimpleName();

    public static final int NOTIFICATION_OFF = 0;
    public static final int TV_SERVICE_TYPE = 3;
    public static final int DEVICE_TYPE = 17;
    public static final int SEAMLESS_SERVICE_TYPE = 6;

    private Context mContext = null;
    private SmartTvServiceWrapper mServiceWrapper = null;

    private String mAccountLanguage;
    private String mAccountCountry;

    private static SmartTvServiceDelegate sInstance = null;
    private ApiClientHandler mApiClientHandler;

    private HashMap<String, MutableLiveData<Object>> mObservableDevices = new HashMap<>();
    private ProductDao productDao;
    private TVNotiDao tvNotiDao;
    private ReminderDao reminderDao;
    private static AlarmManager alarmManager;
    private List<ChannelState> channelStates = new ArrayList<ChannelState>();
    private Handler epgHandler;
    private ChannelLogoLoader channelLogoTask;
    private PreferenceUtils preferenceUtils;
    private Intent mWifiStateIntent, mWifiStateChangeIntent, mConnectivityIntent;

    /**
     * The stored return values are the sticky intents the system replays on registration. Each
     * receiver compares against its field to skip that replay. These fields must be set before any
     * receiver can run the replay, which holds because registerReceiver returns before dispatch.
     */
    private void registerWifiReceivers() {
        IntentFilter wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiStateIntent = mContext.registerReceiver(mWifiStateReceiver, wifiStateFilter);

        IntentFilter wifiStateChangeFilter = new IntentFilter();
        wifiStateChangeFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiStateChangeIntent = mContext.registerReceiver(mWifiStateChangeReceiver, wifiStateChangeFilter);
        

        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityIntent = mContext.registerReceiver(mConnectivityReceiver, connectivityFilter);
    }

    /**
     * Receives WIFI_STATE_CHANGED_ACTION. Registering for this sticky broadcast delivers the
     * current state once at once; that first delivery only clears mWifiStateIntent and is ignored,
     * so only real later changes re-register the scheduler job.
     */
    private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( !IntentUtils.validateIntent(intent) ) {
                return;
            }

            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A null field means the sticky replay was already consumed (or none existed), so
                // this event is a genuine change.
                if(mWifiStateIntent == null) {
                    if(Utility.loginCompleted(context)) {
                        SingleJobSchedulerManager.getInstance(context).registerJobInfo();
                    }
                } else {
                    mWifiStateIntent = null;
                }
            }


        }
    };


    /**
     * Receives NETWORK_STATE_CHANGED_ACTION. It uses the same rule as the wifi state receiver: the
     * sticky replay sets mWifiStateChangeIntent at registration and is swallowed here once, and
     * later events schedule the job after login.
     */
    private final BroadcastReceiver mWifiStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if( !IntentUtils.validateIntent(intent) ) {
                return;
            }

            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                if(mWifiStateChangeIntent == null) {
                    if(Utility.loginCompleted(context)) {
                        SingleJobSchedulerManager.getInstance(context).registerJobInfo();
                    }
                } else {
                    mWifiStateChangeIntent = null;
                }
            }

        }

    };

    /**
     * Receives CONNECTIVITY_ACTION and skips its first sticky replay the same way, using
     * mConnectivityIntent as the marker.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ( !IntentUtils.validateIntent(intent) ) {
                return;
            }

            String action = intent.getAction();
            if ( action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
                if(mConnectivityIntent == null) {
                    if(Utility.loginCompleted(context)) {
                        SingleJobSchedulerManager.getInstance(context).registerJobInfo();
                    }
                } else {
                    mConnectivityIntent = null;
                }
            }
        }
    };

    /**
     * Creates and initializes the instance on first call only. Later contexts are ignored for
     * everything except alarmManager, which is refreshed on every call from the caller's context.
     */
    public static synchronized SmartTvServiceDelegate getInstance(Context context) {
        if ( sInstance == null ) {
            sInstance = new SmartTvServiceDelegate();
            sInstance.initialize(context);
        }
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        return sInstance;
    }

    /**
     * Stores the first caller's context for the lifetime of the singleton. The wrapper must exist
     * before the receivers are registered, and the DAOs are cached here but lazily re-fetched by
     * the remove and insert helpers if null.
     */
    private void initialize(Context context) {
        this.mContext = context;

        mServiceWrapper = SmartTvServiceWrapper.getInstance(mContext);

        registerWifiReceivers();

        preferenceUtils = new PreferenceUtils(mContext);
        productDao = AppDatabase.getInstance(mContext).productDao();
        tvNotiDao = AppDatabase.getInstance(context).tvNotiDao();
        reminderDao = AppDatabase.getInstance(context).reminderDao();
    }

    /**
     * Replaces any previous handler without disconnecting it. The service listener is registered
     * only after the client is built, because registerServiceListenerCallback does nothing while
     * mApiClientHandler is null.
     */
    private void initApiClient(String language, String country) {
        mAccountLanguage = language;
        mAccountCountry = country;
        mApiClientHandler = new ApiClientHandler(mContext);
        mServiceWrapper.buildApiClient(mApiClientHandler, mAccountLanguage, mAccountCountry, TV_SERVICE_TYPE, SEAMLESS_SERVICE_TYPE);
        registerServiceListenerCallback(mServiceListener);
    }

    /**
     * Does nothing when the service is unavailable. Calling this while already connected builds a
     * second handler and drops the reference to the old one.
     */
    public void connectService(String accountLanguage, String accountCountry) {
        if (mServiceWrapper.isServiceAvailable()) {
            initApiClient(accountLanguage, accountCountry);
            if(mApiClientHandler != null) {
                mApiClientHandler.connect();
            }
        }
    }

    public void disconnectService() {
        if(mApiClientHandler != null) {
            mApiClientHandler.disconnect();
            mApiClientHandler = null;
        }
    }

    /**
     * Reuses an existing handler by only updating its locale. connect is skipped when
     * getClientStatus() is 3. With no handler, it falls back to a full connectService.
     */
    public void reconnectService(String accountLanguage, String accountCountry) {
        if (mServiceWrapper.isServiceAvailable()) {
            if(mApiClientHandler != null) {
                mAccountLanguage = accountLanguage;
                mAccountCountry = accountCountry;
                mApiClientHandler.getApiClient().setUserLanguage(new Locale(accountLanguage, accountCountry));
                if (getClientStatus() != 3) {
                    mApiClientHandler.connect();
                }
            } else {
                connectService(accountLanguage, accountCountry);
            }
        }

    }

    public boolean isConnected() {
        return mApiClientHandler != null ? mApiClientHandler.isConnected() : false;
    }

    /**
     * Returns 0 when no handler exists.
     */
    public int getClientStatus() {
        return mApiClientHandler != null ? mApiClientHandler.getClientStatus() : 0;
    }

    public void removeServiceListenerCallback(ServiceListenerCallback listener) {
        if (mApiClientHandler != null) {
            mApiClientHandler.removeServiceListenerCallback(listener);
        }
    }

    public void registerServiceListenerCallback(ServiceListenerCallback listener) {
        if (mApiClientHandler != null) {
            mApiClientHandler.registerServiceListenerCallback(listener);
        }
    }

    /**
     * Returns an empty list, never null, when there is no handler or the wrapper returns null.
     */
    public List<Device> getDevices() {
        List<Device> devices = new ArrayList<Device>();
        
        if(mApiClientHandler != null) {
            List<ThingsDevice> thingsDevices = mServiceWrapper.getDevices(mApiClientHandler.mApiClient);
            if(thingsDevices != null) {
                for(ThingsDevice thingsDevice : thingsDevices) {
                    devices.add(Utility.convertThingsDeviceToDevice(thingsDevice));
                }
            }
        }
        
        return devices;
    }

    /**
     * Returns null without a handler. With a handler, the wrapper's result is passed straight to
     * the converter even if that result is null.
     */
    public Device getDevice(String deviceId) {
        if(mApiClientHandler != null) {
            return Utility.convertThingsDeviceToDevice(mServiceWrapper.getDevice(mApiClientHandler.mApiClient, deviceId));
        }
        return null;
    }

    /**
     * deviceId is not used; this returns every device from the Things API, or null without a
     * handler.
     */
    public List<ThingsDevice> getDevices(String deviceId) {
        if(mApiClientHandler != null) {
            return Things.ThingsApi.getDevices(mApiClientHandler.mApiClient);
        }

        return null;
    }

    /**
     * Returns registered devices only, as an empty list when none are found or there is no
     * handler. getNotRegisteredDevices is the exact complement over the same source list.
     */
    public List<Device> getRegisteredDevices() {
        List<Device> regDevices = new ArrayList<Device>();

        if(mApiClientHandler != null) {
            List<ThingsDevice> thingsDevices = mServiceWrapper.getDevices(mApiClientHandler.mApiClient);
            if(thingsDevices != null) {
                for(ThingsDevice thingsDevice : thingsDevices) {
                    if(mServiceWrapper.isRegisteredDevice(thingsDevice)) {
                        regDevices.add(Utility.convertThingsDeviceToDevice(thingsDevice));
                    }
                }
            }
        }
        return regDevices;
    }

    public List<Device> getNotRegisteredDevices() {
        List<Device> notRegDevices = new ArrayList<Device>();

        if (mApiClientHandler != null) {
            List<ThingsDevice> thingsDevices = mServiceWrapper.getDevices(mApiClientHandler.mApiClient);
            if(thingsDevices != null) {
                for(ThingsDevice thingsDevice : thingsDevices) {
                    if(!mServiceWrapper.isRegisteredDevice(thingsDevice)) {
                        notRegDevices.add(Utility.convertThingsDeviceToDevice(thingsDevice));
                    }
                }
            }
        }
        
        return notRegDevices;
    }

    /**
     * Each call replaces the LiveData for deviceId, so only the most recent observer object for an
     * id receives updates from valueHandler.
     */
    public LiveData<Object> getObservableDevice(String deviceId) {
        MutableLiveData<Object> observableObject = new MutableLiveData<>();
        mObservableDevices.put(deviceId, observableObject);
        return observableObject;
    }

    public void startLocalDiscovery() {
        if(mApiClientHandler != null) {
            mServiceWrapper.startLocalDiscovery(mApiClientHandler.mApiClient);
        }
    }

    public void stopLocalDiscovery() {
        if(mApiClientHandler != null) {
            mServiceWrapper.stopLocalDiscovery(mApiClientHandler.mApiClient);
        }
    }

    public boolean isLocalDiscovery() {
        return mApiClientHandler != null ? mServiceWrapper.isLocalDiscovery(mApiClientHandler.mApiClient) : false;
    }

    public void registerDevice(Activity activity, String thingsId, ThingsResultCallback thingsCallback) {
        if(mApiClientHandler != null) {
            mServiceWrapper.registerDevice(activity, mApiClientHandler.mApiClient, thingsId, thingsCallback);
        }
    }

    /**
     * The ongoing notification for the device is cleared immediately, without waiting for the
     * unregister result.
     */
    public void unregisterDevice(String deviceId, ThingsResultCallback thingsCallback) {
        if(mApiClientHandler != null) {
            mServiceWrapper.unregisterDevice(mApiClientHandler.mApiClient, deviceId, thingsCallback);
            removeOnGoingNotifiactionId(deviceId);
        }
    }

    public void control(String thingsId, DeviceFeature.Feature feature, ThingsResultCallback thingsCallback) {
        if(mApiClientHandler != null) {
            ThingsFeature.Feature thingsFeature = Utility.convertDeviceFeatureToThingsFeature(feature);
            mServiceWrapper.control(mApiClientHandler.mApiClient, thingsId, thingsFeature, thingsCallback);
        }
    }

    public void control(String thingsId, ThingsFeature.Feature thingsFeature, ThingsResultCallback thingsCallback) {
        if(mApiClientHandler != null) {
            mServiceWrapper.control(mApiClientHandler.mApiClient, thingsId, thingsFeature, thingsCallback);
        }
    }

    public void renameDevice(String deviceId, String nickName, ThingsResultCallback thingsCallback) {
        if (mApiClientHandler != null) {
            // Strips leading whitespace only. For example, "  Living room " becomes "Living room
            // ". A null nickName throws here.
            nickName = nickName.replaceFirst("^\\s*", "");
            mServiceWrapper.renameDevice(mApiClientHandler.mApiClient, deviceId, nickName, thingsCallback);
        }
    }

    /**
     * Adds bit 2 to the existing notification flags, keeping the other bits.
     */
    public void initializeNotiSwitch() {
        if(mApiClientHandler != null && mApiClientHandler.mApiClient.isConnected()) {
            ThingsStatus status = mServiceWrapper.getThingsStatus(mApiClientHandler.mApiClient);
            if(status != null) {
                status.setNotificationFlag(mApiClientHandler.mApiClient, status.addNotificationFlag(2));
            }
        }
    }

    /**
     * Bit 2 of the notification flag is the registration notification. An unavailable status reads
     * as -1 and reports false. This method dereferences mApiClientHandler without a null check, so
     * it must only be called while a handler exists.
     */
    public boolean isRegistrationNotificationFlagOn() {
        ThingsStatus status = mServiceWrapper.getThingsStatus(mApiClientHandler.mApiClient);
        int flag = status != null ? status.getNotificationFlag() : -1;
        if(flag != -1) {
            return (flag & 2) != 0;
        } else {
            return false;
        }
    }

    /**
     * Writes the whole flag as 2 or 0, which clears any other bits, unlike initializeNotiSwitch,
     * which only adds bit 2.
     */
    public void setRegistrationNotificationFlag(boolean enable) {
        if(mApiClientHandler != null) {
            ThingsStatus status = mServiceWrapper.getThingsStatus(mApiClientHandler.mApiClient);
            if (status != null && mApiClientHandler.mApiClient.isConnected()) {
                status.setNotificationFlag(mApiClientHandler.mApiClient, enable ? 2 : 0);
            }
        }
    }

    public boolean isTVServiceConnected() {
        if(mApiClientHandler != null) {
            return mApiClientHandler.mApiClient.isConnected();
        } else {
            return false;
        }
    }

    // Set data to the product DB
    public void updateProductDao() {
        if(isConnected()) {
            AsyncTask.execute(() -> {
                syncProductDatabase();
            });
        }
    }

    /**
     * Reconciles the local TV products with the registered TV devices, in three steps. First,
     * products whose id matches no registered TV device (service type 3) are deleted together with
     * their notifications, reminders and cached channel state. Second, registered TVs missing from
     * the table are inserted. Third, TVs already present are left as is. This runs on a background
     * thread through AsyncTask.execute.
     */
    private void syncProductDatabase() {
        List<Device> devices = getRegisteredDevices();
        ProductDao productDao = AppDatabase.getInstance(mContext).productDao();
        TVNotiDao tvNotiDao = AppDatabase.getInstance(mContext).tvNotiDao();

        // update product table
        List<Product> currentProductList = productDao.getProductListByType(DeviceType.PRODUCT_TYPE_TV.getType());
        // This copy becomes the delete set: each product matched by a registered TV is removed
        // from it. For example, with products {A,B} and TVs {B,C}, the delete set is {A}.
        List<Product> products = new ArrayList<Product>(currentProductList);
        for (Device device : devices) {
            if (device.getServiceType() != TV_SERVICE_TYPE)
                continue;

            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).productId.equals(device.getDeviceId())) {
                    products.remove(i);
                    break;
                }
            }
        }

        List<TVNoti> notis = new ArrayList<>();
        for (Product product : products) {
            // getTVNotiByDeviceId may return null for a product without a notification row, and
            // that null goes into the list passed to delete.
            notis.add(tvNotiDao.getTVNotiByDeviceId(product.productId));

            // remove reminder database of the product which will be removed
            removeReminderDatabase(product.productId);
        }
        // Both chains run synchronously on this thread because no scheduler is given. The filter
        // skips the delete call when the list is empty, and errors are only printed.
        Flowable.fromIterable(products).toList()
                .filter(localProducts -> hasProducts(localProducts))
                .subscribe(localProducts -> deleteProducts(productDao, localProducts), Throwable::printStackTrace);

        Flowable.fromIterable(notis).toList()
                .filter(tvNotis -> hasNotis(tvNotis))
                .subscribe(tvNotis -> deleteNotis(tvNotiDao, tvNotis), Throwable::printStackTrace);

        // These are the insert candidates: TV-type devices with no existing product. They are
        // checked against the original product list, not the reduced delete set. For the example
        // above, the result is {C}.
        final List<Device> typeFiltered = new ArrayList<Device>(devices);

        // Iterates backwards so removing an element does not skip the next one.
        for (int i = typeFiltered.size() - 1; i >= 0; i--) {
            if (typeFiltered.get(i).getServiceType() != TV_SERVICE_TYPE)
                typeFiltered.remove(i);
        }

        for (Product product : currentProductList) {
            for (int i = 0; i < typeFiltered.size(); i++) {
                if (typeFiltered.get(i).getDeviceId().equals(product.productId)) {
                    typeFiltered.remove(i);
                    break;
                }
            }
        }

        if (typeFiltered.size() > 0) {
            for (Device device : typeFiltered) {
                insertTVDatabase(device.getDeviceId(), device.getNickNameOrName());
            }
            Log.d(LOG_TAG, "updateProductDao: insert");
        } else {
            Log.d(LOG_TAG, "updateProductDao: no items to insert");
        }

    }

    private static boolean hasProducts(List localProducts) throws Exception {
        return localProducts.size() > 0;
    }

    private void deleteProducts(ProductDao productDao, List<Product> localProducts) throws Exception {
        for (Product product : localProducts) {
            removeChannelsInfo(product.productId);
        }
        int deletedCount = productDao.delete(localProducts);
        Log.d(LOG_TAG, "updateProductDao: delete " + deletedCount + " items");
    }

    private static boolean hasNotis(List localNotis) throws Exception {
        return localNotis.size() > 0;
    }

    private static void deleteNotis(TVNotiDao tvNotiDao, List<TVNoti> localNotis) throws Exception {
        int deletedCount = tvNotiDao.delete(localNotis);
        Log.d(LOG_TAG, "updateNotiDao: delete " + deletedCount + " items");
    }

    /**
     * Creates or refreshes the cached state for channelId under the channelStates lock. If several
     * entries share the id, the last one wins. Any exception is logged and swallowed, so the cache
     * may stay unchanged.
     */
    public void makeChannelsInfo(String channelId, ThingsFeature.Channel feature, int status) {
        synchronized(channelStates) {
            int cIdx = -1;
            ChannelState channelState = null;
            try {
                // Modify ChannelState
                for (int i = 0; i < channelStates.size(); i++) {
                    if (channelId.equals(channelStates.get(i).getChannelId())) {
                        channelState = channelStates.get(i);
                        cIdx = i;
                    }
                }
                if (channelState == null) {
                    ChannelState newState = new ChannelState(channelId, feature, status);
                    channelStates.add(newState);
                } else {
                    // The new channel list is sorted by type before comparing, so the ChannelState
                    // order check compares against the same ordering the constructor used.
                    channelState.update(feature, EPGUtils.sortChannelByType(feature.getChannels(mContext, channelId)), status);
                    if (!channelStates.isEmpty()) {
                        channelStates.set(cIdx, channelState);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "exception!!! index : " + cIdx + ", size : " + channelStates.size());
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the product row for deviceId if one exists; a missing row is a no-op.
     */
    public void removeProductDatabase(String deviceId) {
        if (productDao == null) {
            productDao = AppDatabase.getInstance(mContext).productDao();
        }
        Product product = productDao.getProductByProductId(deviceId);
        if (product != null) {
            productDao.delete(product);
        }
    }

    public void removeNotiDatabase(String deviceId) {
        if (tvNotiDao == null) {
            tvNotiDao = AppDatabase.getInstance(mContext).tvNotiDao();
        }
        TVNoti tvNoti = tvNotiDao.getTVNotiByDeviceId(deviceId);
        if (tvNoti != null) {
            tvNotiDao.delete(tvNoti);
        }
    }

    /**
     * Each reminder's alarms are cancelled before its row is deleted, so no alarm can fire for a
     * reminder that no longer exists.
     */
    public void removeReminderDatabase(String deviceId) {
        if (reminderDao == null) {
            reminderDao = AppDatabase.getInstance(mContext).reminderDao();
        }
        List<TVReminder> reminders = reminderDao.getReminderListByDeviceId(deviceId);
        if (reminders != null && !reminders.isEmpty()) {
            for (TVReminder reminder : reminders) {
                removeAlarmManager(reminder);
                reminderDao.delete(reminder);
            }
        }
    }

    /**
     * Removes every local trace of a TV: the product, notification settings, reminders with their
     * alarms, and cached EPG state.
     */
    public void removeTVData(String deviceId) {
        removeProductDatabase(deviceId);
        removeNotiDatabase(deviceId);
        removeReminderDatabase(deviceId);
        removeChannelsInfo(deviceId);
    }

    /**
     * Removes only the first entry with this id. Unlike makeChannelsInfo, it does not take the
     * channelStates lock.
     */
    public void removeChannelsInfo(String channelId){
        for(int i=0; i<channelStates.size(); i++){
            if(channelId.equals(channelStates.get(i).getChannelId())){
                channelStates.remove(i);
                break;
            }
        }
    }

    /**
     * Upserts the product and its notification row. A new product also gets a ProductOrder entry
     * with order 0. An update keeps the stored regiTimestamp and overwrites the other fields. The
     * notification row is always reset to both switches on.
     */
    public void insertTVDatabase(String deviceId, String nickName) {
        if (productDao == null) {
            productDao = AppDatabase.getInstance(mContext).productDao();
        }
        Product product = productDao.getProductByProductId(deviceId);

        if (product == null) {
            product = new Product(deviceId, "SMARTTV", DeviceType.PRODUCT_TYPE_TV.getType(), "smarttv", null, nickName);
            productDao.insert(product);
            ProductOrder productOrder = new ProductOrder(deviceId, 0, "smarttv");
            InjectorUtils.getProductsOrderRepository(mContext).insert(productOrder);
        } else {
            product = new Product(deviceId, "SMARTTV", DeviceType.PRODUCT_TYPE_TV.getType(), "smarttv", null, nickName, "", "01", "", product.regiTimestamp, ServerType.LOCAL.getValue());
            productDao.update(product);
        }

        if (tvNotiDao == null) {
            tvNotiDao = AppDatabase.getInstance(mContext).tvNotiDao();
        }
        TVNoti tvNoti = tvNotiDao.getTVNotiByDeviceId(deviceId);
        TVNoti newTVNoti = new TVNoti(deviceId, true, true);
        if (tvNoti == null) {
            tvNotiDao.insert(newTVNoti);
        } else {
            tvNotiDao.update(newTVNoti);
        }
    }

    public boolean getIsUpdateStatusChanged(String channelId) {
        boolean statusChanged = false;
        for(int i=0; i<channelStates.size(); i++) {
            if(channelId.equals(channelStates.get(i).getChannelId())) {
                statusChanged = channelStates.get(i).isStatusChanged();
                break;
            }
        }

        return statusChanged;
    }

    /**
     * Only the first matching entry is asked to update. The lookup helpers below differ in this:
     * some stop at the first match and others keep the last.
     */
    public void refreshChannelData(String channelId, boolean isInputSourceUpdated) {
        for(int i=0; i<channelStates.size(); i++) {
            if(channelId.equals(channelStates.get(i).getChannelId())) {
                channelStates.get(i).requestChannelUpdate(isInputSourceUpdated);
                break;
            }
        }
    }

    public boolean getIsChannelUpdated(String channelId) {
        boolean channelUpdated = false;
        for(int i=0; i<channelStates.size(); i++) {
            if(channelId.equals(channelStates.get(i).getChannelId())) {
                channelUpdated = channelStates.get(i).isChannelUpdated();
                break;
            }
        }

        return channelUpdated;
    }

    public void setIsChannelUpdated(String channelId, boolean updated) {
        for(int i=0; i<channelStates.size(); i++) {
            if(channelId.equals(channelStates.get(i).getChannelId())) {
                channelStates.get(i).setChannelUpdated(updated);
                break;
            }
        }
    }

    public ThingsFeature.Channel getChannelFeature(String channelId) {
        ThingsFeature.Channel channelFeature = null;
        for(int i=0; i<channelStates.size(); i++) {
            if(channelId.equals(channelStates.get(i).getChannelId())) {
                channelFeature = channelStates.get(i).getChannel();
            }
        }
        return channelFeature;
    }

    public String getCurrentProgramId(String channelId){
        String programId = "";
        ChannelState channelState = null;

        for(int i=0; i<channelStates.size(); i++) {
            if(channelId.equals(channelStates.get(i).getChannelId())) {
                channelState = channelStates.get(i);
            }
        }
        if(channelState != null && channelState.currentProgramId != null) {
            programId = channelState.currentProgramId;
        }
        return programId;
    }

    public String getCurrentChannelId(String channelId){
        String currentChannelId = "";
        ChannelState channelState = null;

        for(int i=0; i<channelStates.size(); i++) {
            if(channelId.equals(channelStates.get(i).getChannelId())) {
                channelState = channelStates.get(i);
            }
        }
        if(channelState != null && channelState.currentChannelId != null) {
            currentChannelId = channelState.currentChannelId;
        }
        return currentChannelId;
    }

    public List<ThingsFeature.ChannelValue> getChannelValueList(String channelId) {
        List<ThingsFeature.ChannelValue> channelList = new ArrayList<ThingsFeature.ChannelValue>();
        ChannelState channelState = null;

        for(int i=0; i<channelStates.size(); i++) {
            if(channelId.equals(channelStates.get(i).getChannelId())) {
                channelState = channelStates.get(i);
            }
        }

        if(channelState != null) {
            List<ThingsFeature.ChannelValue> list_temp  = channelState.getChannelValues();
            if(list_temp != null) {
                channelList.addAll(list_temp);
            }
        }

        return channelList;
    }

    public List<ThingsFeature.ProgramValue> getProgramValueList(String channelId, String programValueId) {
        List<ThingsFeature.ProgramValue> programList = new ArrayList<ThingsFeature.ProgramValue>();
        ChannelState channelState = null;

        for(int i=0; i<channelStates.size(); i++) {
            if(channelId.equals(channelStates.get(i).getChannelId())) {
                channelState = channelStates.get(i);
            }
        }

        if(channelState != null) {
            List<ThingsFeature.ProgramValue> list_temp  = channelState.getProgramValues(programValueId);
            if(list_temp != null) {
                programList.addAll(list_temp);
            }
        }

        return programList;
    }

    /**
     * The handler is stored even when null. Message 1 is sent immediately if the channel state is
     * cached; otherwise it is sent after the state has been built off the main thread.
     */
    public void registerEpgHandler(Handler handler, String channelId, ThingsFeature.Channel feature) {
        epgHandler = handler;
        ChannelState channelState = null;

        for(int i=0; i<channelStates.size(); i++) {
            if(channelId.equals(channelStates.get(i).getChannelId())) {
                channelState = channelStates.get(i);
            }
        }

        if (channelState == null) {
            AsyncTask.execute(() -> {
                loadChannelInfoAsync(feature, channelId);
            });
        } else if(epgHandler != null){
            epgHandler.sendEmptyMessage(1);
        }
    }

    private void loadChannelInfoAsync(ThingsFeature.Channel feature, String channelId) {
        int status = feature.getStatus().getValue();
        getInstance(mContext).makeChannelsInfo(channelId, feature, status);
        if (epgHandler != null) {
            epgHandler.sendEmptyMessage(1);
        }
    }

    public void removeEpgHandler(){
        epgHandler = null;
    }

    private static class KeyValueMessage {
        String key;
        Object value;

        KeyValueMessage(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Runs on the main looper because MutableLiveData.setValue must be called on the main thread.
     * Message 100 carries a KeyValueMessage. The target LiveData must exist, since a missing key
     * would throw; senders check containsKey first, except onConnected, which iterates the map's
     * own keys.
     */
    private final Handler valueHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    KeyValueMessage km = (KeyValueMessage) msg.obj;
                    MutableLiveData<Object> observableObject = mObservableDevices.get(km.key);
                    observableObject.setValue(km.value);
                    break;

            }
        }
    };

    private void sendAccountStatusAsync() {
        new Thread(() -> sendAccountStatusIntents()).start();
    }

    private void sendAccountStatusIntents() {
        List<Intent> accountIntents = AccountIF.createStatusIntent(InjectorUtils.getUserRepository(mContext).getUser());
        for( Intent accountIntent : accountIntents ) {
            IntentUtils.sendBrodcast(mContext, accountIntent);
        }
    }

    /**
     * Reacts to client connection and device events. It keeps the product, notification and
     * reminder tables and the channel cache in line with the Things API, and pushes changes to the
     * observers.
     */
    private ServiceListenerCallback mServiceListener  = new ServiceListenerCallback() {
        @Override
        public void onConnected(ApiClient apiClient) {
            sendAccountStatusAsync();
            updateProductDao();
            for (String deviceId : mObservableDevices.keySet()) {
                SmartTvServiceDelegate.KeyValueMessage km = new KeyValueMessage(deviceId, getDevice(deviceId));
                valueHandler.sendMessage(valueHandler.obtainMessage(100, km));
            }

            AsyncTask.execute(() -> {
                checkNotiJob();
            });

        }

        // Schedules the job once, after login, if at least one stored TV notification has the
        // controller enabled. One such row is enough, so the loop returns on the first match.
        private void checkNotiJob() {
            List<TVNoti> notis = AppDatabase.getInstance(mContext).tvNotiDao().getAll();
            if( notis == null ) {
                return;
            }
            if( notis.isEmpty() ) {
                return;
            }
            for( TVNoti noti : notis) {
                if( noti.controllerEnable ) {
                    if(Utility.loginCompleted(mContext)) {
                        SingleJobSchedulerManager.getInstance(mContext).registerJobInfo();
                    }
                    return;
                }
            }
        }

        @Override
        public void onDeviceAdded(int serviceType, Device device) {
            if ( serviceType == TV_SERVICE_TYPE && device.isRegistered()) {
                insertTVDatabase(device.getDeviceId(), device.getNickNameOrName());
            }

            if (mObservableDevices.containsKey(device.getDeviceId())) {
                SmartTvServiceDelegate.KeyValueMessage km = new KeyValueMessage(device.getDeviceId(), device);
                valueHandler.sendMessage(valueHandler.obtainMessage(100, km));
            }
        }

        @Override
        public void onDeviceUpdated(int serviceType, Device device) {
            if (mObservableDevices.containsKey(device.getDeviceId())) {
                SmartTvServiceDelegate.KeyValueMessage km = new KeyValueMessage(device.getDeviceId(), device);
                valueHandler.sendMessage(valueHandler.obtainMessage(100, km));
            }

            if (serviceType == TV_SERVICE_TYPE) {
                if (device.isRegistered()) {
                    insertTVDatabase(device.getDeviceId(), device.getNickNameOrName());
                    // Connection state 1 makes OnGoingTVControllerReceiver refresh its controller
                    // for this device.
                    if (device.getConnectionState() == DeviceInfo.Device.CONNECTION_STATE_CONNECTED) {
                        Intent intent = new Intent( mContext, OnGoingTVControllerReceiver.class);
                        intent.setAction("com.misalor.nuts.action.UPDATE");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("device_id", device.getDeviceId());
                        mContext.sendBroadcast(intent);
                    }
                } else {
                    removeTVData(device.getDeviceId());
                }
            }
        }

        @Override
        public void onDeviceFeatureUpdated(int serviceType, String deviceId, DeviceFeature.Feature feature) {
            if (mObservableDevices.containsKey(deviceId)) {
                KeyValueMessage km = new KeyValueMessage(deviceId, feature);
                valueHandler.sendMessage(valueHandler.obtainMessage(100, km));
            }

            // EPG
            if (feature.getThingsFeature() instanceof ThingsFeature.Channel) {
                AsyncTask.execute(() -> {
                    updateChannelFeature(deviceId, feature);
                });
            }
        }

        // Runs off the main thread. The current program id is compared before and after the
        // channel cache is refreshed: if the program is unchanged, the UI may refresh, and a
        // program change defers the refresh unless the status changed.
        private void updateChannelFeature(String deviceId, DeviceFeature.Feature feature) {
            String prevProgramId = getCurrentProgramId(deviceId);
            boolean uiUpdate = false;
            ThingsFeature.Channel channelFeature = (ThingsFeature.Channel) feature.getThingsFeature();
            int updateStatus = channelFeature.getStatus().getValue();

            Log.d(LOG_TAG, "onDeviceFeatureUpdated updateStatus:" + updateStatus);
            getInstance(mContext).makeChannelsInfo(deviceId, channelFeature, updateStatus);
            String currentProgramId = getCurrentProgramId(deviceId);

            if (prevProgramId.equals(currentProgramId)) {
                uiUpdate = true;
            } else {
                uiUpdate = false;
            }

            // If Channel status changed, EPG should be shown immediately.
            if (updateStatus == 2 || uiUpdate) {
                boolean statusChanged = getIsUpdateStatusChanged(deviceId);

                if (statusChanged) {
                    uiUpdate = true;
                }
            }

            // Notice to EPG
            Message epg = new Message();
            epg.what = 1; // triggerUpdateChUI
            epg.obj = uiUpdate;
            if (epgHandler != null) {
                // In order to avoid consecutive updates
                if (!epgHandler.hasMessages(1)) {
                    epgHandler.sendMessage(epg);
                } else {
                    // A pending message 1 is replaced only for a status 2 update or a UI refresh.
                    // Otherwise the queued update is kept and this one is dropped, which collapses
                    // bursts.
                    if (updateStatus == 2 || uiUpdate) {
                        epgHandler.removeMessages(1);
                        epgHandler.sendMessage(epg);
                    }
                }
            }

            // An Expansion with a null payload is sent to observers as the channel update signal.
            DeviceFeature.Expansion chanelUpdate = new DeviceFeature.Expansion(null);
            if (mObservableDevices.containsKey(deviceId)) {
                SmartTvServiceDelegate.KeyValueMessage km = new KeyValueMessage(deviceId, chanelUpdate);
                valueHandler.sendMessage(valueHandler.obtainMessage(100, km));
            }
        }

        @Override
        public void onDeviceRemoved(int serviceType, String deviceId) {
            removeTVData(deviceId);

            if(mObservableDevices.containsKey(deviceId)) {
            }
        }

        // Moves all local data from the old device id to the new one. The old rows and channel
        // cache are dropped, the product is inserted under the new id if the device is registered,
        // and each reminder is re-pointed and its alarms re-armed. getDevice can return null,
        // in which case no product is inserted.
        @Override
        public void onDeviceChanged(int serviceType, String beforeDeviceId, String afterDeviceId) {
            ProductDao productDao = AppDatabase.getInstance(mContext).productDao();
            TVNotiDao tvNotiDao = AppDatabase.getInstance(mContext).tvNotiDao();
            removeProductDatabase(beforeDeviceId);
            removeNotiDatabase(beforeDeviceId);
            removeChannelsInfo(beforeDeviceId);

            Device device = getDevice(afterDeviceId);
            if (serviceType == TV_SERVICE_TYPE && device != null && device.isRegistered()) {
                insertTVDatabase(device.getDeviceId(), device.getNickNameOrName());
            }

            // move reminder to new devicdId
            ReminderDao reminderDao = AppDatabase.getInstance(mContext).reminderDao();
            List<TVReminder> reminders = reminderDao.getReminderListByDeviceId(beforeDeviceId);
            if (!reminders.isEmpty()) {
                for (TVReminder reminder : reminders) {
                    // register the alarm for the new deviceId

                    removeAlarmManager(reminder);
                    reminderDao.setDeviceId(beforeDeviceId, reminder.programId, afterDeviceId);

                    Intent reminderStart = new Intent(mContext, ReminderBroadCastReceiver.class);
                    reminderStart.setAction("com.misalor.nuts.action.REMINDER_START");
                    reminderStart.putExtra("device_id", afterDeviceId);
                    reminderStart.putExtra("detail_channel_id", reminder.channelId);
                    reminderStart.putExtra("detail_channel_no", reminder.channelNo);
                    reminderStart.putExtra("detail_channel_type", reminder.channelType);
                    reminderStart.putExtra("program_id", reminder.programId);
                    reminderStart.putExtra("program_title", reminder.programName);
                    // Each reminder uses two alarms with different request codes: requestCode
                    // fires 300000 ms (5 minutes) before the program start, and requestCode + 1
                    // fires at the start with reminder_on_time set. FLAG_CANCEL_CURRENT replaces
                    // any older intent stored under these codes.
                    PendingIntent startPendingIntent = PendingIntent.getBroadcast(mContext, reminder.requestCode, reminderStart, PendingIntent.FLAG_CANCEL_CURRENT);

                    // The second PendingIntent is created after this extra is added. The first was
                    // already created and keeps the intent without the extra.
                    reminderStart.putExtra("reminder_on_time", true);
                    PendingIntent reminderOnTime = PendingIntent.getBroadcast(mContext, reminder.requestCode + 1, reminderStart, PendingIntent.FLAG_CANCEL_CURRENT);

                    if (alarmManager != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.startTime - 300000L, startPendingIntent);
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.startTime, reminderOnTime);
                        } else {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminder.startTime - 300000L, startPendingIntent);
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminder.startTime, reminderOnTime);
                        }
                    }
                }
            }

            if (mObservableDevices.containsKey(beforeDeviceId)) {
            }
        }
    };

    /**
     * Cancels both alarms of a reminder, using the same request code pair as the scheduler:
     * requestCode and requestCode + 1. PendingIntent matching ignores extras, so a bare intent for
     * the receiver finds them, as long as the action also matches. Request codes of 0 or below are
     * skipped.
     */
    public void removeAlarmManager(TVReminder reminder)
    {
        int reminderKey = reminder.requestCode;
        if (reminderKey > 0) {
            Intent intent = new Intent(mContext, ReminderBroadCastReceiver.class);
            intent.setAction("com.misalor.nuts.action.REMINDER_START");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, reminderKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent pendingByOnTimeIntent = PendingIntent.getBroadcast(mContext, reminderKey + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // cancel the alarms which launch the Reminder
            if (alarmManager != null) {
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                    pendingIntent.cancel();
                }
                if (pendingByOnTimeIntent != null) {
                    alarmManager.cancel(pendingByOnTimeIntent);
                    pendingByOnTimeIntent.cancel();
                }
            }
        }
    }

    /**
     * A stored id of 0 means there is no ongoing notification. The preference key is removed in
     * both cases.
     */
    public void removeOnGoingNotifiactionId(String deviceId) {
        PreferenceUtils pref = new PreferenceUtils(mContext);
        int notificationID = pref.getData(deviceId, 0);
        if (notificationID != 0) {
            NotificationManager notification = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notification.cancel(notificationID);
        }
        pref.remove(deviceId);
    }

    public String getAccountLanguage() {
        return mAccountLanguage;
    }

    public String getAccountCountry() {
        return mAccountCountry;
    }

    /**
     * If OnGoingTVControllerService is not running, it is started with CHECK_FOREGROUND. On API 26
     * and above, startForegroundService obliges the service to call startForeground promptly. If
     * the service is already running, the change is forwarded through the client handler instead.
     */
    public void notifyControllerSettingChanged() {
        if (!isServiceRunning(mContext)) {
            // Start and touch OnGoingTVControllerService
            Intent serviceIntent = new Intent(mContext, OnGoingTVControllerService.class);
            serviceIntent.putExtra("action", "com.misalor.nuts.action.CHECK_FOREGROUND");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(serviceIntent);
            } else {
                mContext.startService(serviceIntent);
            }

        } else {
            if (mApiClientHandler != null) {
                mApiClientHandler.notifyControllerSettingChanged();
            }
        }
    }

    /**
     * When the service is stopped, only a login starts it; a logout needs no action.
     */
    public void notifyLoginStatusChanged(boolean login) {
        if (isServiceRunning(mContext)) {
            if (mApiClientHandler != null) {
                mApiClientHandler.notifyLoginStatusChanged(login);
            }
        } else {
            if (login) {
                //Start OnGoingTv Controller
                Intent serviceIntent = new Intent(mContext, OnGoingTVControllerService.class);
                serviceIntent.putExtra("action", "com.misalor.nuts.action.CHECK_FOREGROUND");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(serviceIntent);
                } else {
                    mContext.startService(serviceIntent);
                }
            }
        }

    }

    public void notifyLanguageChanged() {
        if (isServiceRunning(mContext)) {
            if (mApiClientHandler != null) {
                mApiClientHandler.notifyLanguageChanged();
            }
        } else {
            //Start OnGoingTv Controller
            Intent language = new Intent(mContext, OnGoingTVControllerService.class);
            language.putExtra("action", "com.misalor.nuts.action.CHECK_FOREGROUND");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(language);
            } else {
                mContext.startService(language);
            }

        }

    }

    /**
     * Scans running services by class name. On newer Android versions getRunningServices only
     * reports the caller's own services, which is all this check needs.
     */
    public static boolean isServiceRunning(Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OnGoingTVControllerService.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only one loader runs at a time. A request made while a loader is pending or running is
     * dropped, not queued.
     */
    public void loadChannelLogos(List<ThingsFeature.ChannelValue> channelValues) {
        if(channelLogoTask == null || channelLogoTask.getStatus() == AsyncTask.Status.FINISHED) {
            try {
                channelLogoTask = new ChannelLogoLoader(channelValues);
                channelLogoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); // jump to doInBackground
            } catch (RejectedExecutionException e) {
                Log.e(LOG_TAG, "Task Queue is full!!!! ");
            }
        }
    }

    private class ChannelLogoLoader extends AsyncTask {

        List<ThingsFeature.ChannelValue>  channelValues;

        public ChannelLogoLoader(List<ThingsFeature.ChannelValue> channelValues) {
            this.channelValues = channelValues;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadLogos((Void[])objects);
        }

        /**
         * Caches each channel logo in preferences as a Base64 PNG, keyed by the logo URI. Logos
         * already cached, shown by a non-empty stored value, are skipped. Failures to open the
         * file are logged and the loop continues.
         */
        protected Void loadLogos(Void... params) {

            for(int i=0; i<channelValues.size(); i++) {
                ThingsFeature.ChannelValue channelValue = channelValues.get(i);
                String logoData = channelValue.getLogo();
                if (logoData != null) {
                    Uri logoUri = Uri.parse(logoData);
                    String logoStr = preferenceUtils.getData(logoUri.toString(), "");
                    if ("".equals(logoStr)) {
                        ParcelFileDescriptor pfd = null;

                        try {
                            pfd = mContext.getContentResolver().
                                    openFileDescriptor(logoUri, "r");
                            if (pfd != null) {
                                FileDescriptor fd = pfd.getFileDescriptor();
                                if (fd != null) {
                                    Bitmap bitmap = BitmapFactory.
                                            decodeFileDescriptor(fd);
                                    if (bitmap != null) {
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                                        String strBitmap = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                                        preferenceUtils.putData(logoUri.toString(), strBitmap);
                                    }
                                }
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(LOG_TAG, "Fail to find channel logo file.");
                        } finally {
                            Utility.closeCloseable(pfd);
                        }
                    }
                }
            }

            return null;
        }
    }

    public void updateNetworkSettingById(String deviceId, boolean enabled) {
        Device device = getDevice(deviceId);
        updateAutoConnect(device, enabled);
    }

    // Set network setting for availability
    public void updateNetworkSetting(boolean enabled) {
        List<Device> deviceList = getRegisteredDevices();

        for(Device device : deviceList) {
            updateAutoConnect(device, enabled);
        }
    }


    /**
     * Sends a cloned AutoConnect feature set to ON or OFF, so the device's own feature object is
     * left unchanged. If the device has several AutoConnect features, the last one found is used.
     * It throws if device is null or there is no handler. Results are only logged.
     */
    public void updateAutoConnect(Device device, boolean enabled) {
        ThingsDevice thingsDevice = device.getThingsDevice();
        List<ThingsFeature.Feature> features = new ArrayList<>(thingsDevice.getFeatures().values());
        ThingsFeature.AutoConnect autoConnect = null;


        for (ThingsFeature.Feature feature : features) {
            if (feature instanceof ThingsFeature.AutoConnect) {
                autoConnect = (ThingsFeature.AutoConnect) feature;
            }
        }

        if (autoConnect != null) {
            if (enabled) {
                try {
                    ThingsFeature.AutoConnect controlAutoConnect = autoConnect.clone();
                    controlAutoConnect.setValue(ThingsFeature.PowerValue.ON);
                    ThingsResultCallback thingsResultCallback = new ThingsResultCallback() {
                        @Override
                        // Callback for device control
                        public void onThingsResult(boolean success, int resultCode) {
                            if (success) {
                                Log.d(LOG_TAG, "AutoConnect on : success");
                            } else {
                                Log.d(LOG_TAG, "AutoConnect on : fail");
                            }
                        }
                    };
                    mServiceWrapper.control(mApiClientHandler.mApiClient, device.getDeviceId(), controlAutoConnect, thingsResultCallback);
                } catch (CloneNotSupportedException e) {
                    Log.e(LOG_TAG, "CloneNotSupportedException");
                }
            } else {
                try {
                    ThingsFeature.AutoConnect controlAutoConnect = autoConnect.clone();
                    controlAutoConnect.setValue(ThingsFeature.PowerValue.OFF);
                    ThingsResultCallback thingsResultCallback = new ThingsResultCallback() {
                        @Override
                        // Callback for device control
                        public void onThingsResult(boolean success, int resultCode) {
                            if (success) {
                                Log.d(LOG_TAG, "AutoConnect off : success");
                            } else {
                                Log.d(LOG_TAG, "AutoConnect off : fail");
                            }
                        }
                    };
                    mServiceWrapper.control(mApiClientHandler.mApiClient, device.getDeviceId(), controlAutoConnect, thingsResultCallback);
                } catch (CloneNotSupportedException e) {
                    Log.e(LOG_TAG, "CloneNotSupportedException");
                }

            }
        }
    }

    /**
     * Cached EPG data for one device: the channels sorted by type, the program lists keyed by
     * channel value id, the last status, and the currently playing program and channel ids (""
     * when there is none).
     */
    class ChannelState {
        List<ThingsFeature.ChannelValue> channelValues = new ArrayList<>();
        HashMap<String, List<ThingsFeature.ProgramValue>> programValuesMap = new HashMap<>();
        String channelId;
        int channelStatus;
        boolean statusChanged;
        boolean channelUpdated;
        ThingsFeature.Channel channel;
        String currentProgramId;
        String currentChannelId;

        ChannelState(String chId, ThingsFeature.Channel feature, int status) {
            channelId = chId;
            channelStatus = status;
            statusChanged = true;
            channelUpdated = true;
            channel = feature;

            channelValues.addAll(EPGUtils.sortChannelByType(channel.getChannels(mContext, channelId)));
            for(int i=0; i<channelValues.size(); i++) {
                ThingsFeature.ChannelValue chVal = channelValues.get(i);
                List<ThingsFeature.ProgramValue> programValues = new ArrayList<>();
                List<ThingsFeature.ProgramValue> pValues = chVal.getPrograms(mContext);

                if(pValues != null) {
                    programValues.addAll(pValues);
                }
                programValuesMap.put(chVal.getId(), programValues);
            }

            ThingsFeature.ProgramValue current= channel.getValue().getCurrentProgram(mContext);
            if (current != null) {
                currentProgramId = current.getId();
                currentChannelId = current.getChannelId();
            } else {
                currentProgramId = "";
                currentChannelId = "";
            }

        }

        /**
         * An update is requested only on devices made by LGE, only when the channel supports
         * programs, and only while no channels are cached.
         */
        void requestChannelUpdate(boolean isInputSourceUpdated) {
            if("LGE".equals(Build.MANUFACTURER)) {
                if(channel != null && channel.isSupportProgram() && channelValues.isEmpty()) {
                    channel.requestUpdate(mContext, channelId, 0L, isInputSourceUpdated);
                }
            }
        }

        List<ThingsFeature.ChannelValue> getChannelValues() {
            return channelValues;
        }

        List<ThingsFeature.ProgramValue> getProgramValues(String channelValueId) {
            return programValuesMap.get(channelValueId);
        }

        String getChannelId() {
            return channelId;
        }

        boolean isStatusChanged() {
            return statusChanged;
        }

        boolean isChannelUpdated() {
            return channelUpdated;
        }

        void setChannelUpdated(boolean updated) {
            channelUpdated = updated;
        }

        ThingsFeature.Channel getChannel() {
            return channel;
        }

        /**
         * Recomputes the change flags. statusChanged is set when the status differs from the
         * previous one. channelUpdated is set when the channel count differs or any id at the same
         * index differs. The channel and program lists are replaced only when statusChanged is set
         * and either an EPG handler is registered or the new status is 2, so otherwise the old
         * lists stay in place.
         */
        void update(ThingsFeature.Channel feature, List<ThingsFeature.ChannelValue> chValues, int status)  {
            int prevStatus = channelStatus;
            statusChanged = (status != prevStatus) ? true : false;
            channelStatus = status;
            channelUpdated = false;

            if(channelValues.size() == chValues.size()) {
                for(int i=0; i<chValues.size(); i++) {
                    if(!channelValues.get(i).getId().equals(chValues.get(i).getId())) {
                        Log.d(LOG_TAG, "channel update true. channel ID changed " + channelValues.get(i).getDisplayNumber() + ":" + channelValues.get(i).getId() + " -> " +
                                chValues.get(i).getDisplayNumber() + ":" + chValues.get(i).getId());
                        channelUpdated = true;
                        break;
                    }
                }
            } else {
                Log.d(LOG_TAG, "channel update true. size changed " + channelValues.size() + " -> " + chValues.size());
                channelUpdated = true;
            }

            channel = feature;
            ThingsFeature.ProgramValue current= channel.getValue().getCurrentProgram(mContext);
            if (current != null) {
                currentProgramId = current.getId();
                currentChannelId = current.getChannelId();
            } else {
                currentProgramId = "";
                currentChannelId = "";
            }

            if(epgHandler != null || channelStatus == 2) {
                if(statusChanged) { // Update channelvalues at UI
                    channelValues.clear();
                    programValuesMap.clear();
                    channelValues.addAll(chValues);
                    for(int i=0; i<channelValues.size(); i++) {
                        ThingsFeature.ChannelValue chVal = channelValues.get(i);
                        List<ThingsFeature.ProgramValue> programs = new ArrayList<>();
                        List<ThingsFeature.ProgramValue> pValues =  chVal.getPrograms(mContext);
                        if(pValues != null) {
                            programs.addAll(pValues);
                        }
                        programValuesMap.put(chVal.getId(), programs);
                    }
                }
            }
        }
    }
}
