/*
 * Runs a reachability check that reports changes to an optional listener, and keeps the last
 * answer in latestIsReachable.
 */
package com.garlano.ituner.media.service2.dependencies.reachability

/** Checks whether the network reaches the internet; the last result stays readable. */
interface ReachabilityVerifier {
    interface ReachabilityListener {
        fun onNetworkReachableChanged(isReachable: Boolean)
    }

    val latestIsReachable: Boolean

    fun verify(listener: ReachabilityListener?)
}
