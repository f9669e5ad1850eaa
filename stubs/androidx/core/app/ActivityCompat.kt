// Stand-in for androidx's ActivityCompat (not on a reachable registry): the Android API's own calls.
package androidx.core.app

import android.app.Activity
import android.content.Context

object ActivityCompat {
    fun checkSelfPermission(context: Context, permission: String) = context.checkSelfPermission(permission)

    fun shouldShowRequestPermissionRationale(activity: Activity, permission: String) =
            activity.shouldShowRequestPermissionRationale(permission)

    /**
     * Empty permission names pass straight on here; androidx throws for them.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
            activity.requestPermissions(permissions, requestCode)
}
