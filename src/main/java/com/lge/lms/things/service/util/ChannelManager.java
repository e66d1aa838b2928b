package com.lge.lms.things.service.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.things.database.ChannelDb;
import com.lge.lms.things.database.ProgramDb;
import com.lge.lms.things.model.ThingsFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Process-wide singleton. Inserts, updates and deletes run one at a time, in posting order, on a
 * single worker thread. The getters query the database directly on the caller's thread.
 */
public class ChannelManager {
    public final static String TAG = ChannelManager.class.getSimpleName();

    private static ChannelManager sInstance = new ChannelManager();
    private volatile Handler mWorkerHandler = null;
    private volatile Looper mWorkerLooper = null;
    private Context mContext = null;

    private ChannelManager() {
    }

    /**
     * The stored id is the numeric part of "Channel_n". Other fields are copied as returned by the
     * getters.
     */
    private ChannelDb.ChannelInfo convertChannel(String deviceId, ThingsFeature.ChannelValue channelValue) {
        return new ChannelDb.ChannelInfo(getChannelId(channelValue.getId()),
                channelValue.getServiceId(),
                deviceId,
                channelValue.getDisplayNumber(),
                channelValue.getName(),
                channelValue.getLogo(),
                channelValue.getDescription(),
                channelValue.getChannelMode(),
                channelValue.getChannelType(),
                channelValue.getChannelCode());
    }

    private ThingsFeature.ChannelValue convertChannelInfo(String deviceId, ChannelDb.ChannelInfo channelInfo) {
        // With a non-null deviceId, rows from other devices are dropped (null is returned). With a
        // null deviceId, every row is kept.
        if (deviceId != null && !deviceId.equals(channelInfo.deviceId)) {
            return null;
        }
        ThingsFeature.ChannelValue channelValue = new ThingsFeature.ChannelValue(getChannelId(channelInfo.id),
                channelInfo.displayNumber,
                channelInfo.name,
                channelInfo.logoUri,
                channelInfo.description,
                channelInfo.channelMode,
                channelInfo.channelType,
                channelInfo.channelCode,
                -1);
        channelValue.setServiceId(channelInfo.serviceId);
        return channelValue;
    }

    private List<ChannelDb.ChannelInfo> convertChannels(String deviceId, List<ThingsFeature.ChannelValue> channels) {
        List<ChannelDb.ChannelInfo> infos = new ArrayList<>();
        for (ThingsFeature.ChannelValue channel : channels) {
            infos.add(convertChannel(deviceId, channel));
        }

        return infos;
    }

    private List<ThingsFeature.ChannelValue> convertChannelInfos(String deviceId, List<ChannelDb.ChannelInfo> infos) {
        List<ThingsFeature.ChannelValue> channels = new ArrayList<>();
        for (ChannelDb.ChannelInfo info : infos) {
            ThingsFeature.ChannelValue channelValue = convertChannelInfo(deviceId, info);
            if (channelValue != null) {
                channels.add(channelValue);
            }
        }

        return channels;
    }

    /**
     * The row id comes from getId(). getProgramId() is stored separately as its own field.
     */
    private ProgramDb.ProgramInfo convertProgram(String deviceId, ThingsFeature.ProgramValue programValue) {
        return new ProgramDb.ProgramInfo(getProgramId(programValue.getId()),
                programValue.getProgramId(),
                programValue.getServiceId(),
                programValue.getChannelId(),
                deviceId,
                programValue.getTitle(),
                programValue.getDescription(),
                programValue.getThumbnail(),
                programValue.getStartTime(),
                programValue.getEndTime(),
                programValue.getSubTitle(),
                programValue.getEpisode(),
                programValue.getCasting(),
                programValue.getAgeGrade()
        );
    }

    private ThingsFeature.ProgramValue convertProgramInfo(String deviceId, ProgramDb.ProgramInfo programInfo) {
        // Same filter as for channels. A null deviceId keeps every program.
        if (deviceId != null && !deviceId.equals(programInfo.deviceId)) {
            return null;
        }

        ThingsFeature.ProgramValue programValue = new ThingsFeature.ProgramValue(getProgramId(programInfo.id),
                programInfo.programId,
                programInfo.channelId,
                programInfo.title,
                programInfo.description,
                programInfo.thumbnailUri,
                programInfo.startTime,
                programInfo.endTime,
                programInfo.subTitle,
                programInfo.episode,
                programInfo.casting,
                programInfo.ageGrade);
        programValue.setServiceId(programInfo.serviceId);
        return programValue;
    }

