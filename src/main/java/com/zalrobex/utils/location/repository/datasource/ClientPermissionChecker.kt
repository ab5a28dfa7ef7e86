/*
 * Single check that reports whether location permission is currently granted.
 */
package com.zalrobex.utils.location.repository.datasource

interface ClientPermissionChecker {
    fun hasLocationPermission(): Boolean
}
