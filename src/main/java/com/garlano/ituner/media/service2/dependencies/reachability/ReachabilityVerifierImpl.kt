/*
 * Works out whether the network can be reached in two stages on the io scheduler. First it reads
 * the application's network flag, then it resolves two host names from system properties at the
 * same time. The result is cached for latestIsReachable and passed to the optional listener.
 * Errors and the timeout both count as not reachable.
 */
package com.garlano.ituner.media.service2.dependencies.reachability

import android.content.Context
import android.util.Log
import com.garlano.ituner.MyApplication
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.InetAddress
import java.util.concurrent.TimeUnit

class ReachabilityVerifierImpl(val context: Context) : ReachabilityVerifier {

    /**
     * Stays false until the first verify completes.
     */
    private var isReachable: Boolean = false
    override val latestIsReachable: Boolean
        get() = isReachable


    override fun verify(listener: ReachabilityVerifier.ReachabilityListener?) {
        // When the local network flag is false, the remote lookups are skipped.
        reachApplication().subscribeOn(Schedulers.io())
            .flatMap { if (it) reachRemote() else Single.just(false) }
            .onErrorReturnItem(false)
            .subscribe { reachable: Boolean ->
                isReachable = reachable
                // The listener is called on a background thread after every check, even when the
                // value has not changed.
                listener?.onNetworkReachableChanged(reachable)
            }
    }

    private fun reachApplication(): Single<Boolean> =
        Single.just((MyApplication.instance.isNetworkAvailable))

    /**
     * any gives true as soon as either lookup succeeds. After 5 seconds the timeout raises an
     * error, which verify turns into false.
     */
    private fun reachRemote(): Single<Boolean> =
        Single.merge(
            reachGoogle(),
            reachBaidu()
        )
            .subscribeOn(Schedulers.io())
            .any { it }
            .timeout(5, TimeUnit.SECONDS)


    private fun reachGoogle(): Single<Boolean> = Single.fromCallable {
        try {
            InetAddress.getByName(System.getProperty("ituner.reachability.host1", "127.0.0.1")).hostName.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    private fun reachBaidu(): Single<Boolean> = Single.fromCallable {
        try {
            InetAddress.getByName(System.getProperty("ituner.reachability.host2", "127.0.0.1")).hostName.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

}

private const val TAG = "ReachabilityVerifier"
