/*
 * Builds an immutable list of permissions and asks for them through the activity's result
 * registry, then reports back through OnPermissionCallback. Each request registers its own
 * launcher under a fresh key, launches it, and unregisters it on the result. isGranted checks a
 * permission without any request, and startPermissionActivity sends the user to the settings page.
 */
package permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * Told of a runtime-permission request: onGranted with the granted permissions (and whether all
 * were), onDenied with the denied ones (and whether the system will no longer ask).
 */
fun interface OnPermissionCallback {
    fun onGranted(permissions: MutableList<String>, allGranted: Boolean)

    /**
     * Has a default that ignores denials, so a lambda handles only grants.
     */
    fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {}
}

/**
 * A runtime-permission request: with(activity).permission(...).request(callback).
 */
class PermissionRequest private constructor(
    private val activity: ComponentActivity,
    private val permissions: List<String> = emptyList(),
) {
    /** A request for these permissions too; this one stays as it was. */
    fun permission(vararg names: String) = PermissionRequest(activity, permissions + names)

    /**
     * A single request can call both onGranted and onDenied, with onGranted first.
     */
    fun request(callback: OnPermissionCallback) {
        // A new counter value per call keeps the keys apart, so two requests in flight never share
        // a registry entry.
        val key = "permission_request_" + next.incrementAndGet()
        val registry = activity.activityResultRegistry
        // Declared before register so that the result callback can unregister the launcher it
        // belongs to.
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        // This register overload takes no LifecycleOwner, so it may run at any time, unlike
        // registerForActivityResult, and must be unregistered by hand, which the callback does.
        launcher = registry.register(key, ActivityResultContracts.RequestMultiplePermissions()) { results ->
            launcher?.unregister()
            // Counts as granted what the results grant or a fresh check confirms. This covers
            // results that leave a permission out, such as the empty map a cancelled request
            // gives.
            val granted = permissions.filter { results[it] == true || isGranted(activity, it) }.toMutableList()
            // Every permission lands in exactly one of the two lists.
            val denied = permissions.filterNot { it in granted }.toMutableList()
            // Asking for A and B with only A granted calls onGranted([A], false) and then
            // onDenied([B], ...); if both are granted, only onGranted([A, B], true) runs.
            if (granted.isNotEmpty()) callback.onGranted(granted, denied.isEmpty())
            if (denied.isNotEmpty()) {
                // doNotAskAgain is true only when shouldShowRequestPermissionRationale is false
                // for every denied permission.
                callback.onDenied(denied, denied.none { activity.shouldShowRequestPermissionRationale(it) })
            }
        }
        // request returns at once; the result reaches the callback above later.
        launcher.launch(permissions.toTypedArray())
    }

    companion object {
        /**
         * Shared by all requests, and atomic, so keys stay unique across threads.
         */
        private val next = AtomicInteger()

        /**
         * Starts with no permissions; permission() adds them.
         */
        fun with(activity: ComponentActivity): PermissionRequest = PermissionRequest(activity)

        /**
         * Takes any Context, so it also works where no activity exists.
         */
        fun isGranted(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        /** Opens the app's page in the system settings, where the user can grant what was refused. */
        fun startPermissionActivity(activity: Activity) {
            // A package: URI holding the app's own name selects its details page.
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            )
        }
    }
}
