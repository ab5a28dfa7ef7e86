/*
 * Picasso transformation that blurs a bitmap, scales it to a quarter of the projected width and
 * height, and can then darken it. The input is recycled once the blurred copy exists, and key
 * joins all four settings so instances with different settings are cached apart.
 */
package com.garlano.ituner.utils.picasso.transformations;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.tordato.picasso.transformations.utils.ImageHelpers;
import com.squareup.picasso.Transformation;

import java.util.Locale;

public class BlurTransformation implements Transformation {
    private final int mWidth;
    private final int mHeight;
    private final int mRadius;
    private final boolean mDimImage;

    public BlurTransformation(int projectedWidth, int projectedHeight, int radius, boolean dimImage) {
        mWidth = projectedWidth;
        mHeight = projectedHeight;
        mRadius = radius;
        mDimImage = dimImage;
    }

    public BlurTransformation(int projectedWidth, int projectedHeight, int radius) {
        this(projectedWidth, projectedHeight, radius, false);
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        Bitmap blurred = ImageHelpers.fastblur(bitmap, 0.5F, mRadius, true);

        // Picasso expects a transformation that returns a new bitmap to recycle the one it was
        // given.
        if(!bitmap.isRecycled())
            bitmap.recycle();

        // The target is a quarter of the projected size, e.g. 1080 by 1920 gives 270 by 480. A
        // zero width or height falls back on its own to 200 or 355.
        Bitmap blurredScaled = ThumbnailUtils.extractThumbnail(blurred, mWidth != 0 ? mWidth / 4 : 200, mHeight != 0 ? mHeight / 4 : 355, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        if(!blurred.isRecycled())
            blurred.recycle();

        if(mDimImage) {
            Bitmap dimmed = ImageHelpers.darkenBitmap(blurredScaled, true);

            if(!blurredScaled.isRecycled())
                blurred.recycle();

            return dimmed;
        }
        else
            return blurredScaled;
    }

    @Override
    public String key() {
        return String.format(Locale.US, "BlurTransformation: %d %d %d %b", mWidth, mHeight, mRadius, mDimImage);
    }
}
