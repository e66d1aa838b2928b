package com.lge.lms.things.service.seamless.mobileconnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.external.util.LgP2pManager;
import com.lge.lms.external.util.SystemFeature;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.util.JsonHelper;
import com.lge.lms.util.LmsUtil;
import com.lge.systemservice.core.LGContext;
import com.lge.systemservice.core.LeccpInfo;
import com.lge.systemservice.core.LeccpManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton that drives Miracast connections through LeccpManager cards. It uses two looper
 * threads: the worker thread handles feature sync, disconnect and manager re-registration, and the
 * connect thread runs one connection attempt at a time, which may block for up to about 92
 * seconds.
 */
public class MiracastConnector {
    public static final String TAG = "MiracastConnector";

    private static MiracastConnector sInstance = new MiracastConnector();

    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private Handler mConnectHandler = null;
    private Looper mConnectLooper = null;
    private LeccpManager mLeccpManager = null;
    private IThingsListener mListener = null;

    private LeccpManager.LeccpListener mLeccpListener = new LeccpManager.LeccpListener() {
        @Override
        public void onCardAdded(LeccpInfo.Card card) {
            if ((card == null) || (card.serviceId == null)) {
                return;
            }

            if (card.serviceType != 2) {
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onCardAdded card: " + card.serviceId);
            }

            // The field is copied to a local so a concurrent connect() cannot swap it between the
            // null check and the call.
            RequestConnectMiracastRunnable requestConnectMiracastRunnable = mRequestConnectMiracastRunnable;
            if (requestConnectMiracastRunnable != null) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onCardAdded card: " + card.serviceId + ", mServiceIds: " + requestConnectMiracastRunnable.mServiceIds);
                }
                requestConnectMiracastRunnable.notifyCard(card);
            }
            return;
        }

        @Override
        public void onCardRemoved(String cardId) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onCardRemoved cardId: " + cardId);
            }

            RequestConnectMiracastRunnable requestConnectMiracastRunnable = mRequestConnectMiracastRunnable;
            if (requestConnectMiracastRunnable != null) {
                // notifyCard ignores null, so a removed card never wakes the waiter.
                requestConnectMiracastRunnable.notifyCard(null);
            }
            return;
        }

        @Override
        public void onCardUpdated(LeccpInfo.Card card) {
            if (card == null) {
                return;
            }

            if (card.serviceType != 2) {
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onCardUpdated card: " + card.serviceId);
            }

            RequestConnectMiracastRunnable requestConnectMiracastRunnable = mRequestConnectMiracastRunnable;
            if (requestConnectMiracastRunnable != null) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onCardUpdated card: " + card.serviceId + ", mServiceIds: " + requestConnectMiracastRunnable.mServiceIds);
                }
                requestConnectMiracastRunnable.notifyConnectedCard(card);
            }

            // Any serviceType 2 card update triggers a re-sync of the connection features on the
            // worker thread.
            syncUpdateConnectionFeature();
        }
    };

    private RequestConnectMiracastRunnable mRequestConnectMiracastRunnable = null;
    private List<ThingsDevice> mThingsDeviceList = new ArrayList();
    private GetDeviceInfo.Response mGetMiracastInfoResponse = null;

    public static class GetDeviceInfo {

        public static class Response {
            public boolean result = false;
            public String p2pMac = null;
            public int p2pListenChannel = -1;

            public static Response create(JSONObject object) {
                if (object == null) {
                    return null;
                }

                JsonObject root = JsonHelper.parse(object.toString());
                Response response = new Response();

                try {
                    // returnValue is read as a string and then parsed, so anything other than
                    // "true" (ignoring case) gives false. The fields stay null or -1 when the
                    // result is false or when reading throws.
                    response.result = Boolean.valueOf(JsonHelper.getString(root, "returnValue"));
                    if (response.result) {
                        response.p2pMac = JsonHelper.getString(root, "p2pMac");
                        response.p2pListenChannel = JsonHelper.getInt(root, "p2pListenChannel");
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }
    }

    private class RequestConnectMiracastRunnable implements Runnable {

        private List<String> mServiceIds;
        private ConnectableDevice mConnectableDevice;

        private boolean mIsExit = false;
        private LeccpInfo.Card mWaitLeccpCard = null;
        private Thread mThread = null;

        RequestConnectMiracastRunnable(List<String> serviceIds, ConnectableDevice connectableDevice) {
            mServiceIds = serviceIds;
            mConnectableDevice = connectableDevice;
        }

        /**
         * exit() only sets a flag and wakes the current wait. The attempt stops at its next
         * mIsExit check, so a connect action may already have been sent.
         */
        public void exit() {
            mIsExit = true;

            Thread thread = mThread;
            if (thread == null) {
                return;
            }

            try {
                synchronized (thread) {
                    mThread.notifyAll();
                }
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }

        /**
         * This is called from the LeccpManager listener thread. It hands the card over through
         * mWaitLeccpCard before notifyAll, so the waiting thread reads it after waking. A null
         * card or an exited runnable is ignored.
         */
        public void notifyCard(LeccpInfo.Card card) {
            if (mIsExit) {
                return;
            }

            if (card == null) {
                return;
            }

            try {
                if (containServiceIds(mServiceIds, card.serviceId)) {
                    Thread thread = mThread;
                    if (thread != null) {
                        mWaitLeccpCard = card;
                        synchronized (thread) {
                            try {
                                mThread.notifyAll();
                            } catch (Exception e) {
                                CLog.h(TAG, e);
                            }
                        }
                    }
                }
            } catch (Error e) {
                CLog.exception(TAG, e);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return;
        }

        /**
         * Unlike notifyCard, this wakes the waiter only when the updated card is in
         * connectionState 3.
         */
        public void notifyConnectedCard(LeccpInfo.Card card) {
            if (mIsExit) {
                return;
            }

            if (card == null) {
                return;
            }

            try {
                if (containServiceIds(mServiceIds, card.serviceId)) {
                    if (card.connectionState == 3) {
                        Thread thread = mThread;
                        if (thread != null) {
                            mWaitLeccpCard = card;
                            synchronized (thread) {
                                try {
                                    mThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                }
            } catch (Error e) {
                CLog.exception(TAG, e);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        private void requestConnectMiracast(List<String> serviceIds, String p2pAddress, int p2pListenChannel) {
            if ((serviceIds == null) || (serviceIds.isEmpty())) {
                CLog.w(TAG, "requestConnectMiracast p2pAddress is null");
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "requestConnectMiracast mServiceIds: " + serviceIds + ", macAddress: " + p2pAddress + ", listenChannel: " + p2pListenChannel);
            }

            if (mIsExit) {
                return;
            }

            try {
                LeccpInfo.Card card = null;
                List<LeccpInfo.Card> cards = mLeccpManager.getCards();
                if (cards != null && !cards.isEmpty()) {
                    for (LeccpInfo.Card item : cards) {
                        if (item.serviceType != 2) {
                            continue;
                        }

                        if (containServiceIds(serviceIds, item.serviceId)) {
                            card = item;
                            break;
                        }
                    }
                }

                if (mIsExit) {
                    return;
                }

                if (card != null) {
                    // States 2 and 3 are both treated as "already connected", so no new connect
                    // action is sent.
                    if ((card.connectionState == 2)
                            || (card.connectionState == 3)) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestConnectMiracast already connected " + card.name);
                        }
                        return;
                    }
                }

                // The P2P lookup runs only when the TV returned a usable MAC and a positive listen
                // channel. With the defaults of null and -1 from run(), this step is skipped.
                if ((card == null) && (p2pListenChannel > 0) && (p2pAddress != null)) {
                    if (LgP2pManager.getInstance().findFixedDevice(mConnectableDevice.getFriendlyName(), p2pAddress, p2pListenChannel, true)) {
                        Thread thread = mThread;
                        if (thread != null) {
                            synchronized (thread) {
                                try {
                                    // This is a bounded wait for the fixed-device P2P lookup to
                                    // raise a matching card. After 2000 ms the code moves on, and
                                    // mWaitLeccpCard may still be null.
                                    mThread.wait(2000);
                                } catch (InterruptedException e) {
                                    CLog.exception(TAG, e);
                                }
                            }
                        }

                        // This holds whatever card the listener handed over, or null on timeout.
                        // The getCards() scan below is the fallback.
                        card = mWaitLeccpCard;
                    }
                }


                if (card == null) {
                    cards = mLeccpManager.getCards();
                    if (cards != null && !cards.isEmpty()) {
                        for (LeccpInfo.Card item : cards) {
                            if (item.serviceType != 2) {
                                continue;
                            }

                            if (containServiceIds(serviceIds, item.serviceId)) {
                                card = item;
                                break;
                            }
                        }
                    }
                }

                if (card == null) {
                    // mServiceIds is restored here because notifyCard matches incoming cards
                    // against it. The finally block below clears it to null.
                    mServiceIds = serviceIds;
                    // The stale card is cleared so that only a card found during this discovery
                    // window can end the 60 s wait.
                    mWaitLeccpCard = null;

                    try {
                        // BLE scanning is held for the whole discovery, and the matching finally
                        // block always releases it, even when the wait throws.
                        ScannerManager.getInstance().holdScan(LmsModel.ScanNetworkType.BLE, TAG);
                        // Discovery uses service type 19 when LeccpManager declares
                        // SERVICE_TYPE_MIRRORLINK, and 2 otherwise. Elsewhere cards are always
                        // filtered on serviceType 2.
                        if (LmsUtil.hasField("com.lge.systemservice.core.LeccpManager", "SERVICE_TYPE_MIRRORLINK")) {
                            mLeccpManager.startDiscovery(Arrays.asList(new Integer[]{19}));
                        } else {
                            mLeccpManager.startDiscovery(Arrays.asList(new Integer[]{2}));
                        }

                        Thread thread = mThread;
                        if (thread != null) {
                            synchronized (thread) {
                                try {
                                    // The wait is woken early by notifyCard when a matching card
                                    // is added, or by exit(). Otherwise it ends after 60 s.
                                    mThread.wait(60000);
                                } catch (InterruptedException e) {
                                    CLog.exception(TAG, e);
                                }
                            }
                        }

                        card = mWaitLeccpCard;
                    } finally {
                        ScannerManager.getInstance().releaseScan(LmsModel.ScanNetworkType.BLE, TAG);
                    }
                }

                if (mIsExit) {
                    return;
                }

                if (card == null) {
                    CLog.w(TAG, "requestConnectMiracast card not founded");
                    return;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "requestConnectMiracast requestAction cardId: " + card.id);
                }

                LeccpInfo.ActionRequest.ConnectRequest request = new LeccpInfo.ActionRequest.ConnectRequest();
                // Connect action type 0 requests a connect. disconnect() sends type 1 for the same
                // card.
                request.setConnectActionType(0);
                mLeccpManager.requestAction(card.id, request.getActionRequest());

                if (mIsExit) {
                    return;
                }

                Thread thread = mThread;
                if (thread != null) {
                    synchronized (thread) {
                        try {
                            // After the connect action, the wait is woken by notifyConnectedCard
                            // once a matching card reaches connectionState 3, or by exit().
                            // Otherwise it ends after 30 s. The result is then re-read from
                            // getCards() rather than from the woken card.
                            mThread.wait(30000);
                        } catch (InterruptedException e) {
                            CLog.exception(TAG, e);
                        }
                    }
                }

                if (mIsExit) {
                    return;
                }

                boolean result = false;
                List<LeccpInfo.Card> cards2 = mLeccpManager.getCards();
                if (cards2 != null && !cards2.isEmpty()) {
                    for (LeccpInfo.Card item : cards2) {
                        if (item.serviceType != 2) {
                            continue;
                        }

                        if (containServiceIds(serviceIds, item.serviceId)) {
                            if (item.connectionState == 3) {
                                result = true;
                                break;
                            }
                        }
                    }
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "requestConnectMiracast cardId: " + card.id + ", result: " + result);
                }
            } catch (Error e) {
                CLog.exception(TAG, e);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                // This runs on every exit path, including early returns. mServiceIds becomes null,
                // so later card callbacks no longer match this runnable, and discovery is stopped
                // even if it was never started.
                mServiceIds = null;
                if (mLeccpManager != null) {
                    mLeccpManager.stopDiscovery();
                }
            }
        }

        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RequestConnectMiracastRunnable start: " + this);
            }

            // The thread must be recorded before any wait. notifyCard, notifyConnectedCard and
            // exit use it as the monitor, and while it is null they drop their signal.
            mThread = Thread.currentThread();

            GetDeviceInfo.Response info = requestGetMiracastInfo(mConnectableDevice);
            String p2pAddress = null;
            int p2pListenChannel = -1;

            if ((info != null) && info.result) {
                p2pAddress = info.p2pMac;
                p2pListenChannel = info.p2pListenChannel;
            }
            requestConnectMiracast(mServiceIds, p2pAddress, p2pListenChannel);

            // The flag is set after the attempt finishes, so late callbacks for this runnable
            // become no-ops.
            mIsExit = true;

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RequestConnectMiracastRunnable end: " + this);
            }
            return;
        }
    }

    private MiracastConnector() {
    }

    /**
     * Matching ignores case. A null list or a null id never matches, so a null serviceId from the
     * sync step matches no device.
     */
    private boolean containServiceIds(List<String> serviceIds, String serviceId) {
        if ((serviceIds == null) || (serviceId == null)) {
            return false;
        }

        for (String tmp : serviceIds) {
            if (tmp.equalsIgnoreCase(serviceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This returns the text after the first "_" and before the first "#" that follows it. For
     * example, "ab_12:34#x" gives "12:34". With no "_", the whole string is used. A "#" at index 0
     * is kept.
     */
    private static String getAddress(String address) {
        if (address == null) {
            return null;
        }

        try {
            address = address.substring(address.indexOf("_") + 1);
            if (address != null) {
                int idx = address.indexOf("#");
                if (idx > 0) {
                    return address.substring(0, idx);
                }
                return address;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    public static MiracastConnector getInstance() {
        return sInstance;
    }

    private String getMirroringServiceId() {
        try {
            List<LeccpInfo.Card> cards = mLeccpManager.getCards();
            if (cards != null && !cards.isEmpty()) {
                for (LeccpInfo.Card item : cards) {
                    if (item.serviceType != 2) {
                        continue;
                    }

                    if ((item.connectionState == 3)
                            || (item.connectionState == 2)) {
                        return item.serviceId;
                    }
                }
            }
        } catch (Error e) {
            CLog.exception(TAG, e);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    private void registerReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerReceiver");
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lge.leccp.intent.action.ACTION_START_SERVICE");
            mContext.registerReceiver(mReceiver, filter);
        } catch (Error e) {
            CLog.exception(TAG, e);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
        return;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action != null) {
                // This intent means the leccp system service has started. The listener is moved
                // from the old manager to a freshly fetched one on the worker thread. If the fetch
                // returns null, the old manager stays in the field but is left unregistered.
                if ("com.lge.leccp.intent.action.ACTION_START_SERVICE".equals(action)) {
                    if (mWorkerHandler != null) {
                        mWorkerHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    if (mLeccpManager != null) {
                                        mLeccpManager.unregister(mLeccpListener);
                                    }

                                    LeccpManager leccpManager = (LeccpManager) new LGContext(mContext).getLGSystemService("leccp");
                                    if (leccpManager == null) {
                                        CLog.w(TAG, "initialize leccpManager is null");
                                        return;
                                    }

                                    mLeccpManager = leccpManager;
                                    mLeccpManager.register(mLeccpListener);
                                } catch (Error e) {
                                    CLog.exception(TAG, e);
                                } catch (Exception e) {
                                    CLog.exception(TAG, e);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    private void unregisterReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterReceiver");
        }
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
        return;
    }

    private static String sBaseUrl = "ssap://com.webos.service.miracast/getDeviceInfo";

    /**
     * This runs on the connect thread and blocks it for up to 2000 ms, using the current thread as
     * the monitor. It returns null on error, on timeout, or when no webOS TV service exists. In
     * that last case the full 2 s are still waited.
     */
    private GetDeviceInfo.Response requestGetMiracastInfo(ConnectableDevice device) {
        try {
            final Thread thread = Thread.currentThread();
            // The field is cleared first, so a response left over from an earlier call cannot be
            // returned.
            mGetMiracastInfoResponse = null;

            if (!requestSSG(device, sBaseUrl, new ResponseListener<Object>() {

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestGetMiracastInfo onError: " + error);
                    }
                    synchronized (thread) {
                        thread.notifyAll();
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestGetMiracastInfo onSuccess: " + result);
                    }
                    // create() returns null for a null result. A result whose class is not
                    // JSONObject makes this cast throw on the callback thread.
                    mGetMiracastInfoResponse = GetDeviceInfo.Response.create((JSONObject) result);
                    synchronized (thread) {
                        thread.notifyAll();
                    }
                }

            })) {
                CLog.d(TAG, "requestGetMiracastInfo fail: " + device);
            }

            synchronized (thread) {
                thread.wait(2000);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return mGetMiracastInfoResponse;
    }

    /**
     * This returns true once the request is sent, not when it succeeds. The listener reports the
     * outcome.
     */
    private boolean requestSSG(ConnectableDevice device, String baseUrl, ResponseListener<Object> listener) {
        if ((device == null) || (baseUrl == null) || (listener == null)) {
            CLog.w(TAG, "requestSSG null parameter");
            return false;
        }

        // Only the service named "webOS TV" that is a WebOSTVService can carry the SSAP
        // getDeviceInfo call.
        DeviceService deviceService = device.getServiceByName("webOS TV");
        WebOSTVService webOSTVService = null;
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) deviceService;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return false;
        }

        webOSTVService.requestSSG(baseUrl, new JSONObject(), listener);
        return true;
    }

    /**
     * This does nothing when no devices are tracked. Otherwise it posts to the worker thread, so
     * the listener is called there. If the worker looper is not ready yet, the update is dropped.
     */
    private void syncUpdateConnectionFeature() {
        if (mThingsDeviceList.isEmpty()) {
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                public void run() {
                    // The list is copied under its lock so the loop below runs without holding it.
                    List<ThingsDevice> list = new ArrayList();
                    synchronized (mThingsDeviceList) {
                        list.addAll(mThingsDeviceList);
                    }

                    int state = 0;
                    String serviceId = null;

                    try {
                        // Only the first card in state 2 or 3 counts. Every other device is reset
                        // to state 0.
                        List<LeccpInfo.Card> cards = mLeccpManager.getCards(new int[]{2});
                        if (cards != null && !cards.isEmpty()) {
                            for (LeccpInfo.Card item : cards) {
                                if ((item.connectionState == 3)
                                        || (item.connectionState == 2)) {
                                    // card connection state 3 is reported as 2, state 2 as 1
                                    state = (item.connectionState == 3) ? 2 : 1;
                                    serviceId = item.serviceId;
                                    break;
                                }
                            }
                        }

                        for (ThingsDevice item : list) {
                            // Devices without a "feature.connection.0" feature are skipped. The
                            // feature is assumed to be a ThingsFeature.Connection.
                            ThingsFeature.Feature feature = item.getFeatures().get("feature.connection.0");
                            if (feature == null) {
                                continue;
                            }

                            int value = 0;

                            if (containServiceIds(item.getServiceIds(), serviceId)) {
                                value = state;
                            }
                            // The listener is notified only when the stored state actually
                            // changes.
                            if (((ThingsFeature.Connection) feature).getValue().getState() != value) {
                                ((ThingsFeature.Connection) feature).getValue().setState(value);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SMART_TV, item.getDeviceId(), (ThingsFeature.Connection) feature);
                                }
                            }
                        }
                    } catch (Error e) {
                        CLog.exception(TAG, e);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                    return;
                }
            });
        }
        return;
    }

    /**
     * The looper threads start asynchronously, so mWorkerHandler and mConnectHandler may still be
     * null right after this returns. While mConnectHandler is null, connect() reports true without
     * doing anything.
     */
    public void initialize(Context context, IThingsListener listener) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        mContext = context;
        mListener = listener;

        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                // This first sync normally finds the device list empty and returns at once.
                syncUpdateConnectionFeature();
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();

        Thread connectThread = new Thread() {
            public void run() {
                Looper.prepare();
                mConnectHandler = new Handler();
                mConnectLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        connectThread.setName(TAG + "connectThread");
        connectThread.start();

        try {
            LeccpManager leccpManager = (LeccpManager) new LGContext(mContext).getLGSystemService("leccp");
            if (leccpManager == null) {
                CLog.w(TAG, "initialize leccpManager is null");
                // Initialization continues, so the receiver registered below can obtain the
                // manager once the service starts.
            } else {
                mLeccpManager = leccpManager;
                mLeccpManager.register(mLeccpListener);
            }
        } catch (Error e) {
            CLog.exception(TAG, e);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (SystemFeature.isSupportLGP2P()) {
            LgP2pManager.getInstance().initialize(mContext);
        }

        registerReceiver();
        return;
    }

    /**
     * A new request cancels the previous attempt, which ends at its next mIsExit check. Because
     * attempts share one looper, the new one runs only after the old run() returns.
     */
    public boolean connect(ThingsDevice device, ConnectableDevice connectableDevice) {
        if (mContext == null) {
            CLog.e(TAG, "connect not ready");
            return false;
        }

        if ((device == null) || (connectableDevice == null)) {
            CLog.e(TAG, "connect invalid parameter");
            return false;
        }

        if ((mConnectHandler != null) && (mRequestConnectMiracastRunnable != null)) {
            mRequestConnectMiracastRunnable.exit();
        }

        if (mConnectHandler != null) {
            mRequestConnectMiracastRunnable = new RequestConnectMiracastRunnable(device.getServiceIds(), connectableDevice);
            mConnectHandler.post(mRequestConnectMiracastRunnable);
        }
        return true;
    }

    /**
     * Disconnect is sent to the first matching serviceType 2 card, whatever its state. This
     * returns true even when no card matches.
     */
    public boolean disconnect(ThingsDevice thingsDevice) {
        if (mContext == null) {
            CLog.e(TAG, "disconnect not ready");
            return false;
        }

        if (thingsDevice == null) {
            CLog.e(TAG, "disconnect invalid parameter");
            return false;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                public void run() {
                    try {
                        LeccpInfo.Card card = null;
                        List<LeccpInfo.Card> cards = mLeccpManager.getCards();
                        if (cards != null && !cards.isEmpty()) {
                            for (LeccpInfo.Card item : cards) {
                                if (item.serviceType != 2) {
                                    continue;
                                }

                                if (containServiceIds(thingsDevice.getServiceIds(), item.serviceId)) {
                                    card = item;
                                    break;
                                }
                            }
                        }

                        if (card == null) {
                            return;
                        }

                        LeccpInfo.ActionRequest.ConnectRequest request = new LeccpInfo.ActionRequest.ConnectRequest();
                        request.setConnectActionType(1);
                        mLeccpManager.requestAction(card.id, request.getActionRequest());
                    } catch (Error e) {
                        CLog.exception(TAG, e);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }

        return true;
    }

    /**
     * A null list clears the tracked devices. The lock guards against the worker-thread copy.
     */
    public void syncConnectedList(List<ThingsDevice> list) {
        if (mContext == null) {
            CLog.e(TAG, "syncConnectedList not ready");
            return;
        }

        if (list == null) {
            list = new ArrayList();
        }

        synchronized (mThingsDeviceList) {
            mThingsDeviceList.clear();
            mThingsDeviceList.addAll(list);
        }

        syncUpdateConnectionFeature();
    }

    /**
     * The loopers are quit, but a connect attempt that is still waiting is not woken here, and
     * mRequestConnectMiracastRunnable is kept.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        unregisterReceiver();

        if (SystemFeature.isSupportLGP2P()) {
            LgP2pManager.getInstance().terminate();
        }

        LeccpManager leccpManager = mLeccpManager;
        if (leccpManager != null) {
            leccpManager.unregister(mLeccpListener);
        }

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }

        if (mConnectHandler != null) {
            if (mConnectLooper != null) {
                mConnectLooper.quit();
                mConnectLooper = null;
            }
            mConnectHandler = null;
        }

        mContext = null;
    }
}
