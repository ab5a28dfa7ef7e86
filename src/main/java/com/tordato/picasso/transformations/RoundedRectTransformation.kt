/*
 * Picasso Transformation that copies the source into a new ARGB_8888 bitmap of the same size. It
 * paints through a clamped BitmapShader inside an anti-aliased rounded rectangle, so the corners
 * outside the radius stay transparent.
 */
package com.tordato.picasso.transformations

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

class RoundedRectTransformation(
    private val radiusPx: Float
) : Transformation {

    override fun key(): String {
        return "RoundedRectTransformation(radiusPx=$radiusPx)"
    }

    override fun transform(source: Bitmap?): Bitmap {
        val width = source!!.width
        val height = source.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint()

        val bitmapShader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = bitmapShader
        paint.isAntiAlias = true

        val canvas = Canvas(bitmap)
        canvas.drawRoundRect(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            radiusPx,
            radiusPx,
            paint
        )
        // The source is recycled only after drawing, since the shader reads from it; Picasso
        // expects a transformation that returns a new bitmap to recycle its input.
        source.recycle()
        return bitmap
    }

}
