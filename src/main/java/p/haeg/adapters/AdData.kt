package p.haeg.adapters

/**
 * Data taken from an ad (its markup, JSON or bid URL).
 */
open class AdData<T>(val data: T?)
