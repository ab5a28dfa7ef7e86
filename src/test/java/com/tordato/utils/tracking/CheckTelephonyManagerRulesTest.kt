/*
 * Sets SDK_INT and the manufacturer through Robolectric, then checks that
 * isDeviceAffectedByCrashes is true for "sony" on Android 10 (Q) but false for "Google" on Q and
 * for "Sony" on Android 11 (R).
 */
package com.tordato.utils.tracking

import android.os.Build
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CheckTelephonyManagerRulesTest {

    @Test
    fun onlyListedMakersOnAndroid10AreAffected() {
        // SDK_INT is a static final field, so it is set by reflection; later lines change it again
        // to R.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        ShadowBuild.setManufacturer("sony")
        assertTrue(CheckTelephonyManagerRules.isDeviceAffectedByCrashes())
        ShadowBuild.setManufacturer("Google")
        assertFalse(CheckTelephonyManagerRules.isDeviceAffectedByCrashes())
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        ShadowBuild.setManufacturer("Sony")
        assertFalse(CheckTelephonyManagerRules.isDeviceAffectedByCrashes())
    }
}
