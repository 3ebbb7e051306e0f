/*
 * Builds and opens, through Room, the SQLite database that holds the single local_notification
 * table. createOpenHelper wires a RoomOpenHelper delegate that creates, drops, validates and opens
 * the schema at version 2. createInvalidationTracker tells Room which table to watch so observers
 * refresh after writes. The DAO is created on first request and shared afterwards, and
 * clearAllTables empties the table and then compacts the file.
 */
package com.alvafen.persistence;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AviOnDatabase_Impl extends AviOnDatabase {
    /**
     * Lazily built DAO. It is volatile so that a thread which sees it non-null also sees the
     * object fully constructed by the thread that built it.
     */
    private volatile AviOnLocalNotificationDao _aviOnLocalNotificationDao;

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second null check
     * inside the lock stops two threads that both saw null from each building its own DAO.
     */
    @Override
    public AviOnLocalNotificationDao aviOnLocalNotificationDao() {
        if (_aviOnLocalNotificationDao != null) {
            return _aviOnLocalNotificationDao;
        } else {
            synchronized(this) {
                if(_aviOnLocalNotificationDao == null) {
                    _aviOnLocalNotificationDao = new AviOnLocalNotificationDao_Impl(this);
                }
                return _aviOnLocalNotificationDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the delete, checkpoint and VACUUM below
        // do disk work synchronously.
        super.assertNotMainThread();
        final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `local_notification`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs even when the delete throws, so the transaction is never left
            // open. The checkpoint then copies write-ahead log pages into the main file before
            // compaction.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction. If the caller already held an outer
            // transaction, the endTransaction above only closed a nested level, so the compaction
            // is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so both maps are empty and only
        // local_notification is tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_notification");
    }

    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
        // Delegate(2) fixes the schema version at 2. The hash strings passed after the delegate
        // let the helper compare the stored identity hash with the expected one on open.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `local_notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `aviId` INTEGER NOT NULL, `locationId` INTEGER NOT NULL, `code` INTEGER NOT NULL, `level` TEXT NOT NULL, `action` TEXT NOT NULL, `status` TEXT NOT NULL, `target` TEXT NOT NULL, `targets` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the identity hash, the same value passed to RoomOpenHelper below,
                // so a later open can tell whether the on-disk schema matches.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0f2ad118c20454194f3ac11a189a8ece')");
            }

            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Used for destructive migrations: the table is dropped and each registered
                // callback is told. The helper then recreates the tables.
                _db.execSQL("DROP TABLE IF EXISTS `local_notification`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // mDatabase is set and the invalidation tracker is initialised before user
                // callbacks run, so a callback that queries or writes already has change tracking.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Each Column is (name, type, notNull, primary-key position, default, origin). id
                // is the only key column, at position 1, and targets is the only nullable column,
                // matching the CREATE statement above.
                final HashMap<String, TableInfo.Column> _columnsLocalNotification = new HashMap<String, TableInfo.Column>(9);
                _columnsLocalNotification.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsLocalNotification.put("aviId", new TableInfo.Column("aviId", "INTEGER", true, 0, null, 1));
                _columnsLocalNotification.put("locationId", new TableInfo.Column("locationId", "INTEGER", true, 0, null, 1));
                _columnsLocalNotification.put("code", new TableInfo.Column("code", "INTEGER", true, 0, null, 1));
                _columnsLocalNotification.put("level", new TableInfo.Column("level", "TEXT", true, 0, null, 1));
                _columnsLocalNotification.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, 1));
                _columnsLocalNotification.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                _columnsLocalNotification.put("target", new TableInfo.Column("target", "TEXT", true, 0, null, 1));
                _columnsLocalNotification.put("targets", new TableInfo.Column("targets", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLocalNotification = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLocalNotification = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLocalNotification = new TableInfo("local_notification", _columnsLocalNotification, _foreignKeysLocalNotification, _indicesLocalNotification);
                final TableInfo _existingLocalNotification = TableInfo.read(_db, "local_notification");
                // Any difference from the table read off disk fails validation. The message lists
                // both descriptions so the mismatch can be spotted.
                if (! _infoLocalNotification.equals(_existingLocalNotification)) {
                    return new RoomOpenHelper.ValidationResult(false, "local_notification(com.alvafen.domain.AviOnLocalNotification).\n"
                            + " Expected:\n" + _infoLocalNotification + "\n"
                            + " Found:\n" + _existingLocalNotification);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "0f2ad118c20454194f3ac11a189a8ece", "81247fc65547b28d24a1f31536d2f3f0");
        // The helper is built through the configuration's factory, so the file name and the
        // callback above are the only settings applied here.
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfig.name(configuration.name);
        _sqliteConfig.callback(_openCallback);
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig.build());
    }
}
