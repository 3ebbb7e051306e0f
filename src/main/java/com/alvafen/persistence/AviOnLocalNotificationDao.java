/*
 * Room data access for the local_notification table: a count and a live list of a location's
 * pending rows, single-row lookups by id or by code and target, and plain insert, update and
 * delete. Only the count, the live list and the code lookup are limited to rows whose status is
 * the literal 'created'.
 */
package com.alvafen.persistence;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.TargetItem;

import java.util.List;

/**
 * Access to the stored local notifications (table local_notification).
 */
@Dao
public interface AviOnLocalNotificationDao {

    @Query("SELECT COUNT(*) FROM local_notification WHERE locationId = :locationId AND status = 'created'")
    int countNotifications(long locationId);

    /**
     * Empties the whole table, across every location.
     */
    @Query("DELETE FROM local_notification")
    void deleteAll();

    /**
     * The target column is compared with the bound TargetItem, so Room must convert a TargetItem
     * to the same stored form used when the row was written.
     */
    @Query("DELETE FROM local_notification WHERE target = :target")
    void deleteForTarget(TargetItem target);

    /**
     * The LiveData is refreshed whenever the table changes, and rows come newest first by
     * descending id.
     */
    @Query("SELECT * FROM local_notification WHERE locationId = :locationId AND status = 'created' ORDER BY id DESC")
    LiveData<List<AviOnLocalNotification>> queryAllNotifications(long locationId);

    /**
     * Returns null when no row matches. Status is not checked here, and with no ORDER BY the row
     * chosen among several matches is not fixed.
     */
    @Query("SELECT * FROM local_notification WHERE aviId = :aviId AND locationId = :locationId LIMIT 1")
    AviOnLocalNotification queryNotificationByAviId(long aviId, long locationId);

    @Query("SELECT * FROM local_notification WHERE code = :code AND target = :target AND status = 'created' LIMIT 1")
    AviOnLocalNotification queryNotificationByCodeAndTarget(int code, TargetItem target);

    @Insert
    void insert(AviOnLocalNotification notification);

    @Delete
    void delete(AviOnLocalNotification notification);

    @Update
    void update(AviOnLocalNotification notification);
}
