/*
 * Keeps nothing: getters return null and the other methods return false. A ThrottlePolicy reading
 * it therefore always reports its limits as exceeded.
 */
package de.pellatec.truth

class NoOpStorage : AdEventListener {

    override fun getResult(): TimingSettings? = null

    override fun getCanShow(): Boolean? = null

    override fun onVisibilityChanged(flag: Boolean): Boolean {
        return false
    }

    override fun isAdReady(setting: GeoResult): Boolean = false

    override fun shouldRetry(retryCount: Long, mode: RequestMode): Boolean {
        // Do nothing for retry count updates.
        return false
    }

    override fun resolveDelay(mode: RequestMode): Long? = null

    override fun isValidResponse(settings: TimingSettings) = false
}
