/*
 * Room access to t_device: one device looked up by its macaddress column, and saving a device.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabeno.clarii.database.entity.Device

@Dao
interface DeviceDao {
    /**
     * LIMIT 1 with a nullable result gives null when no row matches. REPLACE lets insert overwrite
     * a row whose key conflicts.
     */
    @Query("SELECT * FROM t_device WHERE macaddress = :address LIMIT 1")
    fun getDeviceByAddress(address: String): Device?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(device: Device)
}
