/*
 * Reads the "appConfig" node from Firebase Realtime Database once and decides whether the
 * installed app must be updated. Callers get a Builder through with(context), may attach an
 * OnUpdateNeededListener, and then call check(). The node is mapped to AppConfig. When the force
 * flag is set, the remote version is compared with the installed versionName part by part. The
 * listener then gets either onUpdateNeeded with the store URL or noUpdateNeeded. If the node is
 * missing, neither callback fires. If the read is cancelled, an error dialog is shown instead.
 */
package com.belvavik.android.config

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.belvavik.android.R
import com.belvavik.android.utils.showAlertDialog

class ForceUpdateChecker internal constructor(
        private val context: Context,
        private val onUpdateNeededListener: OnUpdateNeededListener?
) {

    /**
     * At most one of these callbacks is called per check, and none is called when the node is
     * absent or the read fails.
     */
    interface OnUpdateNeededListener {
        fun onUpdateNeeded(updateUrl: String)
        fun noUpdateNeeded()

    }

    class Builder(private val context: Context) {

        /**
         * Optional; when it is never set, check still reads the database but reports the result to
         * nobody.
         */
        private var onUpdateNeededListener: OnUpdateNeededListener? = null
        fun onUpdateNeeded(onUpdateNeededListener: OnUpdateNeededListener): Builder {
            this.onUpdateNeededListener = onUpdateNeededListener
            return this
        }

        fun build(): ForceUpdateChecker {
            return ForceUpdateChecker(context,onUpdateNeededListener)
        }

        /**
         * Builds the checker and starts the read at once; build() alone returns a checker that
         * does nothing until its own check() is called.
         */
        fun check(): ForceUpdateChecker {
            val forceUpdateChecker = build()
            forceUpdateChecker.check()
            return forceUpdateChecker
        }
    }


    fun check() {
        // A single-value listener delivers the node's current value once and then detaches, so
        // later edits to appConfig do not trigger another callback.
        FirebaseDatabase.getInstance().getReference("appConfig")
        .addListenerForSingleValueEvent(object : ValueEventListener {
            var appConfig: AppConfig?=null
            override fun onDataChange(p0: DataSnapshot) {
                if (p0.exists()){
                    appConfig = p0.getValue(AppConfig::class.java)!!
                    appConfig?.let {
                        if (it.force_update_required!!){
                            val fireBaseVersion:String=it.force_update_current_version.toString()
                            val appVersion:String = getAppVersion(context)
                            val updateUrl:String=it.force_update_store_url.toString()

                            // The versions are compared numerically part by part, a missing part
                            // counting as 0. For example, "1.10" is newer than "1.9".
                            val (required, installed) = listOf(fireBaseVersion, appVersion)
                                .map { v -> v.split(".").map { it.trim().toIntOrNull() ?: 0 } }
                            // For example, required "2.0.1" against installed "2.0" gives [2,0,1]
                            // and [2,0]; index 2 compares 1 with the padded 0, so diff is 1.
                            val diff = (0 until maxOf(required.size, installed.size))
                                .map { required.getOrElse(it) { 0 }.compareTo(installed.getOrElse(it) { 0 }) }
                                .firstOrNull { it != 0 } ?: 0
                            // Only a remote version strictly newer than the installed one asks for
                            // an update; equal or older installed versions get noUpdateNeeded.
                            if (diff>0){
                                if (onUpdateNeededListener!=null){
                                    onUpdateNeededListener.onUpdateNeeded(updateUrl)
                                }
                            }else{
                                if (onUpdateNeededListener != null) {
                                    onUpdateNeededListener.noUpdateNeeded()
                                }
                            }
                        }else{
                            if (onUpdateNeededListener != null) {
                                onUpdateNeededListener.noUpdateNeeded()
                            }
                        }
                    }
                }
            }
            // A cancelled or denied read shows the generic error dialog and calls neither listener
            // method, so callers waiting on the listener hear nothing.
            override fun onCancelled(databaseError: DatabaseError) {
                showAlertDialog(context, R.string.something_went_wrong_msg)
            }
        })

    }




    /**
     * Strips every letter and hyphen from versionName so the numeric comparison can split it,
     * turning "1.2.3-beta" into "1.2.3". If the package lookup fails, the error is logged and the
     * initial value is returned.
     */
    private fun getAppVersion(context: Context):String {

        var result = ""
        try {
            result = context.packageManager
                    .getPackageInfo(context.packageName, 0)
                    .versionName
            result = result.replace("[a-zA-Z]|-".toRegex(), "")
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, e.message)
        }

        return result
    }

    companion object {

        private val TAG = ForceUpdateChecker::class.java.simpleName

        /**
         * Create a builder for [ForceUpdateChecker].
         *
         * @param context Context
         * @return Builder Builder
         */
        fun with(context: Context): Builder {
            return Builder(context)
        }
    }
}
