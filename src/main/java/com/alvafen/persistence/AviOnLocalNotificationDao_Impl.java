/*
 * Maps AviOnLocalNotification objects to rows of local_notification and back. One
 * AviOnLocalNotificationConverter turns code, level, action, status, target and targets into
 * column values and back again. The constructor prepares reusable insert, delete-by-id and update
 * adapters plus two shared delete statements, and each write method wraps one statement in a
 * database transaction so the invalidation tracker learns the table changed. Read methods bind
 * arguments into a pooled RoomSQLiteQuery, map cursor columns by name and release the query when
 * done, except queryAllNotifications, which hands its query to a LiveData that re-runs it whenever
 * local_notification is invalidated.
 */
package com.alvafen.persistence;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationConverter;
import com.alvafen.domain.AviOnLocalNotificationLevel;
import com.alvafen.domain.AviOnLocalNotificationStatus;
import com.alvafen.domain.TargetItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class AviOnLocalNotificationDao_Impl implements AviOnLocalNotificationDao {
    /**
     * The database these statements run on; it also supplies transactions and the invalidation
     * tracker.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<AviOnLocalNotification> __insertionAdapterOfAviOnLocalNotification;

    /**
     * A single converter instance shared by every bind and every read in this class.
     */
    private final AviOnLocalNotificationConverter __aviOnLocalNotificationConverter = new AviOnLocalNotificationConverter();

    private final EntityDeletionOrUpdateAdapter<AviOnLocalNotification> __deletionAdapterOfAviOnLocalNotification;

    private final EntityDeletionOrUpdateAdapter<AviOnLocalNotification> __updateAdapterOfAviOnLocalNotification;

    /**
     * Shared statements are compiled once and reused, so every acquire must be paired with a
     * release, as the finally blocks below do.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteForTarget;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public AviOnLocalNotificationDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // The adapter compiles the INSERT once and calls bind for each entity it writes.
        this.__insertionAdapterOfAviOnLocalNotification = new EntityInsertionAdapter<AviOnLocalNotification>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next
                // AUTOINCREMENT value. For example, id 0 inserts as a fresh row, while id 7 is
                // stored as 7, and if 7 already exists OR ABORT fails the insert.
                return "INSERT OR ABORT INTO `local_notification` (`id`,`aviId`,`locationId`,`code`,`level`,`action`,`status`,`target`,`targets`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AviOnLocalNotification value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getAviId());
                stmt.bindLong(3, value.getLocationId());
                // The nine parameters follow the column order of the INSERT. A null converter
                // result binds SQL NULL, which the NOT NULL columns code, level, action, status
                // and target reject, aborting the statement; only targets accepts NULL.
                final Integer _tmp;
                _tmp = __aviOnLocalNotificationConverter.toInt(value.getCode());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
                final String _tmp_1;
                _tmp_1 = __aviOnLocalNotificationConverter.toString(value.getLevel());
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp_1);
                }
                final String _tmp_2;
                _tmp_2 = __aviOnLocalNotificationConverter.toString(value.getAction());
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp_2);
                }
                final String _tmp_3;
                _tmp_3 = __aviOnLocalNotificationConverter.toString(value.getStatus());
                if (_tmp_3 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _tmp_3);
                }
                final String _tmp_4;
                _tmp_4 = __aviOnLocalNotificationConverter.toString(value.getTarget());
                if (_tmp_4 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp_4);
                }
                final String _tmp_5;
                _tmp_5 = __aviOnLocalNotificationConverter.toString(value.getTargets());
                if (_tmp_5 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_5);
                }
            }
        };
        this.__deletionAdapterOfAviOnLocalNotification = new EntityDeletionOrUpdateAdapter<AviOnLocalNotification>(__db) {
            @Override
            public String createQuery() {
                // Matches on id alone, so only the entity's id is bound and its other fields play
                // no part.
                return "DELETE FROM `local_notification` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AviOnLocalNotification value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfAviOnLocalNotification = new EntityDeletionOrUpdateAdapter<AviOnLocalNotification>(__db) {
            @Override
            public String createQuery() {
                // Rewrites every column of the row whose id equals the entity's id. If no stored
                // row has that id, nothing is updated.
                return "UPDATE OR ABORT `local_notification` SET `id` = ?,`aviId` = ?,`locationId` = ?,`code` = ?,`level` = ?,`action` = ?,`status` = ?,`target` = ?,`targets` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AviOnLocalNotification value) {
                // Parameters 1 to 9 bind exactly as in the insertion adapter, including the null
                // handling.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getAviId());
                stmt.bindLong(3, value.getLocationId());
                final Integer _tmp;
                _tmp = __aviOnLocalNotificationConverter.toInt(value.getCode());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
                final String _tmp_1;
                _tmp_1 = __aviOnLocalNotificationConverter.toString(value.getLevel());
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp_1);
                }
                final String _tmp_2;
                _tmp_2 = __aviOnLocalNotificationConverter.toString(value.getAction());
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp_2);
                }
                final String _tmp_3;
                _tmp_3 = __aviOnLocalNotificationConverter.toString(value.getStatus());
                if (_tmp_3 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _tmp_3);
                }
                final String _tmp_4;
                _tmp_4 = __aviOnLocalNotificationConverter.toString(value.getTarget());
                if (_tmp_4 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp_4);
                }
                final String _tmp_5;
                _tmp_5 = __aviOnLocalNotificationConverter.toString(value.getTargets());
                if (_tmp_5 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_5);
                }
                // Parameter 10 is the WHERE id. Because parameter 1 sets id to the same value, the
                // primary key stays unchanged.
                stmt.bindLong(10, value.getId());
            }
        };
        this.__preparedStmtOfDeleteForTarget = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // target is compared in the converter's string form, so the argument must convert
                // to the same text that was stored.
                final String _query = "DELETE FROM local_notification WHERE target = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM local_notification";
                return _query;
            }
        };
    }

    @Override
    public int countNotifications(long locationId) {
        // Counts rows at this location whose status text is the literal 'created'; rows with any
        // other status are not counted.
        final String _sql = "SELECT COUNT(*) FROM local_notification WHERE locationId = ? AND status = 'created'";
        // Takes a pooled query sized for one argument; it is handed back in the finally below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, locationId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) always yields exactly one row, so the 0 branch only guards against an empty
            // cursor.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query returned in finally, so a failing read
            // still frees both.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is taken before the transaction and released in finally after the
        // transaction ends, on success and on failure alike.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Removes every row. Ending the transaction afterwards lets the invalidation tracker
            // see the change and refresh observers such as the LiveData from
            // queryAllNotifications.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void deleteForTarget(TargetItem target) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForTarget.acquire();
        int _argIndex = 1;
        final String _tmp;
        _tmp = __aviOnLocalNotificationConverter.toString(target);
        // A null string binds SQL NULL, and target = NULL is never true in SQL, so nothing is
        // deleted in that case.
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteForTarget.release(_stmt);
        }
    }

    @Override
    public LiveData<List<AviOnLocalNotification>> queryAllNotifications(long locationId) {
        // Returns the newest rows first by descending id, limited to 'created' rows at the given
        // location.
        final String _sql = "SELECT * FROM local_notification WHERE locationId = ? AND status = 'created' ORDER BY id DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, locationId);
        // The LiveData watches local_notification and runs the callable again after each change to
        // it, producing a new list. For that reason the bound statement is kept for every re-run
        // instead of being released after a single read.
        return __db.getInvalidationTracker().createLiveData(new String[]{"local_notification"}, false, new Callable<List<AviOnLocalNotification>>() {
            @Override
            public List<AviOnLocalNotification> call() throws Exception {
                final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are looked up by name on each run, so the order of the SELECT
                    // * columns does not matter; a missing column throws.
                    final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfAviId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "aviId");
                    final int _cursorIndexOfLocationId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
                    final int _cursorIndexOfCode = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "code");
                    final int _cursorIndexOfLevel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "level");
                    final int _cursorIndexOfAction = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action");
                    final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfTarget = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "target");
                    final int _cursorIndexOfTargets = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "targets");
                    // getCount sizes the list up front. An empty result gives an empty list, never
                    // null.
                    final List<AviOnLocalNotification> _result = new ArrayList<AviOnLocalNotification>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final long _tmpAviId;
                        _tmpAviId = _cursor.getLong(_cursorIndexOfAviId);
                        final long _tmpLocationId;
                        _tmpLocationId = _cursor.getLong(_cursorIndexOfLocationId);
                        final Integer _tmpCode;
                        // code is checked for NULL first because getInt cannot signal a NULL; in
                        // that case the converter receives null.
                        if (_cursor.isNull(_cursorIndexOfCode)) {
                            _tmpCode = null;
                        } else {
                            _tmpCode = _cursor.getInt(_cursorIndexOfCode);
                        }
                        final AviOnLocalNotificationCode _tmpCode_1;
                        _tmpCode_1 = __aviOnLocalNotificationConverter.toAviOnLocalNotificationCode(_tmpCode);
                        final String _tmpLevel;
                        // Each text column goes to its converter exactly as read, and a NULL
                        // targets value arrives as null.
                        _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
                        final AviOnLocalNotificationLevel _tmpLevel_1;
                        _tmpLevel_1 = __aviOnLocalNotificationConverter.toAviOnLocalNotificationLevel(_tmpLevel);
                        final String _tmpAction;
                        _tmpAction = _cursor.getString(_cursorIndexOfAction);
                        final Map<String, String> _tmpAction_1;
                        _tmpAction_1 = __aviOnLocalNotificationConverter.toMap(_tmpAction);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        final AviOnLocalNotificationStatus _tmpStatus_1;
                        _tmpStatus_1 = __aviOnLocalNotificationConverter.toAviOnLocalNotificationStatus(_tmpStatus);
                        final String _tmpTarget;
                        _tmpTarget = _cursor.getString(_cursorIndexOfTarget);
                        final TargetItem _tmpTarget_1;
                        _tmpTarget_1 = __aviOnLocalNotificationConverter.toTargetItem(_tmpTarget);
                        final String _tmpTargets;
                        _tmpTargets = _cursor.getString(_cursorIndexOfTargets);
                        final List<TargetItem> _tmpTargets_1;
                        _tmpTargets_1 = __aviOnLocalNotificationConverter.toTargetItemList(_tmpTargets);
                        // The arguments follow the entity constructor's order, and every value has
                        // already been converted back from its column form.
                        _result.add(new AviOnLocalNotification(_tmpId, _tmpAviId, _tmpLocationId, _tmpCode_1, _tmpLevel_1, _tmpAction_1, _tmpStatus_1, _tmpTarget_1, _tmpTargets_1));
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
        });
    }

    @Override
    public AviOnLocalNotification queryNotificationByAviId(long aviId, long locationId) {
        // There is no status filter and no ORDER BY, so when several rows match this avi and
        // location, SQLite decides which one LIMIT 1 returns.
        final String _sql = "SELECT * FROM local_notification WHERE aviId = ? AND locationId = ? LIMIT 1";
        // Two arguments are bound by position: 1 is aviId and 2 is locationId.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, aviId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, locationId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAviId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "aviId");
            final int _cursorIndexOfLocationId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
            final int _cursorIndexOfCode = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            final int _cursorIndexOfLevel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "level");
            final int _cursorIndexOfAction = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfTarget = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "target");
            final int _cursorIndexOfTargets = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "targets");
            final AviOnLocalNotification _result;
            // If moveToFirst is false there is no matching row, and the method returns null
            // instead of throwing.
            if (_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final long _tmpAviId;
                _tmpAviId = _cursor.getLong(_cursorIndexOfAviId);
                final long _tmpLocationId;
                _tmpLocationId = _cursor.getLong(_cursorIndexOfLocationId);
                final Integer _tmpCode;
                if (_cursor.isNull(_cursorIndexOfCode)) {
                    _tmpCode = null;
                } else {
                    _tmpCode = _cursor.getInt(_cursorIndexOfCode);
                }
                final AviOnLocalNotificationCode _tmpCode_1;
                _tmpCode_1 = __aviOnLocalNotificationConverter.toAviOnLocalNotificationCode(_tmpCode);
                final String _tmpLevel;
                _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
                final AviOnLocalNotificationLevel _tmpLevel_1;
                _tmpLevel_1 = __aviOnLocalNotificationConverter.toAviOnLocalNotificationLevel(_tmpLevel);
                final String _tmpAction;
                _tmpAction = _cursor.getString(_cursorIndexOfAction);
                final Map<String, String> _tmpAction_1;
                _tmpAction_1 = __aviOnLocalNotificationConverter.toMap(_tmpAction);
                final String _tmpStatus;
                _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                final AviOnLocalNotificationStatus _tmpStatus_1;
                _tmpStatus_1 = __aviOnLocalNotificationConverter.toAviOnLocalNotificationStatus(_tmpStatus);
                final String _tmpTarget;
                _tmpTarget = _cursor.getString(_cursorIndexOfTarget);
                final TargetItem _tmpTarget_1;
                _tmpTarget_1 = __aviOnLocalNotificationConverter.toTargetItem(_tmpTarget);
                final String _tmpTargets;
                _tmpTargets = _cursor.getString(_cursorIndexOfTargets);
                final List<TargetItem> _tmpTargets_1;
                _tmpTargets_1 = __aviOnLocalNotificationConverter.toTargetItemList(_tmpTargets);
                _result = new AviOnLocalNotification(_tmpId, _tmpAviId, _tmpLocationId, _tmpCode_1, _tmpLevel_1, _tmpAction_1, _tmpStatus_1, _tmpTarget_1, _tmpTargets_1);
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
    public AviOnLocalNotification queryNotificationByCodeAndTarget(int code, TargetItem target) {
        // Only 'created' rows match. target is bound in its converter string form; a null
        // conversion binds NULL, which matches no row, so the result is then null.
        final String _sql = "SELECT * FROM local_notification WHERE code = ? AND target = ? AND status = 'created' LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // code is compared as the raw integer, so the caller's int must equal the number the
        // converter stored for the wanted code.
        _statement.bindLong(_argIndex, code);
        _argIndex = 2;
        final String _tmp;
        _tmp = __aviOnLocalNotificationConverter.toString(target);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, _tmp);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAviId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "aviId");
            final int _cursorIndexOfLocationId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
            final int _cursorIndexOfCode = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            final int _cursorIndexOfLevel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "level");
            final int _cursorIndexOfAction = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfTarget = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "target");
            final int _cursorIndexOfTargets = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "targets");
            final AviOnLocalNotification _result;
            if (_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final long _tmpAviId;
                _tmpAviId = _cursor.getLong(_cursorIndexOfAviId);
                final long _tmpLocationId;
                _tmpLocationId = _cursor.getLong(_cursorIndexOfLocationId);
                final Integer _tmpCode;
                if (_cursor.isNull(_cursorIndexOfCode)) {
                    _tmpCode = null;
                } else {
                    _tmpCode = _cursor.getInt(_cursorIndexOfCode);
                }
                final AviOnLocalNotificationCode _tmpCode_1;
                _tmpCode_1 = __aviOnLocalNotificationConverter.toAviOnLocalNotificationCode(_tmpCode);
                final String _tmpLevel;
                _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
                final AviOnLocalNotificationLevel _tmpLevel_1;
                _tmpLevel_1 = __aviOnLocalNotificationConverter.toAviOnLocalNotificationLevel(_tmpLevel);
                final String _tmpAction;
                _tmpAction = _cursor.getString(_cursorIndexOfAction);
                final Map<String, String> _tmpAction_1;
                _tmpAction_1 = __aviOnLocalNotificationConverter.toMap(_tmpAction);
                final String _tmpStatus;
                _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                final AviOnLocalNotificationStatus _tmpStatus_1;
                _tmpStatus_1 = __aviOnLocalNotificationConverter.toAviOnLocalNotificationStatus(_tmpStatus);
                final String _tmpTarget;
                _tmpTarget = _cursor.getString(_cursorIndexOfTarget);
                final TargetItem _tmpTarget_1;
                _tmpTarget_1 = __aviOnLocalNotificationConverter.toTargetItem(_tmpTarget);
                final String _tmpTargets;
                _tmpTargets = _cursor.getString(_cursorIndexOfTargets);
                final List<TargetItem> _tmpTargets_1;
                _tmpTargets_1 = __aviOnLocalNotificationConverter.toTargetItemList(_tmpTargets);
                _result = new AviOnLocalNotification(_tmpId, _tmpAviId, _tmpLocationId, _tmpCode_1, _tmpLevel_1, _tmpAction_1, _tmpStatus_1, _tmpTarget_1, _tmpTargets_1);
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
     * A single insert inside a transaction. An OR ABORT conflict throws out of insert, which skips
     * setTransactionSuccessful, so endTransaction rolls the transaction back.
     */
    @Override
    public void insert(AviOnLocalNotification notification) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfAviOnLocalNotification.insert(notification);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * handle binds only the id, so deleting a notification whose id is not stored changes nothing.
     */
    @Override
    public void delete(AviOnLocalNotification notification) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfAviOnLocalNotification.handle(notification);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Updates the row carrying the entity's id. A failure skips setTransactionSuccessful and rolls
     * back through endTransaction, as in insert.
     */
    @Override
    public void update(AviOnLocalNotification notification) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfAviOnLocalNotification.handle(notification);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
