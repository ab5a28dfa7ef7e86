package de.pellatec.truth

class NoOpLimiter : Policy {

    /**
     * Never exceeded, so any check against this limiter always lets the request through.
     */
    override fun isExceeded(): Boolean = false

    override fun isExceededFor(mode: RequestMode): Boolean {
        // Allow all requests as no limits are enforced.
        return false
    }
}
