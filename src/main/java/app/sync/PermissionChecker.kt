package app.sync

import android.content.Context
import health.HealthConnect
import tech.fenvirel.nura.HcJetpack

// True if any of the health permissions has been granted.
class PermissionChecker(private val context: Context) {
    suspend operator fun invoke(): Boolean {
        val granted = HealthConnect.clientFor(context).permissionController().grantedPermissions()
        // One granted permission is enough; an empty list yields false.
        return HcJetpack.PERMISSIONS.any { granted.contains(it) }
    }
}
