/*
 * Starts capturing the app's logcat output into App.log under Android/data/<package>/log on
 * external storage. Nothing is done when storage is not mounted. When write permission is missing,
 * it re-checks every second until permission is granted. Once started, a separate logcat process
 * keeps writing to the file.
 */
package com.veldelia.brite

import android.content.Context
import android.os.Environment
import android.os.Handler
import com.veldelia.brite.utils.PermissionUtil
import java.io.File
import java.io.IOException

class AppLogFileCreator {
    companion object {
        fun createLog(context: Context) {
            // An unmounted storage state ends the attempt for good; only a missing permission
            // leads to a retry.
            if (!isExternalStorageWritable()) return
            if (PermissionUtil.haveWritePermission(context)) {
                val root = Environment.getExternalStorageDirectory()
                val outerDir = File(root.absolutePath + "/Android/data/" + context.packageName)
                val innerDir = File(outerDir.absolutePath + "/log")
                val logFile = File(innerDir, "App.log")

                // mkdir creates a single level, so the outer directory has to exist before the
                // inner one is made.
                if (!outerDir.exists()) outerDir.mkdir()
                if (!innerDir.exists()) innerDir.mkdir()

                val command = "logcat -f $logFile"

                try {
                    // Clears the current logcat buffer, then launches a logcat process that writes
                    // to logFile; neither process is waited on.
                    Runtime.getRuntime().exec("logcat -c")
                    Runtime.getRuntime().exec(command)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else {
                // Retry until the write permission has been granted
                Handler().postDelayed({ createLog(context) }, 1000)
            }
        }

        private fun isExternalStorageWritable(): Boolean {
            val state = Environment.getExternalStorageState()
            return Environment.MEDIA_MOUNTED == state
        }
    }
}
