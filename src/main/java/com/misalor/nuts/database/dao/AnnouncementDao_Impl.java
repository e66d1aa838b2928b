package com.misalor.nuts.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.misalor.nuts.database.entities.Announcement;

import java.util.List;

/**
 * All writes run in their own transaction, so a batch either fully commits or, on an exception,
 * rolls back entirely.
 */
public class AnnouncementDao_Impl extends AnnouncementDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAnnouncement;

  private final EntityInsertionAdapter __insertionAdapterOfAnnouncement_1;

  private final EntityInsertionAdapter __insertionAdapterOfAnnouncement_2;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAnnouncement;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAnnouncement;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAnnouncementId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AnnouncementDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnnouncement = new EntityInsertionAdapter<Announcement>(__db) {
      @Override
      public String createQuery() {
        // ABORT makes a duplicate key throw, and the whole batch rolls back with it.
        return "INSERT OR ABORT INTO `announcement`(`announcement_id`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Announcement value) {
        if (value.announcementId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.announcementId);
        }
      }
    };
    this.__insertionAdapterOfAnnouncement_1 = new EntityInsertionAdapter<Announcement>(__db) {
      @Override
      public String createQuery() {
        // REPLACE deletes any conflicting row before inserting, so a repeated id leaves one row
        // rather than failing.
        return "INSERT OR REPLACE INTO `announcement`(`announcement_id`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Announcement value) {
        if (value.announcementId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.announcementId);
        }
      }
    };
    this.__insertionAdapterOfAnnouncement_2 = new EntityInsertionAdapter<Announcement>(__db) {
      @Override
      public String createQuery() {
        // IGNORE skips a conflicting row without error; SQLite then reports -1 as that row's id.
        return "INSERT OR IGNORE INTO `announcement`(`announcement_id`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Announcement value) {
        if (value.announcementId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.announcementId);
        }
      }
    };
    this.__deletionAdapterOfAnnouncement = new EntityDeletionOrUpdateAdapter<Announcement>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `announcement` WHERE `announcement_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Announcement value) {
        // A null id matches no row for the same reason, and the delete counts zero.
        if (value.announcementId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.announcementId);
        }
      }
    };
    this.__updateAdapterOfAnnouncement = new EntityDeletionOrUpdateAdapter<Announcement>(__db) {
      @Override
      public String createQuery() {
        // Both parameters bind the same field, so the row is matched by its current id and written
        // back unchanged; a row whose id differs cannot be reached this way.
        return "UPDATE OR ABORT `announcement` SET `announcement_id` = ? WHERE `announcement_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Announcement value) {
        if (value.announcementId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.announcementId);
        }
        // Binding null here makes the WHERE compare with "= NULL", which is never true in SQL, so
        // nothing is updated.
        if (value.announcementId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.announcementId);
        }
      }
    };
    // Shared statements are compiled once and reused, so each acquire needs a matching release or
    // later callers cannot reuse it.
    this.__preparedStmtOfUpdateAnnouncementId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE announcement SET announcement_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM announcement";
        return _query;
      }
    };
  }

  @Override
  public long insert(Announcement announcement) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAnnouncement.insertAndReturnId(announcement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(Announcement ... announcement) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfAnnouncement.insertAndReturnIdsArray(announcement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(List<Announcement> announcement) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfAnnouncement.insertAndReturnIdsArray(announcement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOrReplace(Announcement announcement) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAnnouncement_1.insertAndReturnId(announcement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrReplace(Announcement ... announcement) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfAnnouncement_1.insertAndReturnIdsArray(announcement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrReplace(List<Announcement> announcement) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfAnnouncement_1.insertAndReturnIdsArray(announcement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOrIgnore(Announcement announcement) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAnnouncement_2.insertAndReturnId(announcement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrIgnore(Announcement... announcement) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfAnnouncement_2.insertAndReturnIdsArray(announcement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrIgnore(List<Announcement> announcement) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfAnnouncement_2.insertAndReturnIdsArray(announcement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Announcement ... announcement) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // The total counts rows actually removed, so ids absent from the table add zero rather than
      // failing.
      _total +=__deletionAdapterOfAnnouncement.handleMultiple(announcement);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(List<Announcement> announcement) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfAnnouncement.handleMultiple(announcement);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Announcement announcement) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfAnnouncement.handle(announcement);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Announcement ... announcement) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAnnouncement.handleMultiple(announcement);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(List<Announcement> announcement) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAnnouncement.handleMultiple(announcement);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Announcement announcement) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAnnouncement.handle(announcement);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAnnouncementId(String announcementId) {
    // The statement is acquired before the transaction begins, and it is released only after the
    // transaction has ended.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAnnouncementId.acquire();
    __db.beginTransaction();
    try {
      if (announcementId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, announcementId);
      }
      // This overwrites the id in every row, not just the first one; use deleteAll first if the
      // table might hold more than one.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAnnouncementId.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public String getAnnouncementId() {
    final String _sql = "SELECT announcement_id FROM announcement LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      String _result;
      // The table may be empty, and LIMIT 1 with no ORDER BY picks an arbitrary row if there are
      // several.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool, and both happen even
      // when a read throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int counts() {
    final String _sql = "SELECT COUNT(*) FROM announcement";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      int _result;
      // COUNT(*) always yields one row, so the 0 fallback never fires in practice.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
