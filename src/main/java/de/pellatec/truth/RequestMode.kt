package de.pellatec.truth

/**
 * Which location permissions were granted when a report was made; each mode keeps its own send interval.
 */
enum class RequestMode(val key: String) {
    COARSE_ONLY("coarse"),
    FINE_ONLY("fine"),
    COARSE_AND_FINE("coarse-fine")
}
