/*
 * Room database for the t_user and t_device tables at schema version 1. Its one instance is built
 * when the class is initialized, so ClariiApplication.appContext must be set before first use.
 * getInstance and getDatabase both return that same object, and the DAOs are reached through it.
 */
package com.quabeno.clarii.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.database.entity.Device
import com.quabeno.clarii.database.entity.User
import dao.DeviceDao
import dao.UserDao

@Database(
    entities = [User::class, Device::class],
    version = 1, exportSchema = false
)
abstract class ClariiDatabase : RoomDatabase() {

    companion object {
        //静态对象，全局唯一
        @JvmField
        val instance = Room.databaseBuilder<ClariiDatabase>(
            ClariiApplication.appContext,
            ClariiDatabase::class.java,
            "clarii_db"
        ).build()

        /**
         * 获取ClariiDatabase实例
         */
        @JvmStatic
        fun getInstance(): ClariiDatabase = instance

        fun getDatabase() = getInstance()
    }


    abstract fun getUserDao(): UserDao

    abstract fun getDeviceDao(): DeviceDao
}
