package com.misalor.nuts.database.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.misalor.nuts.database.entities.ProductState;
import com.misalor.nuts.database.entities.ProductStateAndProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room DAO for the product_state table. Every write runs inside its own transaction, and each live
 * query reruns its SQL whenever a watched table changes.
 */
@SuppressWarnings("unchecked")
public class ProductStateDao_Impl extends ProductStateDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfProductState;

  private final EntityInsertionAdapter __insertionAdapterOfProductState_1;

  private final EntityInsertionAdapter __insertionAdapterOfProductState_2;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfProductState;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfProductState;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProductStateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProductState = new EntityInsertionAdapter<ProductState>(__db) {
      @Override
      public String createQuery() {
        // Bind positions 1 to 4 follow this column order; the bind method must stay in step if the
        // list changes.
        return "INSERT OR ABORT INTO `product_state`(`product_id`,`product_name`,`display_func_name`,`display_html`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProductState value) {
        if (value.productId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.productId);
        }
        if (value.productName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.productName);
        }
        if (value.displayFuncName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.displayFuncName);
        }
        if (value.displayHtml == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.displayHtml);
        }
      }
    };
    this.__insertionAdapterOfProductState_1 = new EntityInsertionAdapter<ProductState>(__db) {
      @Override
      public String createQuery() {
        // Same columns and order as the ABORT form; only the conflict policy differs.
        return "INSERT OR REPLACE INTO `product_state`(`product_id`,`product_name`,`display_func_name`,`display_html`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProductState value) {
        if (value.productId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.productId);
        }
        if (value.productName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.productName);
        }
        if (value.displayFuncName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.displayFuncName);
        }
        if (value.displayHtml == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.displayHtml);
        }
      }
    };
    this.__insertionAdapterOfProductState_2 = new EntityInsertionAdapter<ProductState>(__db) {
      @Override
      public String createQuery() {
        // Same columns and order as the ABORT form; only the conflict policy differs.
        return "INSERT OR IGNORE INTO `product_state`(`product_id`,`product_name`,`display_func_name`,`display_html`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProductState value) {
        if (value.productId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.productId);
        }
        if (value.productName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.productName);
        }
        if (value.displayFuncName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.displayFuncName);
        }
        if (value.displayHtml == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.displayHtml);
        }
      }
    };
    this.__deletionAdapterOfProductState = new EntityDeletionOrUpdateAdapter<ProductState>(__db) {
      @Override
      public String createQuery() {
        // Deletion keys only on product_id; the other fields of the passed entity are ignored.
        return "DELETE FROM `product_state` WHERE `product_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProductState value) {
        if (value.productId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.productId);
        }
      }
    };
    this.__updateAdapterOfProductState = new EntityDeletionOrUpdateAdapter<ProductState>(__db) {
      @Override
      public String createQuery() {
        // product_id is both set and used in WHERE from the same field, so an update can never
        // change a row's key. An entity with a new id simply matches nothing.
        return "UPDATE OR ABORT `product_state` SET `product_id` = ?,`product_name` = ?,`display_func_name` = ?,`display_html` = ? WHERE `product_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProductState value) {
        if (value.productId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.productId);
        }
        if (value.productName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.productName);
        }
        if (value.displayFuncName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.displayFuncName);
        }
        if (value.displayHtml == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.displayHtml);
        }
        // Slot 5 feeds the WHERE clause and must mirror slot 1. A null id matches no row because
        // NULL = NULL is not true.
        if (value.productId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.productId);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM product_state";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ProductState object) {
    // Without setTransactionSuccessful, endTransaction rolls back. An exception from the adapter
    // skips that call, so a failed insert leaves no partial writes.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfProductState.insertAndReturnId(object);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final ProductState... object) {
    __db.beginTransaction();
    try {
      // All rows go in one transaction. Under ABORT a conflict on any row throws and rolls back
      // the whole batch. The returned ids line up with the input order.
      long[] _result = __insertionAdapterOfProductState.insertAndReturnIdsArray(object);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<ProductState> list) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfProductState.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOrReplace(final ProductState object) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfProductState_1.insertAndReturnId(object);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrReplace(final ProductState... object) {
    __db.beginTransaction();
    try {
      // REPLACE deletes a row that conflicts and inserts the new one, so the returned rowid can
      // differ from the old row's.
      long[] _result = __insertionAdapterOfProductState_1.insertAndReturnIdsArray(object);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrReplace(final List<ProductState> list) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfProductState_1.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOrIgnore(final ProductState object) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfProductState_2.insertAndReturnId(object);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrIgnore(final ProductState... object) {
    __db.beginTransaction();
    try {
      // IGNORE skips conflicting rows without error. Their slot in the returned array holds -1
      // rather than a rowid.
      long[] _result = __insertionAdapterOfProductState_2.insertAndReturnIdsArray(object);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertOrIgnore(final List<ProductState> list) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfProductState_2.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final ProductState object) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfProductState.handle(object);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final ProductState... object) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Sums the rows deleted across all elements; entities with no matching product_id add 0.
      _total +=__deletionAdapterOfProductState.handleMultiple(object);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final List<ProductState> list) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfProductState.handleMultiple(list);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ProductState object) {
    __db.beginTransaction();
    try {
      __updateAdapterOfProductState.handle(object);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ProductState... object) {
    __db.beginTransaction();
    try {
      // The affected-row count is discarded; an entity with no matching row is silently left
      // unchanged.
      __updateAdapterOfProductState.handleMultiple(object);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<ProductState> list) {
    __db.beginTransaction();
    try {
      __updateAdapterOfProductState.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired outside the transaction and released in finally after the
    // transaction ends, so it returns to reuse even when the delete throws.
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
  public LiveData<ProductState> getLiveProductStateById(final String productId) {
    final String _sql = "SELECT * FROM product_state where product_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Binding null makes "product_id == NULL", which is never true, so a null id always yields no
    // row.
    if (productId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, productId);
    }
    return new ComputableLiveData<ProductState>() {
      private Observer _observer;

      @Override
      protected ProductState compute() {
        if (_observer == null) {
          _observer = new Observer("product_state") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any write to product_state, even to rows with other ids, marks this LiveData stale
              // and triggers a fresh query.
              invalidate();
            }
          };
          // Registered lazily on the first compute so the observer exists only once the LiveData
          // is active. A weak reference lets the tracker drop it when this LiveData is collected,
          // so no explicit removal is needed.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
          final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("product_name");
          final int _cursorIndexOfDisplayFuncName = _cursor.getColumnIndexOrThrow("display_func_name");
          final int _cursorIndexOfDisplayHtml = _cursor.getColumnIndexOrThrow("display_html");
          final ProductState _result;
          if(_cursor.moveToFirst()) {
            final String _tmpProductId;
            _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            final String _tmpProductName;
            _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
            final String _tmpDisplayFuncName;
            _tmpDisplayFuncName = _cursor.getString(_cursorIndexOfDisplayFuncName);
            final String _tmpDisplayHtml;
            _tmpDisplayHtml = _cursor.getString(_cursorIndexOfDisplayHtml);
            _result = new ProductState(_tmpProductId,_tmpProductName,_tmpDisplayFuncName,_tmpDisplayHtml);
          } else {
            // No row for the id yields null rather than an exception; observers see null until a
            // matching row is inserted.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is held for the LiveData's whole life because every recompute reruns it.
      // It goes back to the pool only when this object is collected, never after a single compute.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public ProductState getProductStateById(final String productId) {
    final String _sql = "SELECT * FROM product_state where product_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (productId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, productId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
      final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("product_name");
      final int _cursorIndexOfDisplayFuncName = _cursor.getColumnIndexOrThrow("display_func_name");
      final int _cursorIndexOfDisplayHtml = _cursor.getColumnIndexOrThrow("display_html");
      final ProductState _result;
      // Only the first row is read; product_id is the key used for delete and update, so at most
      // one is expected.
      if(_cursor.moveToFirst()) {
        final String _tmpProductId;
        _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        final String _tmpProductName;
        _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
        final String _tmpDisplayFuncName;
        _tmpDisplayFuncName = _cursor.getString(_cursorIndexOfDisplayFuncName);
        final String _tmpDisplayHtml;
        _tmpDisplayHtml = _cursor.getString(_cursorIndexOfDisplayHtml);
        _result = new ProductState(_tmpProductId,_tmpProductName,_tmpDisplayFuncName,_tmpDisplayHtml);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released only after the cursor is closed, because the statement backs that cursor.
      _statement.release();
    }
  }

  @Override
  public List<ProductState> getProductStateListByIds(final List<String> productIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM product_state where product_id IN (");
    final int _inputSize = productIds.size();
    // One "?" is appended per id, so the bind loop below must cover exactly productIds.size()
    // slots. For three ids the clause reads IN (?,?,?) with arguments 1 to 3. An empty list gives
    // IN (), which SQLite accepts and matches nothing.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : productIds) {
      // A null id is bound as NULL, and NULL never equals anything in IN, so that slot matches no
      // row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      // Bind slots are 1-based, so the index starts at 1 and advances once per element, null ones
      // included.
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
      final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("product_name");
      final int _cursorIndexOfDisplayFuncName = _cursor.getColumnIndexOrThrow("display_func_name");
      final int _cursorIndexOfDisplayHtml = _cursor.getColumnIndexOrThrow("display_html");
      // Result order follows the cursor, not the order of productIds; ids with no row are simply
      // absent.
      final List<ProductState> _result = new ArrayList<ProductState>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProductState _item_1;
        final String _tmpProductId;
        _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        final String _tmpProductName;
        _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
        final String _tmpDisplayFuncName;
        _tmpDisplayFuncName = _cursor.getString(_cursorIndexOfDisplayFuncName);
        final String _tmpDisplayHtml;
        _tmpDisplayHtml = _cursor.getString(_cursorIndexOfDisplayHtml);
        _item_1 = new ProductState(_tmpProductId,_tmpProductName,_tmpDisplayFuncName,_tmpDisplayHtml);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<ProductState>> getLiveProductStateListByIds(final List<String> productIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM product_state where product_id IN (");
    final int _inputSize = productIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : productIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    return new ComputableLiveData<List<ProductState>>() {
      private Observer _observer;

      @Override
      protected List<ProductState> compute() {
        if (_observer == null) {
          _observer = new Observer("product_state") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
          final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("product_name");
          final int _cursorIndexOfDisplayFuncName = _cursor.getColumnIndexOrThrow("display_func_name");
          final int _cursorIndexOfDisplayHtml = _cursor.getColumnIndexOrThrow("display_html");
          final List<ProductState> _result = new ArrayList<ProductState>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ProductState _item_1;
            final String _tmpProductId;
            _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            final String _tmpProductName;
            _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
            final String _tmpDisplayFuncName;
            _tmpDisplayFuncName = _cursor.getString(_cursorIndexOfDisplayFuncName);
            final String _tmpDisplayHtml;
            _tmpDisplayHtml = _cursor.getString(_cursorIndexOfDisplayHtml);
            _item_1 = new ProductState(_tmpProductId,_tmpProductName,_tmpDisplayFuncName,_tmpDisplayHtml);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<ProductStateAndProduct>> getLiveProductStateAndProductListByIds(
      final List<String> productIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The outer join keeps a product_state row even without a match in products; the products
    // columns then read as null. The products name is aliased so it cannot clash with
    // product_state.product_name in the cursor.
    _stringBuilder.append("SELECT product_state.*, products.product_type, products.product_name as product_name_from_products, products.module_name, products.networkType, products.product_alias FROM product_state LEFT OUTER JOIN products ON product_state.product_id = products.product_id WHERE product_state.product_id IN (");
    final int _inputSize = productIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : productIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    return new ComputableLiveData<List<ProductStateAndProduct>>() {
      private Observer _observer;

      @Override
      protected List<ProductStateAndProduct> compute() {
        if (_observer == null) {
          // Both tables are watched because the result mixes columns from each; a change to
          // products alone must also refresh the list.
          _observer = new Observer("product_state","products") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
          // With the alias above, "product_name" resolves to the product_state column, not the
          // products one.
          final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("product_name");
          final int _cursorIndexOfDisplayFuncName = _cursor.getColumnIndexOrThrow("display_func_name");
          final int _cursorIndexOfDisplayHtml = _cursor.getColumnIndexOrThrow("display_html");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("product_type");
          final int _cursorIndexOfProductNameFromProducts = _cursor.getColumnIndexOrThrow("product_name_from_products");
          final int _cursorIndexOfModuleName = _cursor.getColumnIndexOrThrow("module_name");
          final int _cursorIndexOfNetworkType = _cursor.getColumnIndexOrThrow("networkType");
          final int _cursorIndexOfAlias = _cursor.getColumnIndexOrThrow("product_alias");
          final List<ProductStateAndProduct> _result = new ArrayList<ProductStateAndProduct>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ProductStateAndProduct _item_1;
            _item_1 = new ProductStateAndProduct();
            _item_1.productId = _cursor.getString(_cursorIndexOfProductId);
            _item_1.productName = _cursor.getString(_cursorIndexOfProductName);
            _item_1.displayFuncName = _cursor.getString(_cursorIndexOfDisplayFuncName);
            _item_1.displayHtml = _cursor.getString(_cursorIndexOfDisplayHtml);
            _item_1.type = _cursor.getString(_cursorIndexOfType);
            _item_1.productNameFromProducts = _cursor.getString(_cursorIndexOfProductNameFromProducts);
            _item_1.moduleName = _cursor.getString(_cursorIndexOfModuleName);
            _item_1.networkType = _cursor.getString(_cursorIndexOfNetworkType);
            _item_1.alias = _cursor.getString(_cursorIndexOfAlias);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }
}
