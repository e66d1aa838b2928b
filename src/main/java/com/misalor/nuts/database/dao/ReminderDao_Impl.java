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

import com.misalor.nuts.database.entities.TVReminder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room data access for the tv_reminder table. Every write runs inside its own transaction on __db,
 * and every read maps rows onto TVReminder the same way.
 */
@SuppressWarnings("unchecked")
public class ReminderDao_Impl extends ReminderDao {
  private final RoomDatabase __db;

  /**
   * Plain insert: a clash on a unique key aborts the statement and the exception reaches the
   * caller.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTVReminder;

  /**
   * Insert that replaces any existing row with the same unique key instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTVReminder_1;

  /**
   * Insert that silently skips a row whose unique key already exists.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTVReminder_2;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTVReminder;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTVReminder;

  /**
   * The shared statements below are built once and reused. Each caller must acquire, bind and
   * release them in that order, so two callers never share bound arguments.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetChecked;

  private final SharedSQLiteStatement __preparedStmtOfSetCheckedAll;

  private final SharedSQLiteStatement __preparedStmtOfSetRequestCode;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfSetDeviceId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllByDeviceId;

  public ReminderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTVReminder = new EntityInsertionAdapter<TVReminder>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL. A TVReminder that was never saved then gets a
        // key from the table instead of being stored with id 0. Keep this wrapper if the id column
        // or binding changes.
        return "INSERT OR ABORT INTO `tv_reminder`(`id`,`deviceId`,`start_time`,`end_time`,`type`,`delete_check`,`request_code`,`channel_id`,`channel_no`,`channel_name`,`channel_type`,`program_id`,`program_name`,`program_episode`,`program_subtitle`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TVReminder value) {
        // Positions 1 to 15 must follow the column list in createQuery exactly. The binder has no
        // other link between a field and its column.
        stmt.bindLong(1, value.id);
        // Nullable string fields bind NULL explicitly. Primitive fields such as the times, type,
        // deleteCheck and requestCode can never be NULL.
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.startTime);
        stmt.bindLong(4, value.endTime);
        stmt.bindLong(5, value.type);
        stmt.bindLong(6, value.deleteCheck);
        stmt.bindLong(7, value.requestCode);
        if (value.channelId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.channelId);
        }
        if (value.channelNo == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.channelNo);
        }
        if (value.channelName == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.channelName);
        }
        if (value.channelType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.channelType);
        }
        if (value.programId == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.programId);
        }
        if (value.programName == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.programName);
        }
        if (value.programEpisode == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.programEpisode);
        }
        if (value.programSubtitle == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.programSubtitle);
        }
      }
    };
    this.__insertionAdapterOfTVReminder_1 = new EntityInsertionAdapter<TVReminder>(__db) {
      @Override
      public String createQuery() {
        // REPLACE removes the existing row that clashes on a unique key, then inserts the new one.
        // Columns that were not supplied are not carried over from the removed row.
        return "INSERT OR REPLACE INTO `tv_reminder`(`id`,`deviceId`,`start_time`,`end_time`,`type`,`delete_check`,`request_code`,`channel_id`,`channel_no`,`channel_name`,`channel_type`,`program_id`,`program_name`,`program_episode`,`program_subtitle`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TVReminder value) {
        // The binding layout matches the plain insert adapter column for column. Change all four
        // full-row binders together.
        stmt.bindLong(1, value.id);
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.startTime);
        stmt.bindLong(4, value.endTime);
        stmt.bindLong(5, value.type);
        stmt.bindLong(6, value.deleteCheck);
        stmt.bindLong(7, value.requestCode);
        if (value.channelId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.channelId);
        }
        if (value.channelNo == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.channelNo);
        }
        if (value.channelName == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.channelName);
        }
        if (value.channelType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.channelType);
        }
        if (value.programId == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.programId);
        }
        if (value.programName == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.programName);
        }
        if (value.programEpisode == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.programEpisode);
        }
        if (value.programSubtitle == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.programSubtitle);
        }
      }
    };
    this.__insertionAdapterOfTVReminder_2 = new EntityInsertionAdapter<TVReminder>(__db) {
      @Override
      public String createQuery() {
        // IGNORE skips a clashing row without an exception. The id reported back for a skipped row
        // is -1, not the existing row's id.
        return "INSERT OR IGNORE INTO `tv_reminder`(`id`,`deviceId`,`start_time`,`end_time`,`type`,`delete_check`,`request_code`,`channel_id`,`channel_no`,`channel_name`,`channel_type`,`program_id`,`program_name`,`program_episode`,`program_subtitle`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TVReminder value) {
        stmt.bindLong(1, value.id);
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.startTime);
        stmt.bindLong(4, value.endTime);
        stmt.bindLong(5, value.type);
        stmt.bindLong(6, value.deleteCheck);
        stmt.bindLong(7, value.requestCode);
        if (value.channelId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.channelId);
        }
        if (value.channelNo == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.channelNo);
        }
        if (value.channelName == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.channelName);
        }
        if (value.channelType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.channelType);
        }
        if (value.programId == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.programId);
        }
        if (value.programName == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.programName);
        }
        if (value.programEpisode == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.programEpisode);
        }
        if (value.programSubtitle == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.programSubtitle);
        }
      }
    };
    this.__deletionAdapterOfTVReminder = new EntityDeletionOrUpdateAdapter<TVReminder>(__db) {
      @Override
      public String createQuery() {
        // Deletes by primary key only. The other fields of the passed TVReminder are ignored.
        return "DELETE FROM `tv_reminder` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TVReminder value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfTVReminder = new EntityDeletionOrUpdateAdapter<TVReminder>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice: once as the value to set and once in WHERE. The row is found by
        // its current id, and its id is written back unchanged.
        return "UPDATE OR ABORT `tv_reminder` SET `id` = ?,`deviceId` = ?,`start_time` = ?,`end_time` = ?,`type` = ?,`delete_check` = ?,`request_code` = ?,`channel_id` = ?,`channel_no` = ?,`channel_name` = ?,`channel_type` = ?,`program_id` = ?,`program_name` = ?,`program_episode` = ?,`program_subtitle` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TVReminder value) {
        // Parameters 1 to 15 are the new values, in the same order as the insert adapters.
        stmt.bindLong(1, value.id);
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.startTime);
        stmt.bindLong(4, value.endTime);
        stmt.bindLong(5, value.type);
        stmt.bindLong(6, value.deleteCheck);
        stmt.bindLong(7, value.requestCode);
        if (value.channelId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.channelId);
        }
        if (value.channelNo == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.channelNo);
        }
        if (value.channelName == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.channelName);
        }
        if (value.channelType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.channelType);
        }
        if (value.programId == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.programId);
        }
        if (value.programName == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.programName);
        }
        if (value.programEpisode == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.programEpisode);
        }
        if (value.programSubtitle == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.programSubtitle);
        }
        // Parameter 16 is the WHERE id. If it matches no row, the update changes nothing and
        // raises no error.
        stmt.bindLong(16, value.id);
      }
    };
    this.__preparedStmtOfSetChecked = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The == comparisons never match a NULL argument, because in SQL NULL == NULL is not true.
        // A null deviceId or programId therefore updates no rows.
        final String _query = "UPDATE tv_reminder SET delete_check = ? where deviceId == ? AND program_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetCheckedAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates every row of one device. A null deviceId matches nothing.
        final String _query = "UPDATE tv_reminder SET delete_check = ? where deviceId == ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetRequestCode = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tv_reminder SET request_code = ? where deviceId == ? AND program_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every reminder for every device.
        final String _query = "DELETE FROM tv_reminder";
        return _query;
      }
    };
    this.__preparedStmtOfSetDeviceId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The first parameter is the new deviceId and the second is the old one. setDeviceId binds
        // them in that order even though its own arguments come old first.
        final String _query = "UPDATE tv_reminder SET deviceId = ? where deviceId == ? AND program_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllByDeviceId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes one device's reminders only. A null deviceId removes nothing.
        final String _query = "DELETE FROM tv_reminder where deviceId == ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(TVReminder data) {
    // Every write follows the same order. Begin the transaction, do the work, mark it successful,
    // then end it in finally. An exception skips the success mark, so endTransaction rolls the
    // work back.
    __db.beginTransaction();
    try {
      // Returns the new row id. With a 0 id in data, this is the key the table assigned.
      long _result = __insertionAdapterOfTVReminder.insertAndReturnId(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(TVReminder... list) {
    __db.beginTransaction();
    try {
      // Inserts all rows in one transaction. If one row aborts, none are kept. The returned ids
      // follow the order of the input array.
      long[] _result = __insertionAdapterOfTVReminder.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(List<TVReminder> list) {
    __db.beginTransaction();
    try {
      // Same as the array form: all rows or none, with ids in list order.
      long[] _result = __insertionAdapterOfTVReminder.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOrReplace(TVReminder data) {
    __db.beginTransaction();
    try {
      // Returns the id of the newly written row, which replaces any row it clashed with.
      long _result = __insertionAdapterOfTVReminder_1.insertAndReturnId(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrReplace(TVReminder... list) {
    __db.beginTransaction();
    try {
      // All replacements commit together or roll back together.
      long[] _result = __insertionAdapterOfTVReminder_1.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrReplace(List<TVReminder> list) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfTVReminder_1.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOrIgnore(TVReminder data) {
    __db.beginTransaction();
    try {
      // Returns -1 when the row was skipped because of a clash.
      long _result = __insertionAdapterOfTVReminder_2.insertAndReturnId(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrIgnore(TVReminder... list) {
    __db.beginTransaction();
    try {
      // The result holds -1 at each position whose row was skipped. The other rows are still
      // inserted.
      long[] _result = __insertionAdapterOfTVReminder_2.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrIgnore(List<TVReminder> list) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfTVReminder_2.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(TVReminder... list) {
    // Starts at 0, so an empty input returns 0 without error.
    int _total = 0;
    __db.beginTransaction();
    try {
      // Adds up the rows actually deleted. Reminders whose id is not in the table add nothing.
      _total += __deletionAdapterOfTVReminder.handleMultiple(list);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(List<TVReminder> list) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __deletionAdapterOfTVReminder.handleMultiple(list);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(TVReminder data) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns 1 if the row existed, otherwise 0.
      _total += __deletionAdapterOfTVReminder.handle(data);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(TVReminder... list) {
    __db.beginTransaction();
    try {
      // Reports no count. A reminder whose id is missing is skipped silently, and a unique-key
      // clash aborts and rolls back the whole batch.
      __updateAdapterOfTVReminder.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(List<TVReminder> list) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTVReminder.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(TVReminder data) {
    __db.beginTransaction();
    try {
      // Nothing is returned, so a caller cannot tell whether the row existed.
      __updateAdapterOfTVReminder.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setChecked(String deviceId, String programId, int deleteCheck) {
    // The statement is acquired before the transaction starts and released only after it ends.
    // Releasing it earlier could let another caller rebind it while it is still in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetChecked.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Bind positions 1 to 3 follow the order of the placeholders in the query: deleteCheck, then
      // deviceId, then programId. This is not the order of the method's arguments.
      _stmt.bindLong(_argIndex, deleteCheck);
      _argIndex = 2;
      if (deviceId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, deviceId);
      }
      _argIndex = 3;
      if (programId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, programId);
      }
      // Changes every row that matches both keys, which may be zero rows or several.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetChecked.release(_stmt);
    }
  }

  @Override
  public void setCheckedAll(String deviceId, int deleteCheck) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetCheckedAll.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Sets deleteCheck for all of one device's reminders in a single statement.
      _stmt.bindLong(_argIndex, deleteCheck);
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
      __preparedStmtOfSetCheckedAll.release(_stmt);
    }
  }

  @Override
  public void setRequestCode(String deviceId, String programId, int requestCode) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetRequestCode.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // requestCode goes to position 1 because it fills the SET placeholder, which comes before
      // the WHERE placeholders.
      _stmt.bindLong(_argIndex, requestCode);
      _argIndex = 2;
      if (deviceId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, deviceId);
      }
      _argIndex = 3;
      if (programId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, programId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetRequestCode.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // No arguments are bound. The statement always clears the whole table.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void setDeviceId(String oldDeviceId, String programId, String newDeviceId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetDeviceId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // newDeviceId binds to position 1 because the query's SET placeholder comes first. Swapping
      // it with oldDeviceId would move rows the wrong way.
      if (newDeviceId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, newDeviceId);
      }
      _argIndex = 2;
      if (oldDeviceId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, oldDeviceId);
      }
      _argIndex = 3;
      if (programId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, programId);
      }
      // Only rows with both the old deviceId and programId move. A null old deviceId moves
      // nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetDeviceId.release(_stmt);
    }
  }

  @Override
  public void deleteAllByDeviceId(String deviceId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllByDeviceId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (deviceId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, deviceId);
      }
      // Deletes all of one device's rows inside a single transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllByDeviceId.release(_stmt);
    }
  }

  @Override
  public List<TVReminder> getAll() {
    final String _sql = "SELECT * FROM tv_reminder";
    // The 0 is the number of bound arguments, which this query does not use. The pooled statement
    // must be released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow fails fast with IllegalArgumentException if the table no longer has
      // a column. A schema change then surfaces here instead of as wrong data.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfDeleteCheck = _cursor.getColumnIndexOrThrow("delete_check");
      final int _cursorIndexOfRequestCode = _cursor.getColumnIndexOrThrow("request_code");
      final int _cursorIndexOfChannelId = _cursor.getColumnIndexOrThrow("channel_id");
      final int _cursorIndexOfChannelNo = _cursor.getColumnIndexOrThrow("channel_no");
      final int _cursorIndexOfChannelName = _cursor.getColumnIndexOrThrow("channel_name");
      final int _cursorIndexOfChannelType = _cursor.getColumnIndexOrThrow("channel_type");
      final int _cursorIndexOfProgramId = _cursor.getColumnIndexOrThrow("program_id");
      final int _cursorIndexOfProgramName = _cursor.getColumnIndexOrThrow("program_name");
      final int _cursorIndexOfProgramEpisode = _cursor.getColumnIndexOrThrow("program_episode");
      final int _cursorIndexOfProgramSubtitle = _cursor.getColumnIndexOrThrow("program_subtitle");
      // Sized to the row count so the list does not grow while the rows are read. An empty table
      // gives an empty list, never null.
      final List<TVReminder> _result = new ArrayList<TVReminder>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TVReminder _item;
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpDelete_check;
        _tmpDelete_check = _cursor.getInt(_cursorIndexOfDeleteCheck);
        final int _tmpRequest_code;
        _tmpRequest_code = _cursor.getInt(_cursorIndexOfRequestCode);
        final String _tmpChannel_id;
        _tmpChannel_id = _cursor.getString(_cursorIndexOfChannelId);
        final String _tmpChannel_no;
        _tmpChannel_no = _cursor.getString(_cursorIndexOfChannelNo);
        final String _tmpChannel_name;
        _tmpChannel_name = _cursor.getString(_cursorIndexOfChannelName);
        final String _tmpChannel_type;
        _tmpChannel_type = _cursor.getString(_cursorIndexOfChannelType);
        final String _tmpProgram_id;
        _tmpProgram_id = _cursor.getString(_cursorIndexOfProgramId);
        final String _tmpProgram_name;
        _tmpProgram_name = _cursor.getString(_cursorIndexOfProgramName);
        final String _tmpProgram_episode;
        _tmpProgram_episode = _cursor.getString(_cursorIndexOfProgramEpisode);
        final String _tmpProgram_subtitle;
        _tmpProgram_subtitle = _cursor.getString(_cursorIndexOfProgramSubtitle);
        // The constructor's argument order differs from the column order: programId and its text
        // come before the times and channel fields. Check this order if the TVReminder constructor
        // changes.
        _item = new TVReminder(_tmpDeviceId,_tmpProgram_id,_tmpProgram_name,_tmpProgram_episode,_tmpProgram_subtitle,_tmpStart_time,_tmpEnd_time,_tmpChannel_id,_tmpChannel_no,_tmpChannel_name,_tmpChannel_type,_tmpType,_tmpDelete_check,_tmpRequest_code);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        // id is not a constructor argument, so it is set after construction from the row.
        _item.id = _tmpId;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<TVReminder>> getReminderListLivdData(String deviceId) {
    // A null deviceId yields an always-empty list, because == never matches NULL.
    final String _sql = "SELECT * FROM tv_reminder where deviceId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // The query reruns each time the tv_reminder table changes. The bound statement is kept for
    // the life of the LiveData, so it is not released after each run.
    return new ComputableLiveData<List<TVReminder>>() {
      // The tracker holds the observer weakly. This field is its only strong reference, so the
      // observer lives exactly as long as this LiveData.
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<TVReminder> compute() {
        // The observer is created on the first compute only, so repeated recomputes do not
        // register duplicates.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("tv_reminder") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any change to tv_reminder marks the result stale, even a change to another
              // device's rows.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Only the cursor is closed after each run. The statement stays alive because later
        // recomputes reuse it.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
          final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
          final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfDeleteCheck = _cursor.getColumnIndexOrThrow("delete_check");
          final int _cursorIndexOfRequestCode = _cursor.getColumnIndexOrThrow("request_code");
          final int _cursorIndexOfChannelId = _cursor.getColumnIndexOrThrow("channel_id");
          final int _cursorIndexOfChannelNo = _cursor.getColumnIndexOrThrow("channel_no");
          final int _cursorIndexOfChannelName = _cursor.getColumnIndexOrThrow("channel_name");
          final int _cursorIndexOfChannelType = _cursor.getColumnIndexOrThrow("channel_type");
          final int _cursorIndexOfProgramId = _cursor.getColumnIndexOrThrow("program_id");
          final int _cursorIndexOfProgramName = _cursor.getColumnIndexOrThrow("program_name");
          final int _cursorIndexOfProgramEpisode = _cursor.getColumnIndexOrThrow("program_episode");
          final int _cursorIndexOfProgramSubtitle = _cursor.getColumnIndexOrThrow("program_subtitle");
          final List<TVReminder> _result = new ArrayList<TVReminder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TVReminder _item;
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final long _tmpStart_time;
            _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
            final long _tmpEnd_time;
            _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final int _tmpDelete_check;
            _tmpDelete_check = _cursor.getInt(_cursorIndexOfDeleteCheck);
            final int _tmpRequest_code;
            _tmpRequest_code = _cursor.getInt(_cursorIndexOfRequestCode);
            final String _tmpChannel_id;
            _tmpChannel_id = _cursor.getString(_cursorIndexOfChannelId);
            final String _tmpChannel_no;
            _tmpChannel_no = _cursor.getString(_cursorIndexOfChannelNo);
            final String _tmpChannel_name;
            _tmpChannel_name = _cursor.getString(_cursorIndexOfChannelName);
            final String _tmpChannel_type;
            _tmpChannel_type = _cursor.getString(_cursorIndexOfChannelType);
            final String _tmpProgram_id;
            _tmpProgram_id = _cursor.getString(_cursorIndexOfProgramId);
            final String _tmpProgram_name;
            _tmpProgram_name = _cursor.getString(_cursorIndexOfProgramName);
            final String _tmpProgram_episode;
            _tmpProgram_episode = _cursor.getString(_cursorIndexOfProgramEpisode);
            final String _tmpProgram_subtitle;
            _tmpProgram_subtitle = _cursor.getString(_cursorIndexOfProgramSubtitle);
            _item = new TVReminder(_tmpDeviceId,_tmpProgram_id,_tmpProgram_name,_tmpProgram_episode,_tmpProgram_subtitle,_tmpStart_time,_tmpEnd_time,_tmpChannel_id,_tmpChannel_no,_tmpChannel_name,_tmpChannel_type,_tmpType,_tmpDelete_check,_tmpRequest_code);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.id = _tmpId;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is returned to the pool only when this object is collected, since compute
      // may still need it until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<TVReminder> getReminderListByDeviceId(String deviceId) {
    // Like getAll but limited to one device. An empty list means there are no rows, or that
    // deviceId was null.
    final String _sql = "SELECT * FROM tv_reminder where deviceId == ?";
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
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfDeleteCheck = _cursor.getColumnIndexOrThrow("delete_check");
      final int _cursorIndexOfRequestCode = _cursor.getColumnIndexOrThrow("request_code");
      final int _cursorIndexOfChannelId = _cursor.getColumnIndexOrThrow("channel_id");
      final int _cursorIndexOfChannelNo = _cursor.getColumnIndexOrThrow("channel_no");
      final int _cursorIndexOfChannelName = _cursor.getColumnIndexOrThrow("channel_name");
      final int _cursorIndexOfChannelType = _cursor.getColumnIndexOrThrow("channel_type");
      final int _cursorIndexOfProgramId = _cursor.getColumnIndexOrThrow("program_id");
      final int _cursorIndexOfProgramName = _cursor.getColumnIndexOrThrow("program_name");
      final int _cursorIndexOfProgramEpisode = _cursor.getColumnIndexOrThrow("program_episode");
      final int _cursorIndexOfProgramSubtitle = _cursor.getColumnIndexOrThrow("program_subtitle");
      final List<TVReminder> _result = new ArrayList<TVReminder>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TVReminder _item;
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpDelete_check;
        _tmpDelete_check = _cursor.getInt(_cursorIndexOfDeleteCheck);
        final int _tmpRequest_code;
        _tmpRequest_code = _cursor.getInt(_cursorIndexOfRequestCode);
        final String _tmpChannel_id;
        _tmpChannel_id = _cursor.getString(_cursorIndexOfChannelId);
        final String _tmpChannel_no;
        _tmpChannel_no = _cursor.getString(_cursorIndexOfChannelNo);
        final String _tmpChannel_name;
        _tmpChannel_name = _cursor.getString(_cursorIndexOfChannelName);
        final String _tmpChannel_type;
        _tmpChannel_type = _cursor.getString(_cursorIndexOfChannelType);
        final String _tmpProgram_id;
        _tmpProgram_id = _cursor.getString(_cursorIndexOfProgramId);
        final String _tmpProgram_name;
        _tmpProgram_name = _cursor.getString(_cursorIndexOfProgramName);
        final String _tmpProgram_episode;
        _tmpProgram_episode = _cursor.getString(_cursorIndexOfProgramEpisode);
        final String _tmpProgram_subtitle;
        _tmpProgram_subtitle = _cursor.getString(_cursorIndexOfProgramSubtitle);
        _item = new TVReminder(_tmpDeviceId,_tmpProgram_id,_tmpProgram_name,_tmpProgram_episode,_tmpProgram_subtitle,_tmpStart_time,_tmpEnd_time,_tmpChannel_id,_tmpChannel_no,_tmpChannel_name,_tmpChannel_type,_tmpType,_tmpDelete_check,_tmpRequest_code);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer counts(String deviceId) {
    // COUNT(*) always returns exactly one non-null row, so the null branches below only guard the
    // cursor contract. Zero rows for the device gives 0, not null.
    final String _sql = "SELECT COUNT(*) FROM tv_reminder where deviceId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final Integer _result;
      if (_cursor.moveToFirst()) {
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
  public LiveData<TVReminder> getTVReminderLiveDataById(long id) {
    // Watches a single row by primary key. The value becomes null once that row is deleted.
    final String _sql = "SELECT * FROM tv_reminder where id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<TVReminder>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected TVReminder compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("tv_reminder") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // Registered weakly. The _observer field keeps it alive only while this LiveData is
          // reachable.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
          final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
          final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfDeleteCheck = _cursor.getColumnIndexOrThrow("delete_check");
          final int _cursorIndexOfRequestCode = _cursor.getColumnIndexOrThrow("request_code");
          final int _cursorIndexOfChannelId = _cursor.getColumnIndexOrThrow("channel_id");
          final int _cursorIndexOfChannelNo = _cursor.getColumnIndexOrThrow("channel_no");
          final int _cursorIndexOfChannelName = _cursor.getColumnIndexOrThrow("channel_name");
          final int _cursorIndexOfChannelType = _cursor.getColumnIndexOrThrow("channel_type");
          final int _cursorIndexOfProgramId = _cursor.getColumnIndexOrThrow("program_id");
          final int _cursorIndexOfProgramName = _cursor.getColumnIndexOrThrow("program_name");
          final int _cursorIndexOfProgramEpisode = _cursor.getColumnIndexOrThrow("program_episode");
          final int _cursorIndexOfProgramSubtitle = _cursor.getColumnIndexOrThrow("program_subtitle");
          final TVReminder _result;
          // At most one row can match the key. No match gives null instead of an exception.
          if(_cursor.moveToFirst()) {
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final long _tmpStart_time;
            _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
            final long _tmpEnd_time;
            _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final int _tmpDelete_check;
            _tmpDelete_check = _cursor.getInt(_cursorIndexOfDeleteCheck);
            final int _tmpRequest_code;
            _tmpRequest_code = _cursor.getInt(_cursorIndexOfRequestCode);
            final String _tmpChannel_id;
            _tmpChannel_id = _cursor.getString(_cursorIndexOfChannelId);
            final String _tmpChannel_no;
            _tmpChannel_no = _cursor.getString(_cursorIndexOfChannelNo);
            final String _tmpChannel_name;
            _tmpChannel_name = _cursor.getString(_cursorIndexOfChannelName);
            final String _tmpChannel_type;
            _tmpChannel_type = _cursor.getString(_cursorIndexOfChannelType);
            final String _tmpProgram_id;
            _tmpProgram_id = _cursor.getString(_cursorIndexOfProgramId);
            final String _tmpProgram_name;
            _tmpProgram_name = _cursor.getString(_cursorIndexOfProgramName);
            final String _tmpProgram_episode;
            _tmpProgram_episode = _cursor.getString(_cursorIndexOfProgramEpisode);
            final String _tmpProgram_subtitle;
            _tmpProgram_subtitle = _cursor.getString(_cursorIndexOfProgramSubtitle);
            _result = new TVReminder(_tmpDeviceId,_tmpProgram_id,_tmpProgram_name,_tmpProgram_episode,_tmpProgram_subtitle,_tmpStart_time,_tmpEnd_time,_tmpChannel_id,_tmpChannel_no,_tmpChannel_name,_tmpChannel_type,_tmpType,_tmpDelete_check,_tmpRequest_code);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.id = _tmpId;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the bound statement only on collection, since every recompute reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public TVReminder getTVReminderById(long id) {
    // A lookup by primary key that returns null when the id is absent. An id of 0 matches nothing,
    // because inserts store 0 as a table-assigned key.
    final String _sql = "SELECT * FROM tv_reminder where id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfDeleteCheck = _cursor.getColumnIndexOrThrow("delete_check");
      final int _cursorIndexOfRequestCode = _cursor.getColumnIndexOrThrow("request_code");
      final int _cursorIndexOfChannelId = _cursor.getColumnIndexOrThrow("channel_id");
      final int _cursorIndexOfChannelNo = _cursor.getColumnIndexOrThrow("channel_no");
      final int _cursorIndexOfChannelName = _cursor.getColumnIndexOrThrow("channel_name");
      final int _cursorIndexOfChannelType = _cursor.getColumnIndexOrThrow("channel_type");
      final int _cursorIndexOfProgramId = _cursor.getColumnIndexOrThrow("program_id");
      final int _cursorIndexOfProgramName = _cursor.getColumnIndexOrThrow("program_name");
      final int _cursorIndexOfProgramEpisode = _cursor.getColumnIndexOrThrow("program_episode");
      final int _cursorIndexOfProgramSubtitle = _cursor.getColumnIndexOrThrow("program_subtitle");
      final TVReminder _result;
      if(_cursor.moveToFirst()) {
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpDelete_check;
        _tmpDelete_check = _cursor.getInt(_cursorIndexOfDeleteCheck);
        final int _tmpRequest_code;
        _tmpRequest_code = _cursor.getInt(_cursorIndexOfRequestCode);
        final String _tmpChannel_id;
        _tmpChannel_id = _cursor.getString(_cursorIndexOfChannelId);
        final String _tmpChannel_no;
        _tmpChannel_no = _cursor.getString(_cursorIndexOfChannelNo);
        final String _tmpChannel_name;
        _tmpChannel_name = _cursor.getString(_cursorIndexOfChannelName);
        final String _tmpChannel_type;
        _tmpChannel_type = _cursor.getString(_cursorIndexOfChannelType);
        final String _tmpProgram_id;
        _tmpProgram_id = _cursor.getString(_cursorIndexOfProgramId);
        final String _tmpProgram_name;
        _tmpProgram_name = _cursor.getString(_cursorIndexOfProgramName);
        final String _tmpProgram_episode;
        _tmpProgram_episode = _cursor.getString(_cursorIndexOfProgramEpisode);
        final String _tmpProgram_subtitle;
        _tmpProgram_subtitle = _cursor.getString(_cursorIndexOfProgramSubtitle);
        _result = new TVReminder(_tmpDeviceId,_tmpProgram_id,_tmpProgram_name,_tmpProgram_episode,_tmpProgram_subtitle,_tmpStart_time,_tmpEnd_time,_tmpChannel_id,_tmpChannel_no,_tmpChannel_name,_tmpChannel_type,_tmpType,_tmpDelete_check,_tmpRequest_code);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.id = _tmpId;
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
  public TVReminder getTVReminderByProgramId(String programId) {
    // A program id may be stored for several devices. Only the first matching row is returned, in
    // no defined order.
    final String _sql = "SELECT * FROM tv_reminder where program_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (programId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, programId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfDeleteCheck = _cursor.getColumnIndexOrThrow("delete_check");
      final int _cursorIndexOfRequestCode = _cursor.getColumnIndexOrThrow("request_code");
      final int _cursorIndexOfChannelId = _cursor.getColumnIndexOrThrow("channel_id");
      final int _cursorIndexOfChannelNo = _cursor.getColumnIndexOrThrow("channel_no");
      final int _cursorIndexOfChannelName = _cursor.getColumnIndexOrThrow("channel_name");
      final int _cursorIndexOfChannelType = _cursor.getColumnIndexOrThrow("channel_type");
      final int _cursorIndexOfProgramId = _cursor.getColumnIndexOrThrow("program_id");
      final int _cursorIndexOfProgramName = _cursor.getColumnIndexOrThrow("program_name");
      final int _cursorIndexOfProgramEpisode = _cursor.getColumnIndexOrThrow("program_episode");
      final int _cursorIndexOfProgramSubtitle = _cursor.getColumnIndexOrThrow("program_subtitle");
      final TVReminder _result;
      // Rows after the first are ignored. No match, or a null programId, gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpDelete_check;
        _tmpDelete_check = _cursor.getInt(_cursorIndexOfDeleteCheck);
        final int _tmpRequest_code;
        _tmpRequest_code = _cursor.getInt(_cursorIndexOfRequestCode);
        final String _tmpChannel_id;
        _tmpChannel_id = _cursor.getString(_cursorIndexOfChannelId);
        final String _tmpChannel_no;
        _tmpChannel_no = _cursor.getString(_cursorIndexOfChannelNo);
        final String _tmpChannel_name;
        _tmpChannel_name = _cursor.getString(_cursorIndexOfChannelName);
        final String _tmpChannel_type;
        _tmpChannel_type = _cursor.getString(_cursorIndexOfChannelType);
        final String _tmpProgram_id;
        _tmpProgram_id = _cursor.getString(_cursorIndexOfProgramId);
        final String _tmpProgram_name;
        _tmpProgram_name = _cursor.getString(_cursorIndexOfProgramName);
        final String _tmpProgram_episode;
        _tmpProgram_episode = _cursor.getString(_cursorIndexOfProgramEpisode);
        final String _tmpProgram_subtitle;
        _tmpProgram_subtitle = _cursor.getString(_cursorIndexOfProgramSubtitle);
        _result = new TVReminder(_tmpDeviceId,_tmpProgram_id,_tmpProgram_name,_tmpProgram_episode,_tmpProgram_subtitle,_tmpStart_time,_tmpEnd_time,_tmpChannel_id,_tmpChannel_no,_tmpChannel_name,_tmpChannel_type,_tmpType,_tmpDelete_check,_tmpRequest_code);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.id = _tmpId;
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
  public TVReminder getTVReminderByDeviceId(String deviceId, String programId) {
    // Both keys must match. If several rows share them, only the first is returned.
    final String _sql = "SELECT * FROM tv_reminder where deviceId == ? AND program_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // deviceId is bound at position 1 and programId at position 2, matching the placeholder order
    // in the query.
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 2;
    if (programId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, programId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfDeleteCheck = _cursor.getColumnIndexOrThrow("delete_check");
      final int _cursorIndexOfRequestCode = _cursor.getColumnIndexOrThrow("request_code");
      final int _cursorIndexOfChannelId = _cursor.getColumnIndexOrThrow("channel_id");
      final int _cursorIndexOfChannelNo = _cursor.getColumnIndexOrThrow("channel_no");
      final int _cursorIndexOfChannelName = _cursor.getColumnIndexOrThrow("channel_name");
      final int _cursorIndexOfChannelType = _cursor.getColumnIndexOrThrow("channel_type");
      final int _cursorIndexOfProgramId = _cursor.getColumnIndexOrThrow("program_id");
      final int _cursorIndexOfProgramName = _cursor.getColumnIndexOrThrow("program_name");
      final int _cursorIndexOfProgramEpisode = _cursor.getColumnIndexOrThrow("program_episode");
      final int _cursorIndexOfProgramSubtitle = _cursor.getColumnIndexOrThrow("program_subtitle");
      final TVReminder _result;
      // Returns null when no row matches, including when either argument is null.
      if(_cursor.moveToFirst()) {
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpDelete_check;
        _tmpDelete_check = _cursor.getInt(_cursorIndexOfDeleteCheck);
        final int _tmpRequest_code;
        _tmpRequest_code = _cursor.getInt(_cursorIndexOfRequestCode);
        final String _tmpChannel_id;
        _tmpChannel_id = _cursor.getString(_cursorIndexOfChannelId);
        final String _tmpChannel_no;
        _tmpChannel_no = _cursor.getString(_cursorIndexOfChannelNo);
        final String _tmpChannel_name;
        _tmpChannel_name = _cursor.getString(_cursorIndexOfChannelName);
        final String _tmpChannel_type;
        _tmpChannel_type = _cursor.getString(_cursorIndexOfChannelType);
        final String _tmpProgram_id;
        _tmpProgram_id = _cursor.getString(_cursorIndexOfProgramId);
        final String _tmpProgram_name;
        _tmpProgram_name = _cursor.getString(_cursorIndexOfProgramName);
        final String _tmpProgram_episode;
        _tmpProgram_episode = _cursor.getString(_cursorIndexOfProgramEpisode);
        final String _tmpProgram_subtitle;
        _tmpProgram_subtitle = _cursor.getString(_cursorIndexOfProgramSubtitle);
        _result = new TVReminder(_tmpDeviceId,_tmpProgram_id,_tmpProgram_name,_tmpProgram_episode,_tmpProgram_subtitle,_tmpStart_time,_tmpEnd_time,_tmpChannel_id,_tmpChannel_no,_tmpChannel_name,_tmpChannel_type,_tmpType,_tmpDelete_check,_tmpRequest_code);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.id = _tmpId;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
