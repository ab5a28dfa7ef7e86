/*
 * Always hands out the AdjustWrapperNoop object, so every caller shares that one instance.
 */
package com.tordato.adjust

/**
 * Gives the app its Adjust wrapper. The Adjust SDK is not part of this build, so it is the no-op one.
 */
object AdjustWrapperFactory {
    fun provide(): AdjustWrapper = AdjustWrapperNoop
}
