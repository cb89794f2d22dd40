/*
 * True only when every permission BlePermissions lists is granted. An empty list gives true, since
 * all holds on nothing.
 */
package permission

import android.content.Context
import com.quabeno.clarii.utils.BlePermissions

object BluetoothPermission {
    /** Whether every permission that BLE scanning and connecting needs here is granted. */
    fun isGranted(context: Context): Boolean =
        BlePermissions.getPermissions().all { PermissionRequest.isGranted(context, it) }
}
