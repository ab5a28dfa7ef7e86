/*
 * Does the pixel work for the blur and darken transformations. Each reads the bitmap into an ARGB
 * int array, rewrites the array and writes it back into a mutable bitmap. fastblur may shrink
 * first, then runs a separable box blur as two boxBlur passes, rows then columns, by swapping the
 * length, line count and step arguments; darkenBitmap scales the channels in one loop.
 */
package com.tordato.picasso.transformations.utils

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Bitmap helpers for the picasso transformations. With canReuseInBitmap the input bitmap itself is
 * changed when it is mutable; otherwise a new bitmap is returned and the input is left as it was.
 */
object ImageHelpers {

    private const val DARKEN_FACTOR = 0.6f

    /**
     * Scales the bitmap by scale, then blurs it with a box blur of the given radius, horizontally
     * and vertically. A radius below 1 gives null.
     */
    @JvmStatic
    fun fastblur(sentBitmap: Bitmap, scale: Float, radius: Int, canReuseInBitmap: Boolean): Bitmap? {
        // Callers get null instead of a bitmap when there is nothing to blur.
        if (radius < 1) return null
        // Each side is at least 1 pixel: width 3 at scale 0.1 rounds to 0 and becomes 1.
        val width = Math.round(sentBitmap.width * scale).coerceAtLeast(1)
        val height = Math.round(sentBitmap.height * scale).coerceAtLeast(1)
        // At scale 1 no scaled copy is made, so the input may be reused. A scaled or immutable
        // result is copied to a mutable ARGB_8888 bitmap so setPixels can write to it.
        val bitmap = if (scale != 1f) {
            Bitmap.createScaledBitmap(sentBitmap, width, height, false)
        } else {
            writable(sentBitmap, canReuseInBitmap)
        }.let { if (it.isMutable) it else it.copy(Bitmap.Config.ARGB_8888, true) }

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val blurred = IntArray(pixels.size)
        // Row pass: lines of length width, height of them, neighbours 1 apart and rows width
        // apart. The column pass swaps these, and its output lands back in pixels.
        boxBlur(pixels, blurred, width, height, radius, 1, width)
        boxBlur(blurred, pixels, height, width, radius, width, 1)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Multiplies each colour channel by DARKEN_FACTOR, keeping alpha.
     */
    @JvmStatic
    fun darkenBitmap(bitmap: Bitmap, canReuseInBitmap: Boolean): Bitmap? {
        val target = writable(bitmap, canReuseInBitmap)
        val width = target.width
        val height = target.height
        val pixels = IntArray(width * height)
        target.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val p = pixels[i]
            // Each channel is truncated after scaling: red 200 becomes 120 and red 1 becomes 0;
            // alpha is copied unchanged.
            pixels[i] = Color.argb(
                Color.alpha(p),
                (Color.red(p) * DARKEN_FACTOR).toInt(),
                (Color.green(p) * DARKEN_FACTOR).toInt(),
                (Color.blue(p) * DARKEN_FACTOR).toInt()
            )
        }
        target.setPixels(pixels, 0, width, 0, 0, width, height)
        return target
    }

    /**
     * Returns the input itself only when reuse is allowed and the bitmap is mutable; otherwise it
     * returns a mutable ARGB_8888 copy.
     */
    private fun writable(bitmap: Bitmap, canReuseInBitmap: Boolean): Bitmap =
        if (canReuseInBitmap && bitmap.isMutable) bitmap
        else bitmap.copy(Bitmap.Config.ARGB_8888, true)

    /**
     * One pass of a box blur along lines of length `length`; `lines` lines, `step` between pixels
     * of a line and `lineStep` between the starts of two lines.
     */
    private fun boxBlur(src: IntArray, dst: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        for (line in 0 until lines) {
            val start = line * lineStep
            for (i in 0 until length) {
                var a = 0; var r = 0; var g = 0; var b = 0
                // The window is clipped at the ends of a line: with radius 2, pixel 0 averages
                // positions 0 to 2 (n = 3), while a middle pixel averages 5.
                val from = (i - radius).coerceAtLeast(0)
                val to = (i + radius).coerceAtMost(length - 1)
                for (j in from..to) {
                    val p = src[start + j * step]
                    a += Color.alpha(p); r += Color.red(p); g += Color.green(p); b += Color.blue(p)
                }
                val n = to - from + 1
                // Integer division truncates each average: a red sum of 500 over 3 pixels gives
                // 166.
                dst[start + i * step] = Color.argb(a / n, r / n, g / n, b / n)
            }
        }
    }
}
