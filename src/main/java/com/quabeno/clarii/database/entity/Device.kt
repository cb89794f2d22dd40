/*
 * Room entity for table t_device, one row per MAC address, with every column a non-null string
 * that defaults to empty.
 */
package com.quabeno.clarii.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 设备
 */
@Entity(tableName = "t_device")
class Device {
    @PrimaryKey
    @ColumnInfo(name = "macaddress")
    var macAddress: String = ""

    var name: String = ""

    @ColumnInfo(name = "sncode")
    var snCode: String = ""

    var family: String = ""

    var type: String = ""

    var color: String = ""
}
