package com.lge.lms.util;

import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.database.IdsMatcherDb;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Singleton mapping a primary id to the secondary ids that count as matching it, mirrored to
 * IdsMatcherDb; every table access locks on mIdsTable.
 */
public class IdsMatcher {
    public static final String TAG = IdsMatcher.class.getSimpleName();

    private static IdsMatcher sInstance = new IdsMatcher();

    private Context mContext = null;
    private Hashtable<String, ArrayList<String>> mIdsTable = new Hashtable<String, ArrayList<String>>();

    private IdsMatcher() {}

    public static IdsMatcher getInstance() {
        return sInstance;
    }

    private void loadData() {
        List<IdsMatcherDb.Data> values = IdsMatcherDb.getValues(mContext);
        // The table is cleared under the lock even when the database returns null, so a reload
        // never keeps stale entries.
        synchronized (mIdsTable) {
            mIdsTable.clear();
            if (values != null) {
                for (IdsMatcherDb.Data value : values) {
                    // Each stored list is copied, so later edits made by set() never reach the
                    // list returned by the database.
                    mIdsTable.put(value.primary, new ArrayList<String>(value.secondarys));
                }
            }
        }
    }

    private void removeData(String primaryId) {
        IdsMatcherDb.deleteValue(mContext, primaryId);
    }

    private void saveData(String primaryId, List<String> secondaryIds) {
        IdsMatcherDb.setValue(mContext, primaryId, secondaryIds);
    }

    // 등록된 id set 삭제
    public void clear(String primaryId) {
        if (primaryId == null) {
            return;
        }
        synchronized (mIdsTable) {
            mIdsTable.remove(primaryId);
        }
        // The memory entry is dropped before the database row, so readers stop matching as soon as
        // clear() returns.
        removeData(primaryId);
    }

    // primry id로 등록된 id set 리턴
    public List<String> getSecondaryIds(String primaryId) {
        if (primaryId == null) {
            return (null);
        }
        // Returns a copy made under the lock, so callers may change it freely; an unknown id gives
        // an empty list, and only a null id gives null.
        List<String> result = new ArrayList<String>();
        synchronized (mIdsTable) {
            List<String> values = mIdsTable.get(primaryId);
            if (values != null) {
                result.addAll(values);
            }
        }
        return (result);
    }

    // init
    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }
        mContext = context;
        loadData();
    }

    // primary id와 secondary id가 같거나 등록된 id set에 있는지 확인
    public boolean isMatched(String primaryId, String secondaryId) {
        if (primaryId == null || secondaryId == null) {
            return (false);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isMatched primaryId: " + primaryId + ", secondaryId: " + secondaryId);
        }
        // An id always matches itself, even if nothing was ever registered for it.
        if (primaryId.equals(secondaryId)) {
            return (true);
        }
        synchronized (mIdsTable) {
            List<String> values = mIdsTable.get(primaryId);
            if (values != null && values.contains(secondaryId)) {
                return (true);
            } else {
                return (false);
            }
        }
    }

    public void set(String primaryId, String secondaryId) {
        if (primaryId == null || secondaryId == null) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "set primaryId: " + primaryId + ", secondaryId: " + secondaryId);
        }
        ArrayList<String> values = null;
        synchronized (mIdsTable) {
            values = mIdsTable.get(primaryId);
            if (values == null) {
                values = new ArrayList<String>();
                values.add(secondaryId);
                mIdsTable.put(primaryId, values);
            } else if (!values.contains(secondaryId)) {
                values.add(secondaryId);
            }
        }
        // Runs outside the lock and passes the live list, so a concurrent set() on the same
        // primary id may change it while it is being saved.
        saveData(primaryId, values);
    }

    // terminate
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.i(TAG, "terminate");
        }
        mContext = null;
    }
}
