/*
 * Keeps each smart TV's program guide in the channel store up to date from remote time-segment
 * files. trigger stamps a persisted per-device entry and, five seconds later on the event thread,
 * EpgRunnable builds two device sources and checks the network before passing work to the file
 * thread. There EpgFileRunnable authenticates, lists segment files, downloads the zips and queues
 * one UpdateRunnable per file for the update thread. Each UpdateRunnable unzips and parses its
 * file, writes ProgramValue rows through ChannelManager and removes itself from
 * mUpdateRunnableTable; once a device has no pending runnables, the listener gets
 * onUpdateChannelFeature(true). initialize must run first, because it creates the handlers that
 * every later step checks.
 */
package com.lge.lms.things.service.smarttv.epg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CCacheFile;
import com.lge.common.CDateTime;
import com.lge.common.CFile;
import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.database.SettingsDb;
import com.lge.lms.model.LmsModel.ConnectionState;
import com.lge.lms.model.LmsModel.NetworkType;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.ChannelValue;
import com.lge.lms.things.model.ThingsFeature.ProgramValue;
import com.lge.lms.things.model.ThingsModel.AccountStatus;
import com.lge.lms.things.model.ThingsModel.AccountType;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.smarttv.epg.parser.EpgJsonParser;
import com.lge.lms.things.service.smarttv.epg.parser.EpgJsonParser.Program;
import com.lge.lms.things.service.smarttv.epg.parser.EpgJsonParser.Schedule;
import com.lge.lms.things.service.smarttv.epg.remote.IbsApi;
import com.lge.lms.things.service.smarttv.epg.remote.IbsApi.GetEPGTimeSegmentFile;
import com.lge.lms.things.service.smarttv.epg.remote.IbsApi.GetNownNextEventList.Request.DeviceSource;
import com.lge.lms.things.service.smarttv.epg.remote.IbsProxy;
import com.lge.lms.things.service.smarttv.epg.remote.IbsProxy.Result;
import com.lge.lms.things.service.util.ChannelManager;
import com.lge.lms.things.service.util.ChannelManager.IOnResult;
import com.lge.lms.things.service.util.FileCacheManager;
import com.lge.lms.util.DownloadHelper;
import com.lge.lms.util.ZipManager;