    private List<ProgramDb.ProgramInfo> convertPrograms(String deviceId, List<ThingsFeature.ProgramValue> programs) {
        List<ProgramDb.ProgramInfo> infos = new ArrayList<>();
        for (ThingsFeature.ProgramValue program : programs) {
            infos.add(convertProgram(deviceId, program));
        }

        return infos;
    }

    private List<ThingsFeature.ProgramValue> convertProgramInfos(String deviceId, List<ProgramDb.ProgramInfo> infos) {
        List<ThingsFeature.ProgramValue> programs = new ArrayList<>();
        for (ProgramDb.ProgramInfo info : infos) {
            ThingsFeature.ProgramValue programValue = convertProgramInfo(deviceId, info);
            if (programValue != null) {
                programs.add(programValue);
            }
        }

        return programs;
    }

    /**
     * -1 means "no id". It is returned for null or unparsable input, and callers that filter with
     * id >= 0 skip it.
     */
    private static final long getChannelId(String channelId) {
        if (channelId == null) {
            return -1;
        }

        try {
            // "Channel_12" parses to 12. An id without the prefix still parses if it is numeric.
            // Any other text is logged and gives -1.
            return Long.parseLong(channelId.replace("Channel_", ""));
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        return -1;
    }

    /**
     * The thumb is joined after a "/", so "a.png" becomes the ChannelDb URI followed by "/a.png".
     */
    public static String getChannelThumbnailUri(String thumb) {
        return ChannelDb.getUri() + "/" + thumb;
    }

    public final static ChannelManager getInstance() {
        return sInstance;
    }

    /**
     * "Program_7" parses to 7. Null or non-numeric input gives -1.
     */
    private static final long getProgramId(String programId) {
        if (programId == null) {
            return -1;
        }

        try {
            return Long.parseLong(programId.replace("Program_", ""));
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        return -1;
    }

    public static String getProgramThumbnailUri(String thumb) {
        return ProgramDb.getUri() + "/" + thumb;
    }

    /* Escapes single quotes for use inside a quoted SQL literal; null stays null. */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }

        return value.replace("'", "''");
    }

