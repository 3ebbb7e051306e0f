package com.alvafen.persistence

import android.content.Context
import androidx.room.i_2
import androidx.room.j_2
import androidx.room.s
import c.p.a.b
import org.androidannotations.annotations.EBean

/**
 * Room database holding the local notifications.
 */
@EBean
abstract class AviOnDatabase : j_2() {

    abstract fun aviOnLocalNotificationDao(): AviOnLocalNotificationDao

    companion object {
        private var INSTANCE: AviOnDatabase? = null

        private var DATABASE_NAME = "AviOn.db"

        private val sLock = Any()

        /**
         * Version-1 databases get the targets column added in place, so stored notifications
         * survive the upgrade to version 2.
         */
        private val MIGRATION_1_2 = object : s.a(1, 2) {
            override fun migrate(database: b) {
                database.execSQL("ALTER TABLE local_notification ADD COLUMN targets TEXT DEFAULT ''")
            }
        }

        fun getInstance(context: Context): AviOnDatabase {
            // The lock lets only one caller build the database, and later calls return that same
            // instance.
            synchronized(sLock) {
                if (INSTANCE == null) {
                    // The application context keeps the singleton from holding on to an Activity.
                    val builder = i_2.a<AviOnDatabase>(context.applicationContext,
                            AviOnDatabase::class.java, DATABASE_NAME)
                    builder.b()
                    builder.a(MIGRATION_1_2)
                    INSTANCE = builder.c() as AviOnDatabase
                }
                return INSTANCE as AviOnDatabase
            }
        }

    }

}
