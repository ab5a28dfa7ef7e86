/*
 * Default has an empty media URI, zero width and height, and a pixel width-to-height ratio of 1.
 */
package com.zalrobex.weplansdk

/** The played media and its size. */
interface VideoInfoItem {
    val mediaUri: String
    val width: Int
    val height: Int
    val pixelWidthHeightRatio: Float

    object Default : VideoInfoItem {
        override val mediaUri: String = ""
        override val width: Int = 0
        override val height: Int = 0
        override val pixelWidthHeightRatio: Float = 1f
    }
}
