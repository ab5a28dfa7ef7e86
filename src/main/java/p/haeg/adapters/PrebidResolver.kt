/*
 * resolveBid accepts null ad data and may return no instance.
 */
package p.haeg.adapters

/**
 * Matches an ad's data to the Prebid bid that won it.
 */
interface PrebidResolver {
    fun resolveBid(metaDataExtractor: AdData<*>?): AdInstance?
}
