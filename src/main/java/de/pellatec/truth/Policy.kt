package de.pellatec.truth

interface Policy {
    fun isExceeded(): Boolean
    fun isExceededFor(mode: RequestMode): Boolean
}

internal fun elapsedMillis(since: Long) = System.currentTimeMillis() - since
