package com.misalor.nuts.database.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.misalor.nuts.database.entities.TVNoti;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class TVNotiDao_Impl extends TVNotiDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTVNoti;

  private final EntityInsertionAdapter __insertionAdapterOfTVNoti_1;

  private final EntityInsertionAdapter __insertionAdapterOfTVNoti_2;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTVNoti;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTVNoti;

  private final SharedSQLiteStatement __preparedStmtOfSetControllerEnable;

  private final SharedSQLiteStatement __preparedStmtOfSetReminderNotiChecked;

  private final SharedSQLiteStatement __preparedStmtOfSetCheckedAll;

  public TVNotiDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTVNoti = new EntityInsertionAdapter<TVNoti>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is turned into NULL by nullif, so SQLite assigns a fresh rowid for an unsaved
        // row. Any nonzero id is inserted as given. ABORT makes a clash with an existing id throw
        // instead of overwriting it.
        return "INSERT OR ABORT INTO `tv_noti`(`id`,`device_id`,`reminder_noti`,`controller_enable`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TVNoti value) {
        stmt.bindLong(1, value.id);
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        final int _tmp;
        // Booleans are stored as 1 or 0. When read back, any nonzero value counts as true.
        _tmp = value.reminderNoti ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.controllerEnable ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
      }
    };
    this.__insertionAdapterOfTVNoti_1 = new EntityInsertionAdapter<TVNoti>(__db) {
      @Override
      public String createQuery() {
        // REPLACE deletes any row that already holds the same id, or breaks another unique
        // constraint, and then inserts this one. The returned id is the new row's rowid.
        return "INSERT OR REPLACE INTO `tv_noti`(`id`,`device_id`,`reminder_noti`,`controller_enable`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TVNoti value) {
        stmt.bindLong(1, value.id);
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        final int _tmp;
        _tmp = value.reminderNoti ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.controllerEnable ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
      }
    };
    this.__insertionAdapterOfTVNoti_2 = new EntityInsertionAdapter<TVNoti>(__db) {
      @Override
      public String createQuery() {
        // IGNORE skips a row that would break a constraint. For a skipped row, insertAndReturnId
        // yields -1 rather than throwing, so callers must check for it.
        return "INSERT OR IGNORE INTO `tv_noti`(`id`,`device_id`,`reminder_noti`,`controller_enable`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TVNoti value) {
        stmt.bindLong(1, value.id);
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        final int _tmp;
        _tmp = value.reminderNoti ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.controllerEnable ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
      }
    };
    this.__deletionAdapterOfTVNoti = new EntityDeletionOrUpdateAdapter<TVNoti>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `tv_noti` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TVNoti value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfTVNoti = new EntityDeletionOrUpdateAdapter<TVNoti>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `tv_noti` SET `id` = ?,`device_id` = ?,`reminder_noti` = ?,`controller_enable` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TVNoti value) {
        stmt.bindLong(1, value.id);
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        final int _tmp;
        _tmp = value.reminderNoti ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.controllerEnable ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        // The fifth argument repeats the id for the WHERE clause. Because SET also writes the id,
        // the row is matched by its current id and rewritten in place.
        stmt.bindLong(5, value.id);
      }
    };
    this.__preparedStmtOfSetControllerEnable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // When device_id is NULL, the comparison "device_id == NULL" is never true in SQL. A null
        // deviceId therefore updates no rows, not the rows whose device_id is null.
        final String _query = "UPDATE tv_noti SET controller_enable = ? where device_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetReminderNotiChecked = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tv_noti SET reminder_noti = ? where device_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetCheckedAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row's reminder_noti is set to the same value.
        final String _query = "UPDATE tv_noti SET reminder_noti = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(TVNoti tvNoti) {
    // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction rolls
    // the write back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTVNoti.insertAndReturnId(tvNoti);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(TVNoti... tvNotis) {
    // All rows go in one transaction. A failure on any row rolls back the rows already inserted in
    // this call.
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfTVNoti.insertAndReturnIdsArray(tvNotis);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(List<TVNoti> tvNotis) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfTVNoti.insertAndReturnIdsArray(tvNotis);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOrReplace(TVNoti tvNoti) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTVNoti_1.insertAndReturnId(tvNoti);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrReplace(TVNoti... tvNotis) {
    __db.beginTransaction();
    try {
      // Replacements in one call commit or roll back together. The ids come back in input order.
      long[] _result = __insertionAdapterOfTVNoti_1.insertAndReturnIdsArray(tvNotis);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrReplace(List<TVNoti> tvNotis) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfTVNoti_1.insertAndReturnIdsArray(tvNotis);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOrIgnore(TVNoti tvNoti) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTVNoti_2.insertAndReturnId(tvNoti);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrIgnore(TVNoti... tvNotis) {
    __db.beginTransaction();
    try {
      // Ignored rows show up as -1 at their positions in the returned array. The other rows still
      // commit.
      long[] _result = __insertionAdapterOfTVNoti_2.insertAndReturnIdsArray(tvNotis);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrIgnore(List<TVNoti> tvNotis) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfTVNoti_2.insertAndReturnIdsArray(tvNotis);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(TVNoti tvNoti) {
    // The returned count comes from the number of rows matched by id. Objects whose id has no row
    // add 0.
    int _total = 0;
    __db.beginTransaction();
    try {
      int _tmp;
      _tmp = __deletionAdapterOfTVNoti.handle(tvNoti);
      _total +=_tmp;
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(TVNoti... tvNotis) {
    int _total = 0;
    __db.beginTransaction();
    try {
      int _tmp;
      // Each object is deleted by its id in one transaction. If any delete fails, the whole batch
      // rolls back.
      _tmp = __deletionAdapterOfTVNoti.handleMultiple(tvNotis);
      _total +=_tmp;
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(List<TVNoti> tvNotis) {
    int _total = 0;
    __db.beginTransaction();
    try {
      int _tmp;
      _tmp = __deletionAdapterOfTVNoti.handleMultiple(tvNotis);
      _total +=_tmp;
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(TVNoti tvNoti) {
    __db.beginTransaction();
    try {
      // The number of rows changed is discarded, so an object whose id has no row is silently a
      // no-op.
      __updateAdapterOfTVNoti.handle(tvNoti);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(TVNoti... tvNotis) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTVNoti.handleMultiple(tvNotis);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(List<TVNoti> tvNotis) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTVNoti.handleMultiple(tvNotis);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setTVControllerEnable(String deviceId, boolean enable) {
    // The shared statement is taken before the transaction begins and given back in finally, after
    // endTransaction. Releasing it earlier could let another caller rebind it while this one still
    // uses it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetControllerEnable.acquire();
    __db.beginTransaction();
    try {
      // Argument 1 is the new flag and argument 2 is the device id, in the order of the
      // placeholders in the SQL.
      int _argIndex = 1;
      final int _tmp;
      _tmp = enable ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      // Null is bound as SQL NULL, so it matches nothing, as described at the query.
      if (deviceId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, deviceId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetControllerEnable.release(_stmt);
    }
  }

  @Override
  public void setReminderNotiChecked(String deviceId, boolean on) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetReminderNotiChecked.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final int _tmp;
      _tmp = on ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      if (deviceId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, deviceId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetReminderNotiChecked.release(_stmt);
    }
  }

  @Override
  public void setCheckedAll(boolean isChecked) {
    // The single placeholder is the new reminder flag that is applied to all rows.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetCheckedAll.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final int _tmp;
      _tmp = isChecked ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetCheckedAll.release(_stmt);
    }
  }

  @Override
  public List<TVNoti> getAll() {
    final String _sql = "SELECT * FROM tv_noti";
    // The zero argument count matches the query, which has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
      final int _cursorIndexOfReminderNoti = _cursor.getColumnIndexOrThrow("reminder_noti");
      final int _cursorIndexOfControllerEnable = _cursor.getColumnIndexOrThrow("controller_enable");
      // The list is sized from the cursor count, so an empty table gives an empty list, not null.
      final List<TVNoti> _result = new ArrayList<TVNoti>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TVNoti _item;
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        final boolean _tmpReminderNoti;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReminderNoti);
        // Any nonzero stored value maps to true, which matches the 1/0 written by the adapters.
        _tmpReminderNoti = _tmp != 0;
        final boolean _tmpControllerEnable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfControllerEnable);
        _tmpControllerEnable = _tmp_1 != 0;
        _item = new TVNoti(_tmpDeviceId,_tmpReminderNoti,_tmpControllerEnable);
        // The id is not a constructor argument, so it is set after construction from the id
        // column.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released, because the cursor was opened
      // from it.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer counts() {
    // COUNT(*) always yields one non-null row. The null branches below only apply if that stops
    // being true, which makes a null return unexpected in practice.
    final String _sql = "SELECT COUNT(*) FROM tv_noti";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<TVNoti> getTVNotiLiveDataById(long id) {
    final String _sql = "SELECT * FROM tv_noti where id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<TVNoti>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected TVNoti compute() {
        if (_observer == null) {
          // The observer watches the whole tv_noti table, so any write to it re-runs this query,
          // even for rows with other ids.
          _observer = new InvalidationTracker.Observer("tv_noti") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // The observer is registered weakly, so the tracker does not keep this LiveData alive.
          // It is added on the first compute rather than at construction, so nothing is tracked
          // until the LiveData is first computed.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
          final int _cursorIndexOfReminderNoti = _cursor.getColumnIndexOrThrow("reminder_noti");
          final int _cursorIndexOfControllerEnable = _cursor.getColumnIndexOrThrow("controller_enable");
          final TVNoti _result;
          // Only the first matching row is used. When the id is absent, the LiveData emits null.
          if(_cursor.moveToFirst()) {
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final boolean _tmpReminderNoti;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReminderNoti);
            _tmpReminderNoti = _tmp != 0;
            final boolean _tmpControllerEnable;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfControllerEnable);
            _tmpControllerEnable = _tmp_1 != 0;
            _result = new TVNoti(_tmpDeviceId,_tmpReminderNoti,_tmpControllerEnable);
            _result.id = _cursor.getLong(_cursorIndexOfId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound statement is reused by every recompute, so it can only be returned to the pool
        // once this object is collected, not after each query.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public TVNoti getTVNotiById(long id) {
    final String _sql = "SELECT * FROM tv_noti where id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
      final int _cursorIndexOfReminderNoti = _cursor.getColumnIndexOrThrow("reminder_noti");
      final int _cursorIndexOfControllerEnable = _cursor.getColumnIndexOrThrow("controller_enable");
      final TVNoti _result;
      // If no row has this id, the method returns null rather than throwing.
      if(_cursor.moveToFirst()) {
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        final boolean _tmpReminderNoti;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReminderNoti);
        _tmpReminderNoti = _tmp != 0;
        final boolean _tmpControllerEnable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfControllerEnable);
        _tmpControllerEnable = _tmp_1 != 0;
        _result = new TVNoti(_tmpDeviceId,_tmpReminderNoti,_tmpControllerEnable);
        _result.id = _cursor.getLong(_cursorIndexOfId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TVNoti getTVNotiByDeviceId(String deviceId) {
    // A null deviceId matches no row here, so the method returns null. If several rows share a
    // device_id, only the first row the cursor returns is used.
    final String _sql = "SELECT * FROM tv_noti where device_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
      final int _cursorIndexOfReminderNoti = _cursor.getColumnIndexOrThrow("reminder_noti");
      final int _cursorIndexOfControllerEnable = _cursor.getColumnIndexOrThrow("controller_enable");
      final TVNoti _result;
      if(_cursor.moveToFirst()) {
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        final boolean _tmpReminderNoti;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReminderNoti);
        _tmpReminderNoti = _tmp != 0;
        final boolean _tmpControllerEnable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfControllerEnable);
        _tmpControllerEnable = _tmp_1 != 0;
        _result = new TVNoti(_tmpDeviceId,_tmpReminderNoti,_tmpControllerEnable);
        _result.id = _cursor.getLong(_cursorIndexOfId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean getTVReminderNotiByDeviceId(String deviceId) {
    final String _sql = "SELECT reminder_noti FROM tv_noti where device_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
      // Only the first matching row's flag is read.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // If no row matches, or deviceId is null, the result is false, so a missing device cannot
        // be told apart from one that has reminders off.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean getTVControllerEnableByDeviceId(String deviceId) {
    final String _sql = "SELECT controller_enable FROM tv_noti where device_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // If no row matches, the result is false, as with the reminder lookup.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
