/*
 * Checks AndroidNativeEqualizer against Robolectric's Equalizer. The private equalizer field, read
 * by reflection in effect, shows whether an effect exists and whether it is enabled.
 */
package com.garlano.mytunercustomplayer

import android.media.audiofx.Equalizer
import com.garlano.mytunercustomplayer.equalizer.AndroidNativeEqualizer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidNativeEqualizerTest {

    private fun AndroidNativeEqualizer.effect(): Equalizer? =
        AndroidNativeEqualizer::class.java.getDeclaredField("equalizer").apply { isAccessible = true }.get(this) as Equalizer?

    @Test
    fun presetEnablesAndMinusOneDisables() {
        val eq = AndroidNativeEqualizer()
        // Audio session 42 gets an effect that starts disabled.
        eq.init(42)
        assertFalse(eq.effect()!!.enabled)
        // Any preset index enables the effect, and -1 disables it.
        eq.changePreset(1)
        assertTrue(eq.effect()!!.enabled)
        eq.changePreset(-1)
        assertFalse(eq.effect()!!.enabled)
        // release clears the field, and a later changePreset must not throw.
        eq.release()
        assertNull(eq.effect())
        eq.changePreset(1)
    }

    @Test
    fun globalSessionMakesNoEqualizer() {
        val eq = AndroidNativeEqualizer()
        // Session 0 is Android's global output mix, and for it no effect is made at all.
        eq.init(0)
        eq.changePreset(2)
        assertNull(eq.effect())
    }
}
