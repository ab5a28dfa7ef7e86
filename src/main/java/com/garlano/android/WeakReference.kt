/*
 * Wraps values in WeakReference and runs scope-function style blocks on the referent only while it
 * has not been collected. Each helper calls get once, then skips the block and yields null when
 * the referent is gone.
 */
package com.garlano.android

import java.lang.ref.WeakReference

fun <T> weak(obj: T): WeakReference<T> = WeakReference(obj)

val <T> T.weak: WeakReference<T>
    /**
     * Each read builds a new WeakReference, so two reads give distinct references to the same
     * object.
     */
    inline get() = WeakReference(this)

inline fun <T, R> WeakReference<T>.safeRun(block: T.() -> R): R? = get()?.block()

/**
 * This Unit overload lets a block with no result be used without handling a nullable return.
 */
inline fun <T> WeakReference<T>.safeRun(block: T.() -> Unit) {
    get()?.block()
}

inline fun <T, R> safeWith(receiver: WeakReference<out T>, block: T.() -> R): R? = receiver.get()?.block()

inline fun <T> WeakReference<T>.safeApply(block: T.() -> Unit): T? = get().apply { this?.block() }

inline fun <T> WeakReference<T>.safeAlso(block: T.() -> Unit): T? = get()?.also(block)

inline fun <T, R> WeakReference<T>.safeLet(block: ((T) -> R)): R? = get()?.let(block)


inline fun <T> WeakReference<T>.safeTakeIf(predicate: ((T) -> Boolean)): T? = get()?.takeIf(predicate)

inline fun <T> WeakReference<T>.safeTakeUnless(predicate: ((T) -> Boolean)): T? = get()?.takeUnless(predicate)
