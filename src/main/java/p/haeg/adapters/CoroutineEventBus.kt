/*
 * Dispatches payloads to callbacks registered per EventKey, running each callback in its own
 * coroutine on the given scope. Publishing records the launched jobs per key until they complete.
 * This lets awaitEvents wait for in-flight deliveries across several keys before running a
 * completion callback. Subscription objects are a layer over the key-and-callback methods, and
 * unsubscribing one also disposes it.
 */
package p.haeg.adapters

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class CoroutineEventBus(private val coroutineScope: CoroutineScope) {
    private val listeners = ConcurrentHashMap<EventKey, MutableList<((payload: Any?) -> Unit)>>()
    private val jobs = ConcurrentHashMap<EventKey, MutableList<Job>>()

    @Synchronized
    fun <T> subscribe(key: EventKey, callback: ((payload: T) -> Unit)) {
        val list = listeners.getOrPut(key) { mutableListOf() }
        // The unchecked cast erases T, so a payload of the wrong type only fails when the listener
        // runs. Duplicate registrations are kept, so a callback added twice runs twice per
        // publish.
        list.add(callback as (Any?) -> Unit)
    }

    @Synchronized
    fun <T> unsubscribe(key: EventKey, callback: ((payload: T) -> Unit)?) {
        listeners[key]?.remove(callback)
    }

    fun unsubscribe(subscription: Subscription<*>?) {
        subscription?.let {
            unsubscribe(it.eventKey, it.callback)
            it.dispose()
        }
    }

    fun unsubscribeAll(subscriptions: List<Subscription<*>>) {
        subscriptions.forEach { s ->
            unsubscribe(s.eventKey, s.callback)
            s.dispose()
        }
    }

    fun subscribe(subscription: Subscription<*>?) {
        subscription?.let {
            it.callback?.let { callback ->
                subscribe(it.eventKey, callback)
            }
        }
    }

    @Synchronized
    fun publish(key: EventKey, payload: Any?) {
        publishWithCallback(key, payload, {})
    }

    @Synchronized
    fun publishWithCallback(key: EventKey, payload: Any?, callback: () -> Unit) {
        val jobList = jobs.getOrPut(key) { CopyOnWriteArrayList() }

        // The completion callback runs once per listener job, so with three listeners it fires
        // three times. With no list, or an empty one, it runs once, synchronously.
        listeners[key]?.takeIf { it.isNotEmpty() }?.forEach { listener ->
            val job = coroutineScope.launch {
                ensureActive()
                listener.invoke(payload)
            }

            jobList.add(job)
            job.invokeOnCompletion {
                callback.invoke()
                jobList.remove(job)
            }
        } ?: run {
            // No listeners registered, trigger callback immediately.
            callback.invoke()
        }
    }

    fun awaitEvents(keys: Array<EventKey>, callback: () -> Unit) {
        if (keys.isEmpty()) {
            callback()
            return
        }

        // Snapshots the jobs present at this moment; jobs published afterwards are not waited for.
        val jobList = mutableListOf<Job>()
        keys.forEach {
            jobs[it]?.let { jobs ->
                jobList.addAll(jobs)
            }
        }

        if (jobList.isEmpty()) {
            callback()
            return
        }
        coroutineScope.launch {
            ensureActive()
            jobList.joinAll()
        }.invokeOnCompletion {
            callback()
        }
    }

    fun clearListeners() {
        listeners.clear()
    }

    fun subscribeAll(subscriptions: List<Subscription<*>>) {
        subscriptions.forEach { s ->
            s.callback?.let { callback ->
                subscribe(s.eventKey, callback)
            }
        }
    }
}
