/*
 * Returns the raw PackageManager result, PERMISSION_GRANTED or PERMISSION_DENIED, not a boolean.
 */
package permission

import android.content.Context
import androidx.core.content.ContextCompat

object PermissionHelper {
    fun checkSelfPermission(context: Context, permission: String): Int =
        ContextCompat.checkSelfPermission(context, permission)
}
