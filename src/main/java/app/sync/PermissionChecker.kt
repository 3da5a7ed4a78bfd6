package app.sync

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import tech.fenvirel.nura.HcJetpack

// True if any of the health permissions has been granted.
class PermissionChecker(private val context: Context) {
    suspend operator fun invoke(): Boolean {
        val granted = HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions()
        // One granted permission is enough; an empty list yields false.
        return HcJetpack.PERMISSIONS.any { granted.contains(it) }
    }
}
