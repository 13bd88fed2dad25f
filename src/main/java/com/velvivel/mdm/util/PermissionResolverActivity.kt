/*
 * Requests the runtime permissions listed in the launching intent's extras and reports the
 * combined outcome as a broadcast whose action is either the GRANTED or the DENIED string. onStart
 * reads the extras and starts the request with code 1. onRequestPermissionsResult merges the
 * results. If it is enabled and a denied permission has no rationale to show, it opens the app's
 * settings page instead of broadcasting.
 */
package com.velvivel.mdm.util

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.appcompat.app.AppCompatActivity

class PermissionResolverActivity  : AppCompatActivity() {

    /**
     * Set from the intent in onStart and read in the result callback to choose between opening
     * settings and broadcasting.
     */
    var redirectToSettings = false

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when(requestCode){
            1 -> {
                var status = "PermissionResolver.permission.GRANTED"
                // One result that is not granted makes the whole request DENIED, and an empty
                // result array stays GRANTED; for example, [GRANTED, DENIED] gives DENIED.
                for(result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        status = "PermissionResolver.permission.DENIED"
                        break
                    }
                }
                if(status == "PermissionResolver.permission.DENIED" && redirectToSettings){
                    // No rationale to show means the user denied permanently; send them to the app's settings page
                    if(permissions.indices.any { it < grantResults.size && grantResults[it] != PackageManager.PERMISSION_GRANTED && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[it]).not() }){
                        // This path finishes the activity without sending any broadcast.
                        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", packageName, null))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(i)
                        finish()
                        return
                    }
                }
                sendBroadcast(Intent(status))
                finish()
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d("PermissionResolverAct", "onStart: ")
        // The launching intent must carry extras, or this throws.
        val extras = intent.extras!!
        redirectToSettings = intent.getBooleanExtra("redirectToSettingsOnPermanentDenial", false)
        val count = extras.getInt("permissionCount")
        val permissions = mutableListOf<String>()
        if(count > 0){
            // Reads keys p0 through p(count-1) and skips missing ones; for example, count 3 with
            // only p0 and p2 present requests two permissions.
            for (i in 0 until count){
                extras.getString("p$i")?.let {
                    permissions.add(it)
                }
            }
        }
        // Request code 1 matches the branch handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 1)
    }
}