import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class EpgManager {
    private static final String TAG = EpgManager.class.getSimpleName();

    /**
     * Broadcast action handled by mReceiver; it starts a forced update that ignores the request
     * throttle in trigger.
     */
    private static final String ACTION_REQUEST_UPDATE_CHANNEL =
            "com.lge.lms.things.action.request_update_channel";

    private static final String EXTRA_DEVICE_ID = "com.lge.lms.things.extra.device_id";
    /**
     * Milliseconds passed to trigger as dataTime; when the extra is missing it reads as -1, and
     * EpgRunnable then sends no data time.
     */
    private static final String EXTRA_TIME = "com.lge.lms.things.extra.time";
    /**
     * When true, EpgRunnable skips the Wi-Fi check and runs on any connection.
     */
    private static final String EXTRA_USE_MOBILE_DATA = "com.lge.lms.things.extra.use.mobile.data";

    private Context mContext = null;
    private IEpgManager mListener = null;
    /**
     * Each handler and looper pair is set by its own worker thread started in initialize, so all
     * stay null until that thread runs; every post checks for null and drops the work in that
     * case.
     */
    private Handler mEventHandler = null;
    private Looper mEventLooper = null;
    private Handler mEpgFileHandler = null;
    private Looper mEpgFileLooper = null;
    private Handler mUpdateHandler = null;
    private Looper mUpdateLooper = null;

    /**
     * SettingsDb key under which storeEpgRunnableInfo writes the whole device table as a
     * serialized list.
     */
    private static final String EPG_DB_ID = "epg.db.id";

    private static final String FILE_NAME =
    "f_1526878740988newepgcrawler_1_201805210000_06_20180521034209.zip";

    /**
     * One entry per device that has EPG enabled, persisted on almost every change. Removing an
     * entry (stop, or pruning at restore) is how UpdateRunnable and the insert callbacks learn
     * that the device was stopped.
     */
    private Hashtable<String, EpgRunnableInfo> mEpgDeviceTable =
            new Hashtable<String, EpgRunnableInfo>();

    /**
     * UpdateRunnables still pending per device. A device's key is removed as soon as its list
     * empties, so a missing key means every queued file for that device is done.
     */
    private Hashtable<String, List<UpdateRunnable>> mUpdateRunnableTable =
            new Hashtable<String, List<UpdateRunnable>>();

    /**
     * Device details supplied by the listener; EpgRunnable replaces deviceSources with its own two
     * sources before passing the object on.
     */
    public static class EpgInfo {
        public String deviceId;
        public String devicePlatform;
        public String deviceModel;
        public String deviceCountry;
        public List<IbsApi.GetNownNextEventList.Request.DeviceSource> deviceSources;
    }

    public interface IEpgManager {
        /**
         * Returning null makes EpgRunnable end without any request.
         */
        EpgInfo onGetDeviceInfo(String deviceId);
        /**
         * isCompleted is true for a final report; false is a progress report, and
         * createChannelFeaturesForFiles throttles those.
         */
        void onUpdateChannelFeature(String deviceId, boolean isCompleted);
        void onCheckChannelUpdate(String deviceId);
        /**
         * Returning false makes trigger ignore the device entirely, with no table entry and no
         * request.
         */
        boolean isSupportedEpg(String deviceId);
    }

    /**
     * Removes one finished runnable from the device's pending list and reports whether the device
     * now has nothing pending. Example: list [A, B]; a call with A leaves [B] and returns false; a
     * call with B empties the list, removes the key and returns true. A device that never had a
     * list also returns true.
     */
    private boolean checkUpdateCompleted(String deviceId, UpdateRunnable updateRunnable) {
        int n = -1;
        synchronized (mUpdateRunnableTable) {
            List<UpdateRunnable> items = mUpdateRunnableTable.get(deviceId);
            if (items != null) {
                items.remove(updateRunnable);
                n = items.size();
                if (items.isEmpty()) {
                    mUpdateRunnableTable.remove(deviceId);
                }
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "checkUpdateCompleted deviceId: " + deviceId + ", updateRunnable: "
                    + updateRunnable + ", size: " + n);
        }
        return mUpdateRunnableTable.containsKey(deviceId) == false;
    }

    /**
     * Builds programs from parsed program and schedule data for every channel whose code matches,
     * skips schedule ids already stored for the device, inserts them, then deletes programs that
     * ended more than two hours ago. When isCompleted is true it finally marks the device entry as
     * completed.
     */
    private void createChannelFeatures(String deviceId, Program program,
            Schedule schedule, final boolean isCompleted) {
        if (deviceId == null || program == null || schedule == null
                || schedule.scheduleList == null) {
            return;
        }
        final List<ProgramValue> programs = new ArrayList<ProgramValue>();
        // Ids already stored for this device; matching schedule items are skipped so the same
        // program is not inserted twice.
        List<String> programIds = ChannelManager.getInstance().getProgramIdsFromDevice(deviceId);
        try {
            List<ChannelValue> channels = getChannels(deviceId);
            if (channels != null) {
                // One schedule item can yield several ProgramValues, one for each channel that
                // shares its channel code.
                for (Schedule.Item scheduleItem : schedule.scheduleList.values()) {
                    List<ChannelValue> itemChannels = new ArrayList<ChannelValue>();
                    for (ChannelValue channel : channels) {
                        if (channel.getChannelCode().equals(scheduleItem.chanCode)) {
                            itemChannels.add(channel);
                        }
                    }
                    if (itemChannels.isEmpty()) {
                        continue;
                    }
                    if (programIds != null && programIds.contains(scheduleItem.schdId)) {
                        continue;
                    }

                    // An age grade containing "12" overrides the class code with "12", otherwise
                    // one containing "15" gives "15"; "12" is tested first, so a grade holding
                    // both gives "12". Without a grade the item's own class code is kept.
                    String schdAdultClassCode = scheduleItem.schdAdultClassCode;
                    String schdAgeGrdCode = scheduleItem.schdAgeGrdCode;
                    if (schdAgeGrdCode != null) {
                        if (schdAgeGrdCode.contains("12")) {
                            schdAdultClassCode = "12";
                        } else if (schdAgeGrdCode.contains("15")) {
                            schdAdultClassCode = "15";
                        }
                    }

                    // Program details are looked up by contentId; schedule items with no program
                    // entry are dropped.
                    Program.Item programInfo = program.programList.get(scheduleItem.contentId);
                    if (programInfo == null) {
                        continue;
                    }
                    // downloadImage returns the cache file name at once while the download runs in
                    // the background, so the thumbnail URI may point to a file that does not exist
                    // yet.
                    String thumb = downloadImage(programInfo.pgmImgUrl);
                    if (thumb != null) {
                        String path = ChannelManager.getProgramThumbnailUri(thumb);
                        thumb = path;
                    }
                    for (ChannelValue channel : itemChannels) {
                        ProgramValue programValue = new ProgramValue(null, scheduleItem.schdId,
                                channel.getId(), scheduleItem.schdPgmTtl, programInfo.summary,
                                thumb, CDateTime.getTime(scheduleItem.strtTime),
                                CDateTime.getTime(scheduleItem.endTime), scheduleItem.schdSubTtl,
                                programInfo.realEpsdNo, null, schdAdultClassCode);
                        programValue.setServiceId(ThingsDevice.getServiceId(deviceId));
                        programs.add(programValue);
                    }
                }
            }
            // Even with nothing to insert, a final call still notifies the listener and marks the
            // entry completed, so the device is not left looking unfinished.
            if (programs.isEmpty()) {
                CLog.w(TAG, "createChannelFeatures update program not exist");
                if (isCompleted) {
                    if (mListener != null) {
                        mListener.onUpdateChannelFeature(deviceId, isCompleted);
                    }

                    EpgRunnableInfo item = mEpgDeviceTable.get(deviceId);
                    if (item != null) {
                        item.isCompleted = true;
                        storeEpgRunnableInfo();
                    }
                }
                return;
            }
            ChannelManager.getInstance().insertPrograms(deviceId, programs,
                    new IOnResult() {
                @Override
                public void onResult(boolean isSuccess, Object obj) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "createChannelFeatures insertPrograms deviceId: " + deviceId
                                + ",  result: " + isSuccess + ", count: " + programs.size()
                                + ", isCompleted: " + isCompleted);
                    }
                    // Cutoff is two hours before now: 2 * 60 * 60 * 1000 = 7,200,000 ms.
                    long time = System.currentTimeMillis() - (2 * 60 * 60 * 1000);
                    ChannelManager.getInstance().deleteProgramsWithTime(time,
                            new IOnResult() {
                        @Override
                        public void onResult(boolean isSuccess, Object obj) {
                            // The listener is notified after the delete whether the insert and
                            // delete succeeded or not.
                            if (mListener != null) {
                                mListener.onUpdateChannelFeature(deviceId, isCompleted);
                            }
                            if (isCompleted) {
                                EpgRunnableInfo item = mEpgDeviceTable.get(deviceId);
                                if (item != null) {
                                    item.isCompleted = true;
                                    storeEpgRunnableInfo();
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Per-file variant used by UpdateRunnable. When the file's time is known, it first collects
     * stored program ids on the file's channel codes relative to that time. Schedule items already
     * stored are skipped and taken off that list, so whatever is left is stale and gets deleted
     * after the insert. Completion is decided by checkUpdateCompleted, so only the device's last
     * pending file produces a final report.
     */
    private void createChannelFeaturesForFiles(String deviceId, Program program,
            Schedule schedule, UpdateRunnable updateRunnable, long updateTime,
            ArrayList<String> chanCodes) {
        if (deviceId == null || program == null || schedule == null
                || schedule.scheduleList == null) {
            return;
        }
        final List<ProgramValue> programs = new ArrayList<ProgramValue>();
        List<String> programIds = new ArrayList<String>();
        try {
            // updateTime is -1 when no time could be parsed from the file name; then nothing is
            // collected and nothing is deleted.
            if (updateTime > -1) {
                for (String chanCode : chanCodes) {
                    List<ChannelValue> channels =
                            ChannelManager.getInstance().getChannels(deviceId, chanCode);
                    for (ChannelValue channel : channels) {
                        List<ProgramValue> programValues =
                                ChannelManager.getInstance().getProgramsFromDeviceWithTime(
                                deviceId, channel.getId(), updateTime);
                        if (programValues != null) {
                            for (ProgramValue programValue : programValues) {
                                // The same program id can be stored on several channels that share
                                // a code, so it is added only once.
                                if (programIds.contains(programValue.getProgramId()) == false) {
                                    programIds.add(programValue.getProgramId());
                                }
                            }
                        }
                    }
                }
            }

            List<ChannelValue> channels = getChannels(deviceId);
            if (channels != null) {
                for (Schedule.Item scheduleItem : schedule.scheduleList.values()) {
                    List<ChannelValue> itemChannels = new ArrayList<ChannelValue>();
                    for (ChannelValue channel : channels) {
                        if (channel.getChannelCode().equals(scheduleItem.chanCode)) {
                            itemChannels.add(channel);
                        }
                    }
                    if (itemChannels.isEmpty()) {
                        continue;
                    }
                    // A schedule item whose end time equals the file's time is dropped and logged
                    // as a duplicate.
                    if (updateTime == CDateTime.getTime(scheduleItem.endTime)) {
                        CLog.w(TAG, "createChannelFeaturesForFiles schdId: " + scheduleItem.schdId + " duplicate skipped");
                        continue;
                    }
                    // Removing matched ids leaves only stored programs that the new file no longer
                    // contains. Example: stored {a, b, c}, file has a, c, d: a and c are skipped,
                    // d is inserted, and b stays in the list to be deleted.
                    if (programIds.contains(scheduleItem.schdId)) {
                        programIds.remove(scheduleItem.schdId);
                        continue;
                    }

                    String schdAdultClassCode = scheduleItem.schdAdultClassCode;
                    String schdAgeGrdCode = scheduleItem.schdAgeGrdCode;
                    if (schdAgeGrdCode != null) {
                        if (schdAgeGrdCode.contains("12")) {
                            schdAdultClassCode = "12";
                        } else if (schdAgeGrdCode.contains("15")) {
                            schdAdultClassCode = "15";
                        }
                    }

                    Program.Item programInfo = program.programList.get(scheduleItem.contentId);
                    if (programInfo == null) {
                        continue;
                    }
                    String thumb = downloadImage(programInfo.pgmImgUrl);
                    if (thumb != null) {
                        String path = ChannelManager.getProgramThumbnailUri(thumb);
                        thumb = path;
                    }
                    for (ChannelValue channel : itemChannels) {
                        ProgramValue programValue = new ProgramValue(null, scheduleItem.schdId,
                                channel.getId(), scheduleItem.schdPgmTtl, programInfo.summary,
                                thumb, CDateTime.getTime(scheduleItem.strtTime),
                                CDateTime.getTime(scheduleItem.endTime), scheduleItem.schdSubTtl,
                                programInfo.realEpsdNo, null, schdAdultClassCode);
                        programValue.setServiceId(ThingsDevice.getServiceId(deviceId));
                        programs.add(programValue);
                    }
                }
            }

            if (programs.isEmpty()) {
                CLog.w(TAG, "createChannelFeaturesForFiles update program not exist: " + deviceId);
                // The runnable must leave the pending list even when nothing is inserted;
                // otherwise the device would never reach completion.
                boolean isCompleted = checkUpdateCompleted(deviceId, updateRunnable);
                if (isCompleted) {
                    if (mListener != null) {
                        mListener.onUpdateChannelFeature(deviceId, isCompleted);
                    }

                    EpgRunnableInfo item = mEpgDeviceTable.get(deviceId);
                    if (item != null) {
                        item.isCompleted = true;
                        storeEpgRunnableInfo();
                    }
                }
                return;
            }
            ChannelManager.getInstance().insertPrograms(deviceId, programs,
                    new IOnResult() {
                @Override
                public void onResult(boolean isSuccess, Object obj) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "createChannelFeaturesForFiles insertPrograms deviceId: "
                                + deviceId + ", result: " + isSuccess + ", count: "
                                + programs.size());
                    }
                    try {
                        // The pending entry is removed only after the insert has finished, so a
                        // final report always follows written rows.
                        boolean isCompleted = checkUpdateCompleted(deviceId, updateRunnable);
                        if (programIds == null || programIds.isEmpty()) {
                            EpgRunnableInfo item = mEpgDeviceTable.get(deviceId);
                            if (item == null) {
                                return;
                            }

                            if (isCompleted) {
                                if (mListener != null) {
                                    mListener.onUpdateChannelFeature(deviceId, isCompleted);
                                }

                                item.isCompleted = true;
                                storeEpgRunnableInfo();
                            } else {
                                // Progress reports are limited to one per 5000 ms per device
                                // through the persisted item.updateTime. Example: last report at
                                // t; a callback at t+3000 is silent, one at t+6000 reports and
                                // resets updateTime to now.
                                if (System.currentTimeMillis() - item.updateTime > 5000) {
                                    if (mListener != null) {
                                        mListener.onUpdateChannelFeature(deviceId, isCompleted);
                                    }

                                    item.updateTime = System.currentTimeMillis();
                                    storeEpgRunnableInfo();
                                }
                            }
                            return;
                        }
                        // Deletes the stale ids left by the match loop, then runs the same
                        // final-or-throttled-progress logic as above.
                        ChannelManager.getInstance().deleteProgramsWithSchdId(programIds,
                                new IOnResult() {
                            @Override
                            public void onResult(boolean isSuccess, Object obj) {
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "createChannelFeaturesForFiles deletePrograms deviceId: " + deviceId
                                            + ", result: " + isSuccess + ", size: " + programIds.size());
                                }
                                EpgRunnableInfo item = mEpgDeviceTable.get(deviceId);
                                if (item == null) {
                                    return;
                                }

                                if (isCompleted) {
                                    if (mListener != null) {
                                        mListener.onUpdateChannelFeature(deviceId, isCompleted);
                                    }

                                    item.isCompleted = true;
                                    storeEpgRunnableInfo();
                                } else {
                                    if (System.currentTimeMillis() - item.updateTime > 5000) {
                                        if (mListener != null) {
                                            mListener.onUpdateChannelFeature(deviceId, isCompleted);
                                        }

                                        item.updateTime = System.currentTimeMillis();
                                        storeEpgRunnableInfo();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Derives a stable file name from the Base64 form of the URL made file-name-safe, so the same
     * URL always maps to the same cache file. The save runs asynchronously and its result is
     * ignored, so the name is returned even if the download later fails. An empty URL gives null.
     */
    private String downloadImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String encode = CUtil.base64Encode(url);
        final String fileName = CFile.checkFileName(encode);
        FileCacheManager.getInstance().saveTemp(url, fileName,
                new FileCacheManager.IOnResult() {
            @Override
            public void onResult(boolean isSuccess, String path) {
            }
        });
        return fileName;
    }

    /**
     * Needs a logged-in SOLNOLIA account with an access token, then exchanges the token
     * synchronously on the caller's thread. The result is null only when the login or token is
     * missing; a non-"0" result code still returns a TokenAuth whose fields stay null.
     */
    private TokenAuth getAuthenticationId(final String deviceId, final String platform,
            final String model, final String country) {
        if (AccountManager.getInstance().isLogin(AccountType.SOLNOLIA) == false) {
            CLog.w(TAG, "getAuthenticationId not login");
            return null;
        }
        String accessToken = AccountManager.getInstance().getAccessToken(AccountType.SOLNOLIA);
        if (accessToken == null) {
            CLog.w(TAG, "getAuthenticationId failed get access token");
            return null;
        }
        TokenAuth tokenAuth = new TokenAuth();
        IbsProxy.Result<IbsApi.TokenAuth.Response> result = IbsProxy.getInstance().tokenAuth(
                deviceId, platform, model, country, accessToken);
        if ("0".equals(result.getResultCode())) {
            if (result.get() != null) {
                tokenAuth.authId = result.get().authentication_id;
                tokenAuth.cookieValue = result.get().cookie;
            }
        }
        return tokenAuth;
    }

    /**
     * Turns an empty channel list into null, so callers only need a null test.
     */
    private List<ChannelValue> getChannels(String deviceId) {
        List<ChannelValue> channelValues = ChannelManager.getInstance().getChannels(deviceId);
        if (channelValues == null) {
            CLog.w(TAG, "getChannels channels not exist");
            return null;
        }
        if (channelValues.isEmpty()) {
            CLog.w(TAG, "getChannels channels not exist");
            return null;
        }
        return channelValues;
    }

    /**
     * Registration errors are logged, not thrown; initialize calls this after mContext is set.
     */
    private void registerReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerReceiver");
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REQUEST_UPDATE_CHANNEL);
        try {
            mContext.registerReceiver(mReceiver, intentFilter);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * Loads the persisted device table, then removes entries for devices no longer in the SMART_TV
     * device list and deletes their stored programs. When the device list is empty or unavailable,
     * nothing is pruned and every restored entry is kept.
     */
    private void restoreEpgRunnableInfo() {
        Object obj = SettingsDb.getBlob(mContext, EPG_DB_ID, null);
        if (obj != null) {
            List<EpgRunnableInfo> list = (List<EpgRunnableInfo>) obj;
            if (list != null) {
                synchronized (mEpgDeviceTable) {
                    mEpgDeviceTable.clear();
                    for (EpgRunnableInfo item : list) {
                        // Clearing isCompleted means the first non-forced trigger after a restart
                        // is held back only by the 5-minute window, not the 6-hour one.
                        item.isCompleted = false;
                        mEpgDeviceTable.put(item.deviceId, item);
                    }
                }
            }
        }

        List<ThingsDevice> deviceList = DeviceManager.getInstance().getDevices(ServiceType.SMART_TV);
        List<String> deviceIds = new ArrayList<String>();
        if (deviceList != null) {
            for (ThingsDevice device : deviceList) {
                deviceIds.add(device.getDeviceId());
            }
        }
        if (deviceIds.isEmpty() == false) {
            // Ids are gathered first and removed afterwards, because removing from a Hashtable
            // while iterating its keySet would make the fail-fast iterator throw.
            List<String> removeIds = new ArrayList<String>();
            synchronized (mEpgDeviceTable) {
                Set<String> keys = mEpgDeviceTable.keySet();
                for (String deviceId : keys) {
                    if (deviceIds.contains(deviceId) == false) {
                        removeIds.add(deviceId);
                    }
                }
                for (final String deviceId : removeIds) {
                    mEpgDeviceTable.remove(deviceId);
                    ChannelManager.getInstance().deleteProgramsWithDeviceId(
                            deviceId, new IOnResult() {
                        @Override
                        public void onResult(boolean isSuccess, Object obj) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Copies the table values into an ArrayList, which is Serializable, and rewrites the whole
     * blob. Because it runs after nearly every change, requestTime, timeStamp and the segment
     * table survive a restart.
     */
    private void storeEpgRunnableInfo() {
        ArrayList<EpgRunnableInfo> list = new ArrayList<EpgRunnableInfo>();
        Collection<EpgRunnableInfo> values = mEpgDeviceTable.values();
        for (EpgRunnableInfo item : values) {
            list.add(item);
        }
        SettingsDb.setBlobValue(mContext, EPG_DB_ID, list);
    }

    private void unregisterReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterReceiver");
        }
        try {
            // Unregistering a receiver that was never registered throws; the exception is only
            // logged.
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * Only checks the id and logs it; no table or stored data is changed.
     */
    public void clear(String deviceId) {
        if (deviceId == null) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clear deviceId: " + deviceId);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            } else {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onReceive action: " + action);
                }
            }
            if (ACTION_REQUEST_UPDATE_CHANNEL.equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }

                // A missing device id reaches trigger as null and is ignored there, but
                // onCheckChannelUpdate below is still called with it.
                String deviceId = bundle.getString(EXTRA_DEVICE_ID);
                long time = bundle.getLong(EXTRA_TIME, -1);
                boolean useMobileData = bundle.getBoolean(EXTRA_USE_MOBILE_DATA, false);
                // isUpdated is true here, so the request is never throttled and already parsed
                // segments are downloaded again.
                trigger(deviceId, time, useMobileData, true);
                if (mListener != null) {
                    mListener.onCheckChannelUpdate(deviceId);
                }
            }
        }
    };

    /**
     * Only a SOLNOLIA login has an effect: it restarts every known device through
     * startEpgRunnable, which is not forced, so the usual throttle still applies.
     */
    private AccountManager.IAccountManager mAccountListener = new AccountManager.IAccountManager() {
        @Override
        public void onTokenExpired(AccountType accountType) {
        }

        @Override
        public void onTokenUpdated(AccountType accountType) {
            if (accountType == null) {
                return;
            }
            if (accountType == AccountType.SOLNOLIA) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onTokenUpdated accountType: " + accountType);
                }
            }
        }

        @Override
        public void onLoginStatusChanged(AccountType accountType, AccountStatus accountStatus) {
            if (accountType == null) {
                return;
            }
            if (accountType == AccountType.SOLNOLIA) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onLoginStatusChanged accountType: " + accountType + ", accoutStatus: "
                            + accountStatus);
                }
                if (accountStatus == AccountStatus.LOGIN) {
                    startEpgRunnable();
                }
            }
        }

        @Override
        public void onAccountInfoChanged(AccountType accountType) {
        }
    };

    /**
     * Null arguments leave the manager uninitialized. The table is restored before the worker
     * threads start. Each thread sets its handler from inside its own run, so right after this
     * returns a handler may still be null and early posts are dropped.
     */
    public void initialize(Context context, IEpgManager listener) {
        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: "+listener.hashCode());
        }
        mContext = context;
        mListener = listener;
        restoreEpgRunnableInfo();

        // Event thread: runs EpgRunnable, posted with a 5000 ms delay by trigger.
        Thread eventThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mEventHandler = new Handler();
                mEventLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        eventThread.setName(TAG + "EventThread");
        eventThread.start();

        // File thread: runs the authentication, listing and downloads one device at a time,
        // because a looper handles one message at a time.
        Thread epgFileThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mEpgFileHandler = new Handler();
                mEpgFileLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        epgFileThread.setName(TAG + "EpgFileThread");
        epgFileThread.start();

        // Update thread: unzips and parses downloaded files one after another.
        Thread updateThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mUpdateHandler = new Handler();
                mUpdateLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        updateThread.setName(TAG + "UpdateThread");
        updateThread.start();
        registerReceiver();
        // Registered last, so a login event cannot call startEpgRunnable before the handlers have
        // been requested.
        AccountManager.getInstance().registerListener(mAccountListener);
    }

    /**
     * Takes a snapshot of the table under its lock, then runs a non-forced trigger with no data
     * time for each device outside the lock.
     */
    public void startEpgRunnable() {
        List<EpgRunnableInfo> epgItems = new ArrayList<EpgRunnableInfo>();
        synchronized (mEpgDeviceTable) {
            epgItems.addAll(mEpgDeviceTable.values());
        }
        if (epgItems.isEmpty()) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startEpgRunnable");
        }
        for (EpgRunnableInfo item : epgItems) {
            trigger(item.deviceId, -1, false, false);

            if (mListener != null) {
                mListener.onCheckChannelUpdate(item.deviceId);
            }
        }
    }

    /**
     * Removes the entry and sets isCanceled on the shared object, so EpgRunnable and
     * EpgFileRunnable holding it stop at their next check; UpdateRunnable checks whether the entry
     * is still in the table instead. The program delete is posted to the update thread, so it runs
     * after any UpdateRunnable already queued there.
     */
    public void stop(final String deviceId) {
        if (deviceId == null) {
            return;
        }
        EpgRunnableInfo item = null;
        synchronized (mEpgDeviceTable) {
            item = mEpgDeviceTable.remove(deviceId);
            if (item != null) {
                item.isCanceled = true;
            }
            // The table is written even when no entry existed for the device.
            storeEpgRunnableInfo();
        }
        if (item != null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "stop deviceId: " + deviceId);
            }
            if (mUpdateHandler != null) {
                mUpdateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChannelManager.getInstance().deleteProgramsWithDeviceId(deviceId,
                                new IOnResult() {
                            @Override
                            public void onResult(boolean isSuccess, Object obj) {
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "stop deleteProgramsWithDeviceId: " + deviceId
                                            + ", result: " + isSuccess + ", number: " + obj);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Saves the table, then quits the three loopers, which discards their pending messages.
     * Clearing mListener means callbacks that finish later notify no one.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        unregisterReceiver();
        AccountManager.getInstance().unregisterListener(mAccountListener);
        storeEpgRunnableInfo();
        if (mEventHandler != null) {
            if (mEventLooper != null) {
                mEventLooper.quit();
                mEventLooper = null;
            }
            mEventHandler = null;
        }
        if (mEpgFileHandler != null) {
            if (mEpgFileLooper != null) {
                mEpgFileLooper.quit();
                mEpgFileLooper = null;
            }
            mEpgFileHandler = null;
        }
        if (mUpdateHandler != null) {
            if (mUpdateLooper != null) {
                mUpdateLooper.quit();
                mUpdateLooper = null;
            }
            mUpdateHandler = null;
        }
        mListener = null;
        mContext = null;
    }

    /**
     * A new device gets an entry with requestTime 0 and timeStamp "0", so its first request always
     * goes ahead. For a known device, a non-forced request is throttled by the completion state.
     * The work itself starts 5000 ms later on the event thread.
     */
    public void trigger(String deviceId, long dataTime, boolean useMobileData, boolean isUpdated) {
        if (deviceId == null) {
            return;
        }
        // Before initialize and after terminate mListener is null, so the support check is
        // skipped.
        if (mListener != null && mListener.isSupportedEpg(deviceId) == false) {
            CLog.w(TAG, "trigger not supported epg: " + deviceId);
            return;
        }
        EpgRunnableInfo item = null;
        synchronized (mEpgDeviceTable) {
            if (mEpgDeviceTable.containsKey(deviceId) == false) {
                item = new EpgRunnableInfo();
                item.deviceId = deviceId;
                item.requestTime = 0;
                item.timeStamp = "0";
                item.updateTable = new Hashtable<String, Boolean>();
                mEpgDeviceTable.put(deviceId, item);
            } else {
                item = mEpgDeviceTable.get(deviceId);
                if (item == null) {
                    return;
                }
                // skip a repeated request within 5 minutes while incomplete, or 6 hours once completed
                if (item.deviceId.equals(deviceId) && isUpdated == false
                        && ((item.isCompleted == false && System.currentTimeMillis() - item.requestTime < 300000)
                        || (item.isCompleted && System.currentTimeMillis() - item.requestTime < 21600000))) {
                    // isUpdated true always passes this check, so broadcast requests are never
                    // throttled.
                    CLog.w(TAG, "trigger skip updating: " + deviceId + ", isUpdated: " + isUpdated);
                    return;
                }
            }
            // requestTime is stamped before any work runs, so the throttle counts from the
            // request, not from completion. Example: an incomplete entry requested at t; a
            // non-forced trigger at t+4 min is skipped (240000 < 300000), one at t+6 min goes
            // ahead.
            item.requestTime = System.currentTimeMillis();
            storeEpgRunnableInfo();
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "trigger deviceId: " + deviceId + ", isUpdated: " + isUpdated);
        }
        // Without an event handler the entry is still stamped, but no work runs until a later
        // trigger.
        if (mEventHandler != null) {
            EpgRunnable epgRunnable = new EpgRunnable(item, dataTime, useMobileData, isUpdated);
            mEventHandler.postDelayed(epgRunnable, 5000);
        }
    }

    /**
     * Runs on the event thread. It checks for cancellation and device info, builds the request
     * sources from the device's channels and, when the network allows it, hands the work to the
     * file thread.
     */
    private class EpgRunnable implements Runnable {
        private EpgRunnableInfo mItem = null;
        private long mDataTime = -1;
        private boolean mUseMobileData = false;
        /**
         * Carries trigger's isUpdated; when true, EpgFileRunnable downloads segments even if they
         * were already parsed.
         */
        private boolean mIsForce = false;

        public EpgRunnable(EpgRunnableInfo item, long dataTime, boolean useMobileData,
                boolean isForce) {
            mItem = item;
            mDataTime = dataTime;
            mUseMobileData = useMobileData;
            mIsForce = isForce;
        }

        @Override
        public void run() {
            try {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "EpgRunnableInfo start mItem: " + mItem + ", useMobileData: "
                            + mUseMobileData + ", mIsForce: " + mIsForce);
                }
                if (mItem == null) {
                    return;
                }
                if (mItem.isCanceled) {
                    CLog.w(TAG, "EpgRunnableInfo epg runnable stopped: " + mItem.deviceId);
                    return;
                }
                EpgInfo deviceInfo = null;
                if (mListener != null) {
                    deviceInfo = mListener.onGetDeviceInfo(mItem.deviceId);
                }
                if (deviceInfo == null) {
                    return;
                }

                String dataTime = null;
                // Only a positive time is sent; -1 and 0 both mean no data time.
                if (mDataTime > 0) {
                    dataTime = CDateTime.getSimpleDateStringByMs(mDataTime);
                }

                DeviceSource deviceSource = new DeviceSource();
                deviceSource.dvcSrcType = 1;
                deviceSource.msoCode = "0";
                List<ChannelValue> channels = getChannels(mItem.deviceId);
                StringBuilder channelBuilder = null;
                String prevChannelCode = null;
                // Joins channel codes with ";", skipping null codes, "UNKNOWN", IP-mode channels
                // and a code equal to the one just before it. Only neighbouring repeats are
                // dropped: codes A, A, B, A give "A;B;A".
                if (channels != null && !channels.isEmpty()) {
                    for(ChannelValue channel: channels) {
                        if (channel.getChannelCode() == null) {
                            continue;
                        }
                        if ("UNKNOWN".equals(channel.getChannelCode())) {
                            continue;
                        }
                        if ("IP".equals(channel.getChannelMode())) {
                            continue;
                        }
                        if (channel.getChannelCode().equals(prevChannelCode)) {
                            continue;
                        }
                        prevChannelCode = channel.getChannelCode();
                        if (channelBuilder == null) {
                            channelBuilder = new StringBuilder();
                            channelBuilder.append(prevChannelCode);
                        } else {
                            channelBuilder.append(";");
                            channelBuilder.append(prevChannelCode);
                        }
                    }
                }
                // With no usable channel, chanCodeList stays unset on the first source.
                if (channelBuilder != null) {
                    deviceSource.chanCodeList = channelBuilder.toString();
                }
                if (dataTime != null) {
                    deviceSource.dataTime = dataTime;
                }

                DeviceSource deviceSource2 = new DeviceSource();
                deviceSource2.dvcSrcType = 7;
                // The second source has no channel list; its code is "300" followed by the device
                // country as it stands.
                deviceSource2.msoCode = "300" + deviceInfo.deviceCountry;
                if (dataTime != null) {
                    deviceSource2.dataTime = dataTime;
                }

                // Replaces any sources the listener supplied, so exactly these two are requested.
                deviceInfo.deviceSources = new ArrayList<DeviceSource>();
                deviceInfo.deviceSources.add(deviceSource);
                deviceInfo.deviceSources.add(deviceSource2);

                // Without the mobile data flag the request goes ahead only when Wi-Fi reports
                // CONNECTED. A skipped run is not retried; a later trigger is needed.
                boolean isEnable = false;
                if (mUseMobileData) {
                    isEnable = true;
                } else {
                    ConnectionState connectionStatus = NetworkManager.getInstance().getConnectionStatus(NetworkType.WIFI);
                    if (connectionStatus == ConnectionState.CONNECTED) {
                        isEnable = true;
                    }
                }
                if (isEnable) {
                    if (mEpgFileHandler != null) {
                        mEpgFileHandler.post(new EpgFileRunnable(mItem, deviceInfo, mIsForce));
                    }
                } else {
                    CLog.w(TAG, "EpgRunnable skipped reason mUseMobileData: " + mUseMobileData
                            + ", connectionStatus: " + NetworkManager.getInstance().getConnectionStatus(NetworkType.WIFI));
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    /**
     * Runs on the file thread. For each source it requests the segment file list, skips segments
     * already parsed unless forced, downloads the rest, registers one UpdateRunnable per file and
     * then posts them to the update thread.
     */
    private class EpgFileRunnable implements Runnable {
        private EpgRunnableInfo mEpgRunnableInfo = null;
        private EpgInfo mEpgInfo = null;
        private boolean mIsForce = false;

        public EpgFileRunnable(EpgRunnableInfo epgRunnableInfo, EpgInfo epgInfo, boolean isForce) {
            mEpgRunnableInfo = epgRunnableInfo;
            mEpgInfo = epgInfo;
            mIsForce = isForce;
        }

        /**
         * Parses the fourth "_"-separated field of the name with CDateTime.getTime; returns -1 for
         * a null name or when the field is missing, since the resulting exception is caught.
         */
        private long getTimeFromFile(String name) {
            long time = -1;
            if (name == null) {
                return time;
            }
            try {
                String[] ss = name.split("_");
                if (ss[3] != null) {
                    time = CDateTime.getTime(ss[3]);
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return time;
        }

        /**
         * Joins fields 1, 2, 3 and 5 of the "_"-separated name, leaving out fields 0 and 4, to
         * form the key used in updateTable. Example: "a_b_c_d_e_f" gives "b_c_d_f". With fewer
         * than six fields the key is null.
         */
        private String getUpdateNameFromFile(String name) {
            if (name == null) {
                return null;
            }
            String updateName = null;
            try {
                String[] ss = name.split("_");
                updateName = ss[1] + "_" + ss[2] + "_" + ss[3] + "_" + ss[5];
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return updateName;
        }

        @Override
        public void run() {
            try {
                if (mEpgRunnableInfo == null ) {
                    return;
                }
                String deviceId = mEpgRunnableInfo.deviceId;
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "EpgFileRunnable start mDeviceId: " + deviceId);
                }
                if (mEpgRunnableInfo.isCanceled) {
                    CLog.w(TAG, "EpgFileRunnable epg runnable stopped: " + deviceId);
                    return;
                }
                // Authenticates once per run and uses the same values for every source; null only
                // when there is no login or token.
                TokenAuth authId = getAuthenticationId(mEpgInfo.deviceId,
                        mEpgInfo.devicePlatform, mEpgInfo.deviceModel,
                        mEpgInfo.deviceCountry);
                if (authId == null) {
                    CLog.w(TAG, "EpgFileRunnable getAuthenticationId is null");
                    return;
                }

                for (DeviceSource item : mEpgInfo.deviceSources) {
                    GetEPGTimeSegmentFile.Request.Params params = new GetEPGTimeSegmentFile.Request.Params();
                    // Sends back the timeStamp of the previous response; a new device sends "0".
                    params.timeStamp = mEpgRunnableInfo.timeStamp;
                    params.fileName = "0";
                    params.retryCount = 0;
                    params.requestStartTime = "0";
                    params.epgRequestTerm = 72;

                    params.dvcSrcType = item.dvcSrcType;
                    params.msoCode = item.msoCode;
                    params.chanCodeList = item.chanCodeList;
                    Result<GetEPGTimeSegmentFile.Response> fileResult = IbsProxy.getInstance().getEPGTimeSegmentFile(
                            mEpgInfo.deviceId, mEpgInfo.devicePlatform, mEpgInfo.deviceModel,
                            mEpgInfo.deviceCountry, authId.authId, authId.cookieValue,
                            params);
                    if ("0".equals(fileResult.getResultCode())) {
                        GetEPGTimeSegmentFile.Response response = fileResult.get();
                        if (response == null) {
                            continue;
                        }
                        // An empty list leaves timeStamp and completion state unchanged.
                        if (response.count <= 0) {
                            continue;
                        }
                        // A changed server timestamp drops every recorded segment state, so all
                        // files of the new set are downloaded and parsed again.
                        if (mEpgRunnableInfo.timeStamp.equals(response.timeStamp) == false) {
                            mEpgRunnableInfo.updateTable.clear();
                            storeEpgRunnableInfo();
                        }
                        // Counts files skipped because they were already parsed; it decides below
                        // whether this source needs the update thread at all.
                        int completedCount = 0;
                        for (String url: response.fileAccessUrlList) {
                            if (mEpgRunnableInfo.isCanceled) {
                                CLog.w(TAG, "EpgFileRunnable epg runnable stopped: " + deviceId);
                                return;
                            }
                            // The base name without its extension names the cache file and is the
                            // source of the update key and time.
                            String fileName = CFile.getFileNameFromFullPath(url);
                            String uri = null;
                            String[] ss = CFile.splitFileExtension(fileName);
                            if (ss != null) {
                                uri = ss[0];
                            }
                            String path = CCacheFile.getCachePath(mContext, "epg",
                                    CFile.checkFileName(uri));
                            String updateName = getUpdateNameFromFile(uri);
                            long updateTime = getTimeFromFile(uri);
                            if (updateName != null) {
                                // A non-forced run skips a segment recorded as parsed (true); a
                                // forced run downloads every segment again.
                                if (mIsForce == false) {
                                    if (mEpgRunnableInfo.updateTable.containsKey(updateName) && mEpgRunnableInfo.updateTable.get(updateName)) {
                                        if (CLog.sIsEnabled) {
                                            CLog.d(TAG, "getEPGTimeSegmentFile already parsing completed: " + updateName);
                                        }
                                        completedCount += 1;
                                        continue;
                                    }
                                }
                                // Recorded as false, meaning in progress, before the download;
                                // UpdateRunnable sets it to true only after parsing succeeds.
                                mEpgRunnableInfo.updateTable.put(updateName, false);
                                storeEpgRunnableInfo();
                            }
                            // The download is synchronous on the file thread. An empty path means
                            // failure: the file is neither counted as completed nor queued.
                            String filePath = DownloadHelper.getInstance().getFile(url, path);
                            if (TextUtils.isEmpty(filePath) == false) {
                                try {
                                    if (mEpgRunnableInfo.isCanceled) {
                                        CLog.w(TAG, "EpgFileRunnable epg runnable stopped: " + deviceId);
                                        return;
                                    }
                                    // Runnables are only registered here and posted after the
                                    // loop. The whole list therefore exists before any runnable
                                    // can remove itself, so the first file to finish cannot report
                                    // the device as complete too early.
                                    UpdateRunnable updateRunnable = new UpdateRunnable(deviceId, filePath, updateName, updateTime);

                                    synchronized (mUpdateRunnableTable) {
                                        if (mUpdateRunnableTable.containsKey(deviceId) == false) {
                                            List<UpdateRunnable> runnableList = new ArrayList<UpdateRunnable>();
                                            runnableList.add(updateRunnable);
                                            mUpdateRunnableTable.put(deviceId, runnableList);
                                        } else {
                                            List<UpdateRunnable> runnableList = mUpdateRunnableTable.get(deviceId);
                                            runnableList.add(updateRunnable);
                                        }
                                    }
                                } catch (Exception e) {
                                    CLog.exception(TAG, e);
                                }
                            }
                        }
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "getEPGTimeSegmentFile count: " + response.count
                                    + ", before timeStamp: " + mEpgRunnableInfo.timeStamp
                                    + " current timeStamp: " + response.timeStamp);
                        }
                        // The new timestamp is saved only after every URL has been handled.
                        mEpgRunnableInfo.timeStamp = response.timeStamp;
                        storeEpgRunnableInfo();
                        // When every listed file was already parsed, the device is reported
                        // complete with no update work. Example: count 3 and all three keys true
                        // gives completedCount 3.
                        if (completedCount == response.count) {
                            if (mListener != null) {
                                mListener.onUpdateChannelFeature(deviceId, true);
                            }
                            mEpgRunnableInfo.isCompleted = true;
                            storeEpgRunnableInfo();
                            continue;
                        } else {
                            if (mListener != null) {
                                mListener.onUpdateChannelFeature(deviceId, false);
                            }

                            // Posts every pending runnable registered for the device; the update
                            // looper runs them in order.
                            synchronized (mUpdateRunnableTable) {
                                List<UpdateRunnable> runnableList = mUpdateRunnableTable.get(deviceId);
                                if (runnableList != null) {
                                    for (UpdateRunnable runnable : runnableList) {
                                        if (mUpdateHandler != null) {
                                            mUpdateHandler.post(runnable);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        CLog.e(TAG, "getEPGTimeSegmentFile fail " + fileResult.getResultCode());
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    /**
     * Runs on the update thread for one downloaded zip. It unzips the file, reads its program and
     * schedule JSON, and passes the parsed result on to be written to the store. Every exit path
     * calls checkUpdateCompleted, so the pending list drains even when a file fails.
     */
    private class UpdateRunnable implements Runnable {
        private String mDeviceId = null;
        private String mZipFile = null;
        private String mUpdateName = null;
        private long mUpdateTime = -1;

        public UpdateRunnable(String deviceId, String zipFile, String updateName, long updateTime) {
            mDeviceId = deviceId;
            mZipFile = zipFile;
            mUpdateName = updateName;
            mUpdateTime = updateTime;
        }

        @Override
        public void run() {
            try {
                if (mZipFile == null) {
                    if (checkUpdateCompleted(mDeviceId, this) && mListener != null) {
                        mListener.onUpdateChannelFeature(mDeviceId, true);
                    }
                    return;
                }
                // A missing table entry means stop was called for the device; the file is
                // abandoned but still counted as finished.
                if (mEpgDeviceTable.get(mDeviceId) == null) {
                    CLog.w(TAG, "UpdateRunnable epg runnable stopped: " + mDeviceId);
                    if (checkUpdateCompleted(mDeviceId, this) && mListener != null) {
                        mListener.onUpdateChannelFeature(mDeviceId, true);
                    }
                    return;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "UpdateRunnable start file: " + mZipFile + ", count: "
                            + CFile.size(mZipFile) + ", mUpdateName: " + mUpdateName
                            + ", mUpdateTime: " + mUpdateTime);
                }
                // Extracts into a cache directory derived from the zip path; the contents are
                // checked through isDirectory below.
                String path = CCacheFile.getCachePath(mContext, "epg", mZipFile);
                ZipManager.unzip(mZipFile, path);
                File file = new File(path);
                if (file.isDirectory() == false) {
                    if (checkUpdateCompleted(mDeviceId, this) && mListener != null) {
                        mListener.onUpdateChannelFeature(mDeviceId, true);
                    }
                    return;
                }
                File[] files = file.listFiles();
                FileReader fileReader = null;
                JsonObject programJsonObj = null;
                JsonObject scheduleJsonObj = null;
                for (File file2 : files) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "UpdateRunnable unzip file: " + file2.getName());
                    }
                    // Checked again for each extracted file, so a stop during parsing ends the
                    // work early.
                    if (mEpgDeviceTable.get(mDeviceId) == null) {
                        CLog.w(TAG, "UpdateRunnable epg runnable stopped: " + mDeviceId);
                        if (checkUpdateCompleted(mDeviceId, this) && mListener != null) {
                            mListener.onUpdateChannelFeature(mDeviceId, true);
                        }
                        return;
                    }

                    try {
                        fileReader = new FileReader(file2.getAbsolutePath());
                        // Files are chosen by name: one containing "program" or "schedule" is
                        // parsed and others are ignored. If several match, the last one read wins;
                        // if none matches, null is passed to the parser.
                        if (file2.getName().contains("program")) {
                            JsonElement jElement = new JsonParser().parse(fileReader);
                            programJsonObj = (JsonObject) jElement;
                        } else if (file2.getName().contains("schedule")) {
                            JsonElement jElement = new JsonParser().parse(fileReader);
                            scheduleJsonObj = (JsonObject) jElement;
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    } finally {
                        if (fileReader != null) {
                            fileReader.close();
                        }
                    }
                }
                EpgJsonParser.parsingData(mDeviceId, programJsonObj, scheduleJsonObj,
                        new EpgJsonParser.IEpgJsonParser() {
                    @Override
                    public void onCompletedData(String deviceId, Program program,
                            Schedule schedule) {
                        EpgRunnableInfo item = mEpgDeviceTable.get(mDeviceId);
                        if (item == null) {
                            CLog.w(TAG, "UpdateRunnable epg runnable stopped: " + mDeviceId);
                            return;
                        }
                        // The segment is marked parsed before the insert, so a later non-forced
                        // run skips it even if the insert fails.
                        if (mUpdateName != null) {
                            item.updateTable.put(mUpdateName, true);
                            storeEpgRunnableInfo();
                        }
                        ArrayList<String> chanCodes = new ArrayList<String>();
                        // Distinct channel codes of the schedule select which stored programs are
                        // compared for stale ids.
                        for (Schedule.Item scheduleItem : schedule.scheduleList.values()) {
                            if (chanCodes.contains(scheduleItem.chanCode) == false) {
                                chanCodes.add(scheduleItem.chanCode);
                            }
                        }
                        createChannelFeaturesForFiles(deviceId, program, schedule, UpdateRunnable.this,
                                mUpdateTime, chanCodes);
                    }
                });
            } catch (Exception e) {
                // On any failure the runnable still leaves the pending list, and a final report is
                // sent if it was the last one.
                CLog.exception(TAG, e);
                if (checkUpdateCompleted(mDeviceId, this) && mListener != null) {
                    mListener.onUpdateChannelFeature(mDeviceId, true);
                }
            }
        }
    }

    /**
     * Fields stay null when the token exchange did not return result code "0".
     */
    static class TokenAuth {
        public String authId = null;
        public String cookieValue = null;
    }

    /**
     * Per-device state, stored through Java serialization in SettingsDb and shared by reference
     * between the table and the runnables.
     */
    private static class EpgRunnableInfo implements Serializable {
        public String deviceId = null;
        /**
         * Time of the last accepted trigger; the basis of the 5-minute and 6-hour throttle.
         */
        public long requestTime = -1;
        /**
         * Time of the last progress report; limits reports to one per 5000 ms.
         */
        public long updateTime = -1;
        /**
         * Server timestamp of the last segment list; a change clears updateTable.
         */
        public String timeStamp = null;
        /**
         * Set once every file has been handled; reset to false on restore.
         */
        public boolean isCompleted = false;
        /**
         * Maps a segment key to whether it was parsed (true) or only started (false).
         */
        public Hashtable<String, Boolean> updateTable = null;
        /**
         * Set by stop so that runnables already holding this object end at their next check.
         */
        public boolean isCanceled = false;
    }
}
