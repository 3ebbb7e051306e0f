/*
 * Builds one shared Room database for local notifications at schema version 2 and hands out its
 * DAO. getInstance creates the database on the first call and returns that same object on every
 * later call. Opening a version-1 file runs MIGRATION_1_2.
 */
package com.alvafen.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.AviOnLocalNotificationConverter
import org.androidannotations.annotations.EBean

/**
 * Room database holding the local notifications.
 */
@EBean
@Database(entities = [AviOnLocalNotification::class], version = 2, exportSchema = false)
@TypeConverters(AviOnLocalNotificationConverter::class)
abstract class AviOnDatabase : RoomDatabase() {

    abstract fun aviOnLocalNotificationDao(): AviOnLocalNotificationDao

    companion object {
        private var INSTANCE: AviOnDatabase? = null

        private var DATABASE_NAME = "AviOn.db"

        private val sLock = Any()

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get an empty-string targets value.
                database.execSQL("ALTER TABLE local_notification ADD COLUMN targets TEXT DEFAULT ''")
            }
        }

        fun getInstance(context: Context): AviOnDatabase {
            // The lock makes concurrent first calls build only one database.
            synchronized(sLock) {
                if (INSTANCE == null) {
                    // The application context keeps the singleton from holding on to an Activity.
                    val builder = Room.databaseBuilder<AviOnDatabase>(context.applicationContext,
                            AviOnDatabase::class.java, DATABASE_NAME)
                    // Without this, Room throws when a query runs on the main thread.
                    builder.allowMainThreadQueries()
                    builder.addMigrations(MIGRATION_1_2)
                    INSTANCE = builder.build() as AviOnDatabase
                }
                return INSTANCE as AviOnDatabase
            }
        }

    }

}
