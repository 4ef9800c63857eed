/*
 * Runs an action once permissions are held. If all are already granted it runs at once. Otherwise
 * it shows a toast with the reason, makes a system request, and runs the action when the answer
 * forwarded by AdActivity grants every permission.
 */
package com.zenreria.zdzq.util

import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {

    private const val REQUEST_CODE = 1
    /**
     * Only one action can be pending: a new request made before the answer replaces it.
     */
    private var onGranted: (() -> Unit)? = null

    //未全部授权时先说明理由，再向系统申请
    fun requestPermissions(activity: Activity, reason: String, onGranted: () -> Unit, vararg permissions: String) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            onGranted()
            return
        }
        this.onGranted = onGranted
        Toast.makeText(activity, reason, Toast.LENGTH_LONG).show()
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
    }

    //系统的答复，由 AdActivity 转来
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val granted = onGranted
        onGranted = null
        // The action is cleared before this check, so it runs at most once and a denial drops it.
        // Empty results, which Android sends when the request is cancelled, count as a denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) granted?.invoke()
    }
}