    public void deleteChannels(final List<String> channelIds, final IOnResult listener) {
        if (channelIds == null) {
            return;
        }

        // With no worker, before initialize completes or after terminate, the request is dropped
        // and the listener is never called.
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Ids that fail to parse are skipped. If none parse, an empty array is passed
                    // and the listener gets false.
                    List<Long> ids = new ArrayList<>();
                    for (String channelId : channelIds) {
                        long id = getChannelId(channelId);
                        if (id >= 0) {
                            ids.add(id);
                        }
                    }

                    // The listener runs on the worker thread, not the caller's.
                    int count = ChannelDb.deleteInfos(mContext, CUtil.listObjectToPrim(ids));
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    public void deleteChannelsWithDeviceId(final String deviceId, final IOnResult listener) {
        if (deviceId == null) {
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    int count = ChannelDb.deleteInfosWithDeviceId(mContext, deviceId);
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    public void deletePrograms(final List<String> programIds, final IOnResult listener) {
        if (programIds == null) {
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Program ids follow the same rule as channel ids. Unparsable entries are left
                    // out of the delete.
                    List<Long> ids = new ArrayList<>();
                    for (String ppId : programIds) {
                        long id = getProgramId(ppId);
                        if (id >= 0) {
                            ids.add(id);
                        }
                    }

                    int count = ProgramDb.deleteInfos(mContext, CUtil.listObjectToPrim(ids));
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    public void deleteProgramsWithChannelId(final String channelId, final IOnResult listener) {
        if (channelId == null) {
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    int count = ProgramDb.deleteInfosWithChannelId(mContext, channelId);
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    public void deleteProgramsWithDeviceId(final String deviceId, final IOnResult listener) {
        if (deviceId == null) {
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    int count = ProgramDb.deleteInfosWithDeviceId(mContext, deviceId);
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    public void deleteProgramsWithSchdId(final List<String> schdId, final IOnResult listener) {
        // Unlike the other deletes, an empty list also returns early without a callback.
        if (schdId == null || schdId.isEmpty()) {
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // These strings go to ProgramDb as given, without stripping any "Program_"
                    // prefix.
                    int count = ProgramDb.deleteInfos(mContext, schdId);
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    public void deleteProgramsWithTime(final long time, final IOnResult listener) {
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Which rows match time is decided by ProgramDb.deleteInfosWithTime.
                    int count = ProgramDb.deleteInfosWithTime(mContext, time);
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Synchronous. It returns null when the database returns null. An empty table gives an empty
     * list.
     */
    public List<ThingsFeature.ChannelValue> getChannels() {
        ArrayList<ChannelDb.ChannelInfo> infos = ChannelDb.getInfos(mContext, null, -1, -1);
        if (infos != null) {
            return convertChannelInfos(null, infos);
        }

        return null;
    }

    public List<String> getProgramIds() {
        return ProgramDb.getProgramIds(mContext, null, -1, -1);
    }

    public List<String> getProgramIdsFromDevice(String deviceId) {
        // escapeSql doubles single quotes, so O'Neil becomes 'O''Neil' inside the literal.
        String where = "device_id = '" + escapeSql(deviceId) + "'";
        return ProgramDb.getProgramIds(mContext, where, -1, -1);
    }

    public List<ThingsFeature.ProgramValue> getPrograms() {
        ArrayList<ProgramDb.ProgramInfo> infos = ProgramDb.getInfos(mContext, null, -1, -1);
        if (infos != null) {
            return convertProgramInfos(null, infos);
        }

        return null;
    }

    /**
     * The filter is done in SQL, so null is passed to the converter to keep every returned row.
     */
    public List<ThingsFeature.ProgramValue> getProgramsFromDevice(String deviceId) {
        String where = "device_id = '" + escapeSql(deviceId) + "'";
        ArrayList<ProgramDb.ProgramInfo> infos = ProgramDb.getInfos(mContext, where, -1, -1);
        if (infos != null) {
            return convertProgramInfos(null, infos);
        }

        return null;
    }

    public List<ThingsFeature.ProgramValue> getProgramsFromDeviceWithTime(String deviceId, long time) {
        // The window runs from time to time + 6 h. 6*3600*1000 = 21,600,000 ms, which fits in an
        // int before widening to long. The four OR clauses select programs that lie wholly inside
        // the window, cover all of it, start before it and end inside it, or start inside it and
        // end after it. For example, time = 1,000,000 gives an upper bound of 22,600,000.
        final long TIME_MARGIN = 6*3600*1000; /* 6 hours margin */

        // The numbers are written straight into the SQL text. Only the string ids pass through
        // escapeSql.
        String where = "device_id = '" + escapeSql(deviceId) + "'"
                + " AND ("
                + "(" + time + " <= start_time AND end_time <= " + (time + TIME_MARGIN) + ")"
                + " OR (" + time + " >= start_time AND end_time >= " + (time + TIME_MARGIN) + ")"
                + " OR (" + time + " >= start_time AND end_time > " + time + " AND end_time <= " + (time + TIME_MARGIN) + ")"
                + " OR (" + time + " <= start_time AND start_time <= " + (time + TIME_MARGIN) + " AND end_time >= " + (time + TIME_MARGIN) + ")"
                + ")";
        ArrayList<ProgramDb.ProgramInfo> infos = ProgramDb.getInfos(mContext, where, -1, -1);
        if (infos != null) {
            return convertProgramInfos(null, infos);
        }

        return null;
    }

    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        mContext = context;

        // mWorkerHandler is assigned on the new thread, not here. initialize waits until it is
        // set, so a write posted right after initialize reaches the worker.
        final CountDownLatch ready = new CountDownLatch(1);
        Thread th = new Thread() {
            @Override
            public void run() {
                // The thread needs its own Looper before new Handler() can bind to it.
                // Looper.loop() blocks until terminate quits the looper.
                Looper.prepare();
                mWorkerLooper = Looper.myLooper();
                mWorkerHandler = new Handler();
                ready.countDown();
                Looper.loop();
            }
        };

        th.setName(TAG + "Thread");
        th.start();
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void insertChannels(final String deviceId, final List<ThingsFeature.ChannelValue> channels, final IOnResult listener) {
        if (deviceId == null || channels == null) {
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Every entry is stamped with this deviceId, whatever device it came from. A
                    // count of 0 reports failure.
                    int count = ChannelDb.insertInfos(mContext, convertChannels(deviceId, channels));
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    public void insertPrograms(final String deviceId, final List<ThingsFeature.ProgramValue> programs, final IOnResult listener) {
        if (deviceId == null || programs == null) {
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Ids are stored in numeric form, so an entry whose id lacks a number is
                    // stored with -1.
                    int count = ProgramDb.insertInfos(mContext, convertPrograms(deviceId, programs));
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // Looper.quit discards messages still queued. Writes posted but not yet run are lost
        // without a callback.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }

            mWorkerHandler = null;
        }

        // Getters called after this pass a null Context to the database classes.
        mContext = null;
    }

    public void updateChannels(final String deviceId, final List<ThingsFeature.ChannelValue> channels, final IOnResult listener) {
        if (deviceId == null || channels == null) {
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Rows are matched by the numeric id taken from each channel's "Channel_n" id.
                    int count = ChannelDb.updateInfos(mContext, convertChannels(deviceId, channels));
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    public void updatePrograms(final String deviceId, final List<ThingsFeature.ProgramValue> programs, final IOnResult listener) {
        if (deviceId == null || programs == null) {
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    int count = ProgramDb.updateInfos(mContext, convertPrograms(deviceId, programs));
                    if (listener != null) {
                        if (count > 0) {
                            listener.onResult(true, count);
                        } else {
                            listener.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * The deviceId is passed to the converter too, so rows that do not match it exactly are
     * dropped a second time.
     */
    public List<ThingsFeature.ChannelValue> getChannels(String deviceId) {
        return getChannels(mContext, deviceId);
    }

    /** The same read through a client's context (ThingsFeature.Channel.getChannels). */
    public static List<ThingsFeature.ChannelValue> getChannels(Context context, String deviceId) {
        String where = "device_id = '" + escapeSql(deviceId) + "'";
        ArrayList<ChannelDb.ChannelInfo> infos = ChannelDb.getInfos(context, where, -1, -1);
        if (infos != null) {
            return sInstance.convertChannelInfos(deviceId, infos);
        }

        return null;
    }

    public List<ThingsFeature.ProgramValue> getPrograms(String channelId) {
        return getPrograms(mContext, channelId);
    }

    /** The same read through a client's context (ThingsFeature.ChannelValue.getPrograms). */
    public static List<ThingsFeature.ProgramValue> getPrograms(Context context, String channelId) {
        // channel_id is compared as a quoted string, in whatever form ProgramDb stores it.
        String where = "channel_id = '" + escapeSql(channelId) + "'";
        ArrayList<ProgramDb.ProgramInfo> infos = ProgramDb.getInfos(context, where, -1, -1);
        if (infos != null) {
            return sInstance.convertProgramInfos(null, infos);
        }

        return null;
    }

    /**
     * This is the inverse of the String overload. Any negative id, including -1, maps back to null
     * rather than "Channel_-1".
     */
    private static final String getChannelId(long channelId) {
        if (channelId < 0) {
            return null;
        }

        return "Channel_" + channelId;
    }

    /**
     * Negative ids give null, so a row stored with id -1 comes back with a null program id.
     */
    private static final String getProgramId(long programId) {
        if (programId < 0) {
            return null;
        }

        return "Program_" + programId;
    }

    public List<ThingsFeature.ProgramValue> getProgramsFromDeviceWithTime(String deviceId, String channelId, long time) {
        // This uses the same 6 h window and the same four overlap cases as the device-only query.
        // It also requires channel_id to match as a string.
        final long TIME_MARGIN = 6*3600*1000; /* 6 hours margin */

        String where = "device_id = '" + escapeSql(deviceId) + "'" + " AND channel_id = '" + escapeSql(channelId) + "'"
                + " AND ("
                + "(" + time + " <= start_time AND end_time <= " + (time + TIME_MARGIN) + ")"
                + " OR (" + time + " >= start_time AND end_time >= " + (time + TIME_MARGIN) + ")"
                + " OR (" + time + " >= start_time AND end_time > " + time + " AND end_time <= " + (time + TIME_MARGIN) + ")"
                + " OR (" + time + " <= start_time AND start_time <= " + (time + TIME_MARGIN) + " AND end_time >= " + (time + TIME_MARGIN) + ")"
                + ")";
        ArrayList<ProgramDb.ProgramInfo> infos = ProgramDb.getInfos(mContext, where, -1, -1);
        if (infos != null) {
            return convertProgramInfos(null, infos);
        }

        return null;
    }

    /**
     * Both values are escaped separately and must both match.
     */
    public List<ThingsFeature.ChannelValue> getChannels(String deviceId, String channelCode) {
        String where = "device_id = '" + escapeSql(deviceId) + "'" + " AND channel_code = '" + escapeSql(channelCode) + "'";
        ArrayList<ChannelDb.ChannelInfo> infos = ChannelDb.getInfos(mContext, where, -1, -1);
        if (infos != null) {
            return convertChannelInfos(deviceId, infos);
        }

        return null;
    }

    /**
     * On success, data holds the affected row count boxed as an Integer. On failure, success is
     * false and data is null.
     */
    public interface IOnResult {
        void onResult(boolean success, Object data);
    }
}
