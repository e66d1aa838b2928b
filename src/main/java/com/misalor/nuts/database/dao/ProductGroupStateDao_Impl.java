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
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.misalor.nuts.database.entities.ProductGroupState;
import com.misalor.nuts.database.entities.ProductStateAndProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room-style implementation of ProductGroupStateDao over the product_group_state table. Every
 * write runs inside its own transaction, and every query maps rows back by column name rather than
 * by position.
 */
public class ProductGroupStateDao_Impl extends ProductGroupStateDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfProductGroupState;
    private final EntityInsertionAdapter __insertionAdapterOfProductGroupState_1;
    private final EntityInsertionAdapter __insertionAdapterOfProductGroupState_2;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfProductGroupState;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfProductGroupState;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ProductGroupStateDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfProductGroupState = new EntityInsertionAdapter<ProductGroupState>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid. For
                // example, an unsaved entity with id 0 gets the next free id, while id 7 is
                // inserted as 7. With ABORT, inserting an id that already exists throws instead of
                // overwriting.
                return "INSERT OR ABORT INTO `product_group_state`(`id`,`group_id`,`product_name`,`display_func_name`,`display_html`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProductGroupState value) {
                stmt.bindLong(1, value.id);
                if (value.group_id == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.group_id);
                }
                if (value.productName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.productName);
                }
                if (value.displayFuncName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.displayFuncName);
                }
                if (value.displayHtml == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.displayHtml);
                }
            }
        };
        this.__insertionAdapterOfProductGroupState_1 = new EntityInsertionAdapter<ProductGroupState>(__db) {
            @Override
            public String createQuery() {
                // Same binding as the ABORT adapter. An existing row with the same id is removed
                // and replaced, so any column left null in the entity becomes NULL in the table.
                return "INSERT OR REPLACE INTO `product_group_state`(`id`,`group_id`,`product_name`,`display_func_name`,`display_html`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProductGroupState value) {
                stmt.bindLong(1, value.id);
                if (value.group_id == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.group_id);
                }
                if (value.productName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.productName);
                }
                if (value.displayFuncName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.displayFuncName);
                }
                if (value.displayHtml == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.displayHtml);
                }
            }
        };
        this.__insertionAdapterOfProductGroupState_2 = new EntityInsertionAdapter<ProductGroupState>(__db) {
            @Override
            public String createQuery() {
                // Rows whose id already exists are skipped without error. For a skipped row the
                // returned id is the one SQLite reports for a statement that inserted nothing, not
                // the existing row's id.
                return "INSERT OR IGNORE INTO `product_group_state`(`id`,`group_id`,`product_name`,`display_func_name`,`display_html`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProductGroupState value) {
                stmt.bindLong(1, value.id);
                if (value.group_id == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.group_id);
                }
                if (value.productName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.productName);
                }
                if (value.displayFuncName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.displayFuncName);
                }
                if (value.displayHtml == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.displayHtml);
                }
            }
        };
        this.__deletionAdapterOfProductGroupState = new EntityDeletionOrUpdateAdapter<ProductGroupState>(__db) {
            @Override
            public String createQuery() {
                // Deletion matches only on id. The other fields of the passed entity are ignored,
                // so an entity with id 0 deletes nothing unless a row with id 0 exists.
                return "DELETE FROM `product_group_state` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProductGroupState value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfProductGroupState = new EntityDeletionOrUpdateAdapter<ProductGroupState>(__db) {
            @Override
            public String createQuery() {
                // The id is bound twice, once as the new value and once in WHERE, so an update can
                // never move a row to another id. A row whose id is not in the table is left
                // unchanged and causes no error.
                return "UPDATE OR ABORT `product_group_state` SET `id` = ?,`group_id` = ?,`product_name` = ?,`display_func_name` = ?,`display_html` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProductGroupState value) {
                stmt.bindLong(1, value.id);
                if (value.group_id == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.group_id);
                }
                if (value.productName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.productName);
                }
                if (value.displayFuncName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.displayFuncName);
                }
                if (value.displayHtml == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.displayHtml);
                }
                // The sixth parameter is the WHERE id and must match the key bound in the first
                // parameter.
                stmt.bindLong(6, value.id);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no parameters, so one compiled statement can be shared across calls through
                // acquire and release.
                String _query = "DELETE FROM product_group_state";
                return _query;
            }
        };
    }

    /**
     * Returns the new row id. A duplicate id throws, and the transaction is then rolled back
     * because setTransactionSuccessful is never reached.
     */
    @Override
    public long insert(ProductGroupState state) {
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfProductGroupState.insertAndReturnId(state);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * All rows go in within one transaction, so a failure on any one of them undoes the whole
     * batch. The result array is in the same order as the input.
     */
    @Override
    public long[] insert(ProductGroupState... state) {
        __db.beginTransaction();
        try {
            long[] _result = __insertionAdapterOfProductGroupState.insertAndReturnIdsArray(state);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long[] insert(List<ProductGroupState> stateList) {
        __db.beginTransaction();
        try {
            long[] _result = __insertionAdapterOfProductGroupState.insertAndReturnIdsArray(stateList);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Replaces on id conflict. The returned id is the row id of the row just written.
     */
    @Override
    public long insertOrReplace(ProductGroupState state) {
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfProductGroupState_1.insertAndReturnId(state);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long[] insertOrReplace(ProductGroupState... state) {
        __db.beginTransaction();
        try {
            long[] _result = __insertionAdapterOfProductGroupState_1.insertAndReturnIdsArray(state);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long[] insertOrReplace(List<ProductGroupState> stateList) {
        __db.beginTransaction();
        try {
            long[] _result = __insertionAdapterOfProductGroupState_1.insertAndReturnIdsArray(stateList);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Conflicting rows are skipped silently, and the rest of the batch still commits.
     */
    @Override
    public long insertOrIgnore(ProductGroupState state) {
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfProductGroupState_2.insertAndReturnId(state);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long[] insertOrIgnore(ProductGroupState... state) {
        __db.beginTransaction();
        try {
            long[] _result = __insertionAdapterOfProductGroupState_2.insertAndReturnIdsArray(state);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long[] insertOrIgnore(List<ProductGroupState> stateList) {
        __db.beginTransaction();
        try {
            long[] _result = __insertionAdapterOfProductGroupState_2.insertAndReturnIdsArray(stateList);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns the number of rows removed: 0 if no row has this id, otherwise 1.
     */
    @Override
    public int delete(ProductGroupState state) {
        int _total = 0;
        __db.beginTransaction();
        try {
            _total += __deletionAdapterOfProductGroupState.handle(state);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int delete(ProductGroupState... state) {
        int _total = 0;
        __db.beginTransaction();
        try {
            _total += __deletionAdapterOfProductGroupState.handleMultiple(state);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int delete(List<ProductGroupState> stateList) {
        int _total = 0;
        __db.beginTransaction();
        try {
            _total += __deletionAdapterOfProductGroupState.handleMultiple(stateList);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * The number of affected rows is discarded, so a missing row cannot be told apart from a
     * successful update.
     */
    @Override
    public void update(ProductGroupState state) {
        __db.beginTransaction();
        try {
            __updateAdapterOfProductGroupState.handle(state);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(ProductGroupState... state) {
        __db.beginTransaction();
        try {
            __updateAdapterOfProductGroupState.handleMultiple(state);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(List<ProductGroupState> stateList) {
        __db.beginTransaction();
        try {
            __updateAdapterOfProductGroupState.handleMultiple(stateList);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * The statement is acquired before the transaction begins and released in finally after it
     * ends, so it is returned even when the delete throws.
     */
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

    /**
     * Reads the first row whose group_id matches and emits null when none does. A null groupId
     * binds NULL, and "== NULL" matches no row, so it always yields null.
     */
    @Override
    public LiveData<ProductGroupState> getLiveProductGroupStateById(String groupId) {
        final String _sql = "SELECT * FROM product_group_state where group_id == ?";
        // The query object lives as long as the LiveData. It is released only in finalize, not
        // after each compute, because compute runs again on every invalidation.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (groupId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, groupId);
        }
        return new ComputableLiveData<ProductGroupState>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected ProductGroupState compute() {
                // The observer is created lazily on the first compute and registered weakly, so it
                // does not keep this LiveData alive. Any write to product_group_state triggers
                // invalidate and a fresh query.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("product_group_state") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("group_id");
                    final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("product_name");
                    final int _cursorIndexOfDisplayFuncName = _cursor.getColumnIndexOrThrow("display_func_name");
                    final int _cursorIndexOfDisplayHtml = _cursor.getColumnIndexOrThrow("display_html");
                    final ProductGroupState _result;
                    // Only the first matching row is used; further rows with the same group_id are
                    // ignored.
                    if(_cursor.moveToFirst()) {
                        final String _tmpGroup_id;
                        _tmpGroup_id = _cursor.getString(_cursorIndexOfGroupId);
                        final String _tmpProductName;
                        _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
                        final String _tmpDisplayFuncName;
                        _tmpDisplayFuncName = _cursor.getString(_cursorIndexOfDisplayFuncName);
                        final String _tmpDisplayHtml;
                        _tmpDisplayHtml = _cursor.getString(_cursorIndexOfDisplayHtml);
                        // The constructor does not take id, so id is assigned afterwards from the
                        // cursor.
                        _result = new ProductGroupState(_tmpGroup_id,_tmpProductName,_tmpDisplayFuncName,_tmpDisplayHtml);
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

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Blocking version of the lookup above with the same null-on-miss rule. The query is released
     * in finally together with the cursor.
     */
    @Override
    public ProductGroupState getProductGroupStateById(String groupId) {
        final String _sql = "SELECT * FROM product_group_state where group_id == ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (groupId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, groupId);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("group_id");
            final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("product_name");
            final int _cursorIndexOfDisplayFuncName = _cursor.getColumnIndexOrThrow("display_func_name");
            final int _cursorIndexOfDisplayHtml = _cursor.getColumnIndexOrThrow("display_html");
            final ProductGroupState _result;
            if(_cursor.moveToFirst()) {
                final String _tmpGroup_id;
                _tmpGroup_id = _cursor.getString(_cursorIndexOfGroupId);
                final String _tmpProductName;
                _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
                final String _tmpDisplayFuncName;
                _tmpDisplayFuncName = _cursor.getString(_cursorIndexOfDisplayFuncName);
                final String _tmpDisplayHtml;
                _tmpDisplayHtml = _cursor.getString(_cursorIndexOfDisplayHtml);
                _result = new ProductGroupState(_tmpGroup_id,_tmpProductName,_tmpDisplayFuncName,_tmpDisplayHtml);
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

    /**
     * Builds one placeholder per id, for example 3 ids give "IN (?,?,?)". An empty list gives "IN
     * ()", and SQLite accepts that and returns no rows. A null list throws on size(). Null
     * elements bind NULL and match nothing.
     */
    @Override
    public List<ProductGroupState> getProductGroupStateListByIds(List<String> groupIds) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM product_group_state where group_id IN (");
        final int _inputSize = groupIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The argument count must equal the number of placeholders, which is why it is taken from
        // the same _inputSize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0 + _inputSize);
        int _argIndex = 1;
        for (String _item : groupIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("group_id");
            final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("product_name");
            final int _cursorIndexOfDisplayFuncName = _cursor.getColumnIndexOrThrow("display_func_name");
            final int _cursorIndexOfDisplayHtml = _cursor.getColumnIndexOrThrow("display_html");
            // Rows come back in whatever order SQLite produces them, not in the order of groupIds.
            final List<ProductGroupState> _result = new ArrayList<>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ProductGroupState _item_1;
                final String _tmpGroup_id;
                _tmpGroup_id = _cursor.getString(_cursorIndexOfGroupId);
                final String _tmpProductName;
                _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
                final String _tmpDisplayFuncName;
                _tmpDisplayFuncName = _cursor.getString(_cursorIndexOfDisplayFuncName);
                final String _tmpDisplayHtml;
                _tmpDisplayHtml = _cursor.getString(_cursorIndexOfDisplayHtml);
                _item_1 = new ProductGroupState(_tmpGroup_id,_tmpProductName,_tmpDisplayFuncName,_tmpDisplayHtml);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item_1.id = _tmpId;
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Live version of the list query. The id list is bound once, when the LiveData is created, so
     * later changes to groupIds have no effect.
     */
    @Override
    public LiveData<List<ProductGroupState>> getLiveProductGroupStateListByIds(
            List<String> groupIds) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM product_group_state where group_id IN (");
        final int _inputSize = groupIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0 + _inputSize);
        int _argIndex = 1;
        for (String _item : groupIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        return new ComputableLiveData<List<ProductGroupState>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ProductGroupState> compute() {
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("product_group_state") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("group_id");
                    final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("product_name");
                    final int _cursorIndexOfDisplayFuncName = _cursor.getColumnIndexOrThrow("display_func_name");
                    final int _cursorIndexOfDisplayHtml = _cursor.getColumnIndexOrThrow("display_html");
                    final List<ProductGroupState> _result = new ArrayList<ProductGroupState>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final ProductGroupState _item_1;
                        final String _tmpGroup_id;
                        _tmpGroup_id = _cursor.getString(_cursorIndexOfGroupId);
                        final String _tmpProductName;
                        _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
                        final String _tmpDisplayFuncName;
                        _tmpDisplayFuncName = _cursor.getString(_cursorIndexOfDisplayFuncName);
                        final String _tmpDisplayHtml;
                        _tmpDisplayHtml = _cursor.getString(_cursorIndexOfDisplayHtml);
                        _item_1 = new ProductGroupState(_tmpGroup_id,_tmpProductName,_tmpDisplayFuncName,_tmpDisplayHtml);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item_1.id = _tmpId;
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

    /**
     * LEFT OUTER JOIN keeps state rows that have no matching product_group. For such rows type,
     * moduleName and networkType read back as null.
     */
    @Override
    public LiveData<List<ProductStateAndProduct>> getLiveProductGroupStateAndProductListByIds(
            List<String> groupIds) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT product_group_state.*, product_group.product_type, product_group.module_name, product_group.networkType, product_group.alias FROM product_group_state LEFT OUTER JOIN product_group ON product_group_state.group_id = product_group.group_id WHERE product_group_state.group_id IN (");
        final int _inputSize = groupIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0 + _inputSize);
        int _argIndex = 1;
        for (String _item : groupIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        return new ComputableLiveData<List<ProductStateAndProduct>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ProductStateAndProduct> compute() {
                if (_observer == null) {
                    // Observes both tables, because a change to either one changes the joined
                    // result.
                    _observer = new InvalidationTracker.Observer("product_group_state", "product_group") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    // The id and alias columns are selected but not mapped into
                    // ProductStateAndProduct. Only the columns looked up here are read.
                    final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("group_id");
                    final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("product_name");
                    final int _cursorIndexOfDisplayFuncName = _cursor.getColumnIndexOrThrow("display_func_name");
                    final int _cursorIndexOfDisplayHtml = _cursor.getColumnIndexOrThrow("display_html");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("product_type");
                    final int _cursorIndexOfModuleName = _cursor.getColumnIndexOrThrow("module_name");
                    final int _cursorIndexOfNetworkType = _cursor.getColumnIndexOrThrow("networkType");
                    final List<ProductStateAndProduct> _result = new ArrayList<ProductStateAndProduct>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final ProductStateAndProduct _item_1;
                        _item_1 = new ProductStateAndProduct();
                        final String _tmpGroupId;
                        _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
                        _item_1.groupId = _tmpGroupId;
                        final String _tmpProductName;
                        _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
                        _item_1.productName = _tmpProductName;
                        final String _tmpDisplayFuncName;
                        _tmpDisplayFuncName = _cursor.getString(_cursorIndexOfDisplayFuncName);
                        _item_1.displayFuncName = _tmpDisplayFuncName;
                        final String _tmpDisplayHtml;
                        _tmpDisplayHtml = _cursor.getString(_cursorIndexOfDisplayHtml);
                        _item_1.displayHtml = _tmpDisplayHtml;
                        final String _tmpType;
                        _tmpType = _cursor.getString(_cursorIndexOfType);
                        _item_1.type = _tmpType;
                        final String _tmpModuleName;
                        _tmpModuleName = _cursor.getString(_cursorIndexOfModuleName);
                        _item_1.moduleName = _tmpModuleName;
                        final String _tmpNetworkType;
                        _tmpNetworkType = _cursor.getString(_cursorIndexOfNetworkType);
                        _item_1.networkType = _tmpNetworkType;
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
