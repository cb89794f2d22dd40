/*
 * Room access to t_user, which UserManager keeps at no more than one row.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabeno.clarii.database.entity.User

@Dao
interface UserDao {
    /**
     * With no ORDER BY, the row returned is whichever comes first; null on an empty table.
     */
    @Query("SELECT * FROM t_user LIMIT 1")
    fun getUser(): User?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: User)

    /**
     * UserManager runs this before each insert, so the new user replaces the old.
     */
    @Query("DELETE FROM t_user")
    fun deleteAll()
}
