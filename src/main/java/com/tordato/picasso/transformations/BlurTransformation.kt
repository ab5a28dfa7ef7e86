/*
 * Picasso Transformation that blurs through ImageHelpers.fastblur, crops the result with
 * ThumbnailUtils and optionally darkens it. The input and each intermediate bitmap are recycled
 * once the next one exists.
 */
package com.tordato.picasso.transformations

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import com.tordato.picasso.transformations.utils.ImageHelpers
import com.squareup.picasso.Transformation

/**
 * Blurs the image, shrinks it to a thumbnail and optionally darkens it
 */
class BlurTransformation(
    private val width: Int,
    private val height: Int,
    private val radius: Int,
    private val darkenSource: Boolean = false
) : Transformation {
    override fun transform(source: Bitmap?): Bitmap {
        val blurredBitmap = ImageHelpers.fastblur(source!!, 0.5f, radius, false)!!
        source.recycle()

        //extract thumbnail at width/4xheight/4
        val thumbnailWidth = if (width != 0) width / 4 else 200
        // A zero dimension falls back to a fixed default, so width 800 with height 0 gives a
        // 200x355 thumbnail.
        val thumbnailHeight = if (height != 0) height / 4 else 355

        val thumbnail = ThumbnailUtils.extractThumbnail(
            blurredBitmap,
            thumbnailWidth, thumbnailHeight,
            0
        )!!

        blurredBitmap.recycle()

        return if (!darkenSource) thumbnail else {
            val darkenedBitmap = ImageHelpers.darkenBitmap(thumbnail, false)!!
            thumbnail.recycle()
            darkenedBitmap
        }
    }

    /**
     * All four parameters go into the key, so Picasso caches results for different settings
     * separately.
     */
    override fun key(): String {
        return "BlurTransformation: w=$width h=$height r=$radius darken=$darkenSource"
    }
}
