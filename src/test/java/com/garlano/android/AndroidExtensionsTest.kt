/*
 * Checks two app extension helpers under Robolectric: that isMainProcess holds in the test's
 * default process, and that sendSupportEmail starts a chooser wrapping a mail intent whose subject
 * names the app and whose body carries the version passed in.
 */
package com.garlano.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidExtensionsTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun mainProcessIsThePackageProcess() {
        assertTrue(app.isMainProcess())
    }

    @Test
    fun supportEmailNamesTheAppAndVersion() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        sendSupportEmail(activity, "1.2.3")
        // The mail intent is not started directly; it sits inside the chooser under EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Country Radios Help", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The version string passed in must appear in the body as "Version: 1.2.3".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Version: 1.2.3"))
    }
}
