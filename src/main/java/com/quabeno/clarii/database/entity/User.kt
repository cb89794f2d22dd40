/*
 * Room entity for table t_user, keyed by usercode, holding profile fields plus access and refresh
 * tokens as non-null strings.
 */
package com.quabeno.clarii.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 用户
 */
@Entity(tableName = "t_user")
class User {

    @PrimaryKey
    var usercode: String = ""

    var nickname: String = ""

    var avatar: String = ""

    @ColumnInfo(name = "refreshtoken")
    var refreshtoken: String = ""

    var accessToken: String = ""

}
