/*
 * Checks the image transformations on generated bitmaps whose left half is white and right half is
 * black. The blur tests check the output size, a mixed edge, and that the source is recycled and a
 * darkened variant made. The rounded-rect test checks that only the corners turn transparent.
 */
package com.tordato.picasso

import android.graphics.Bitmap
import android.graphics.Color
import com.tordato.picasso.transformations.BlurTransformation
import com.tordato.picasso.transformations.RoundedRectTransformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransformationsTest {

    /**
     * The split is at w / 2; for example, with w = 800, columns 0 to 399 are white and 400 to 799
     * black.
     */
    private fun halves(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until w) for (y in 0 until h) setPixel(x, y, if (x < w / 2) Color.WHITE else Color.BLACK)
    }

    @Test
    fun blurShrinksToAQuarterBlursAndRecyclesTheSource() {
        val source = halves(800, 1600)
        // An 800x1600 target on an 800x1600 source gives 200x400, a quarter of each side.
        val out = BlurTransformation(800, 1600, 8).transform(source)
        assertTrue(source.isRecycled)
        assertEquals(200, out.width)
        assertEquals(400, out.height)
        // Column 100 of the 200-wide output is the old white/black border at column 400, so blur
        // mixes it into a red value between 30 and 225.
        val edge = Color.red(out.getPixel(100, 200))
        assertTrue("edge is mixed: $edge", edge in 30..225)
        // Column 5 lies far from the border and stays pure white.
        assertEquals(255, Color.red(out.getPixel(5, 200)))
    }

    @Test
    fun blurWithZeroSizeFallsBackAndDarkens() {
        // With a zero target size the output size comes from the fallback, pinned here to 200x355
        // for a 400x800 source.
        val plain = BlurTransformation(0, 0, 4).transform(halves(400, 800))
        val dark = BlurTransformation(0, 0, 4, darkenSource = true).transform(halves(400, 800))
        assertEquals(200, plain.width)
        assertEquals(355, plain.height)
        // The same white pixel has a lower red value when darkenSource is set.
        assertTrue(Color.red(dark.getPixel(5, 100)) < Color.red(plain.getPixel(5, 100)))
        // The keys differ, so a cache keyed on them keeps the plain and darkened results apart.
        assertTrue(BlurTransformation(0, 0, 4).key() != BlurTransformation(0, 0, 4, true).key())
    }

    @Test
    fun roundedRectClearsTheCornersOnly() {
        val source = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val out = RoundedRectTransformation(30f).transform(source)
        assertTrue(source.isRecycled)
        // Corner pixel (0,0) falls outside the 30-pixel rounding and ends up fully transparent,
        // while the centre keeps the opaque red.
        assertEquals(0, Color.alpha(out.getPixel(0, 0)))
        assertEquals(Color.RED, out.getPixel(50, 50))
    }
}
