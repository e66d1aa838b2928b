package com.lge.lms.things.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.database.GroupManagementDb;
import com.lge.lms.things.model.ThingsGroup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * In-memory cache of ThingsGroup keyed by group id and mirrored to GroupManagementDb. The map
 * changes at once under this object's monitor. Database writes are posted to mHandler and skipped
 * when there is no handler.
 */
public class GroupManager
{
    public static final String TAG = "GroupManager";

    private static GroupManager sInstance = new GroupManager();

    private Context mContext = null;
    private Handler mHandler = null;
    private Looper mLooper = null;
    private Hashtable<String, ThingsGroup> mGroupTable = new Hashtable<String, ThingsGroup>();

    private GroupManager() {
    }

    /**
     * Replaces any group with the same id.
     */
    private synchronized void add(final ThingsGroup thingsGroup) {
        mGroupTable.put(thingsGroup.getId(), thingsGroup);

        // Read once into a local, so terminate cannot null it between the check and post.
        Handler handler = mHandler;
        final Context context = mContext;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    GroupManagementDb.setValue(context, GroupManager.thingsGroupToData(thingsGroup));
                }});
        }
    }

    /**
     * A group is rebuilt only from its id, name and device ids.
     */
    private static ThingsGroup dataToThingsGroup(GroupManagementDb.Data data) {
        if (data == null) {
            return null;
        }

        ThingsGroup thingsGroup = new ThingsGroup(
                data.groupId,
                data.name,
                data.deviceIds);

        return thingsGroup;
    }

    private synchronized List<GroupManagementDb.Data> get() {
        return GroupManagementDb.getValues(mContext);
    }

    public static GroupManager getInstance() {
        return sInstance;
    }

    /**
     * Returns the removed group or null. The database delete is queued even when the id was absent
     * from the map.
     */
    private synchronized ThingsGroup removeGroupId(final String groupId) {
        ThingsGroup removed = mGroupTable.remove(groupId);

        Handler handler = mHandler;
        final Context context = mContext;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    GroupManagementDb.deleteValue(context, groupId);
                }});
        }

        return removed;
    }

    /**
     * Replaces the whole cache with the stored rows, reading on the calling thread.
     */
    private synchronized void restoreDatabase() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "restoreDatabase");
        }

        mGroupTable.clear();

        List<GroupManagementDb.Data> list = get();
        if (list != null) {
            for (GroupManagementDb.Data data : list) {
                mGroupTable.put(data.groupId, dataToThingsGroup(data));
            }
        }
    }

    private static GroupManagementDb.Data thingsGroupToData(ThingsGroup thingsGroup) {
        if (thingsGroup == null) {
            return null;
        }

        GroupManagementDb.Data data = new GroupManagementDb.Data();

        data.groupId = thingsGroup.getId();
        data.name = thingsGroup.getName();
        data.deviceIds = thingsGroup.getDeviceIds();

        return data;
    }

    private synchronized void update(final ThingsGroup thingsGroup) {
        mGroupTable.put(thingsGroup.getId(), thingsGroup);

        Handler handler = mHandler;
        final Context context = mContext;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    GroupManagementDb.setValue(context, GroupManager.thingsGroupToData(thingsGroup));
                }});
        }
    }

    public void addGroup(ThingsGroup thingsGroup) {
        if (thingsGroup == null) {
            CLog.e(TAG, "addGroup invalid parameter");

            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "addGroup thingsGroup: " + thingsGroup);
        }

        add(thingsGroup);
    }

    public ThingsGroup getGroup(String groupId) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getGroup groupId: " + groupId);
        }

        return mGroupTable.get(groupId);
    }

    /**
     * Returns a new list, so changing it does not affect the cache.
     */
    public List<ThingsGroup> getGroups() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getGroups");
        }

        return new ArrayList<ThingsGroup>(mGroupTable.values());
    }

    /**
     * The Handler binds to the calling thread's Looper, which must exist; database writes run on
     * that thread.
     */
    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }

        mContext = context;
        mHandler = new Handler();

        restoreDatabase();
    }

    public ThingsGroup removeGroup(String groupId) {
        if (groupId == null) {
            CLog.e(TAG, "removeGroup invalid parameter");

            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeGroup deviceId: " + groupId);
        }

        return removeGroupId(groupId);
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // Afterwards, changes still reach the map but are no longer written to the database.
        mContext = null;
        mHandler = null;
    }

    public void updateGroup(ThingsGroup thingsGroup) {
        if (thingsGroup == null) {
            CLog.e(TAG, "updateGroup invalid parameter");

            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateGroup thingsDevice: " + thingsGroup);
        }

        add(thingsGroup);
    }

    private synchronized GroupManagementDb.Data get(String groupId) {
        return GroupManagementDb.getValue(mContext, groupId);
    }
}
