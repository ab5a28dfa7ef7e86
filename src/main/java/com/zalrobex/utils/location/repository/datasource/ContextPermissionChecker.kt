/*
 * Answers whether the running app holds location permission: coarse is checked first, and fine is
 * checked only if coarse is missing. Each check goes through the application context, using the
 * current process id and uid.
 */
package com.zalrobex.utils.location.repository.datasource

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

class ContextPermissionChecker(private val context: Context): ClientPermissionChecker {

    override fun hasLocationPermission(): Boolean {
        return hasNetworkLocationPermission() || hasFusedLocationPermission()
    }

    private fun hasFusedLocationPermission(): Boolean {
        val appContext = context.applicationContext
        return isPermissionGranted(appContext, permission.ACCESS_FINE_LOCATION)
    }

    private fun hasNetworkLocationPermission(): Boolean {
        val appContext = context.applicationContext
        return isPermissionGranted(appContext, permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * A null permission name throws IllegalArgumentException instead of returning false; both
     * callers pass non-null constants.
     */
    private fun isPermissionGranted(context: Context, permission: String?): Boolean {
        return permission?.let {
            context.checkPermission(it, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
        } ?: throw IllegalArgumentException("permission is null")
    }
}
