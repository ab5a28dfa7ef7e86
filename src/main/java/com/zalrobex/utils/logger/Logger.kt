/*
 * Thin wrapper over android.util.Log. Each Tagged instance writes info and error lines under its
 * own tag, and the top-level functions delegate to the default-tag instance. Formatting runs only
 * when arguments are given, and a format failure logs the raw message instead of throwing.
 */
package com.zalrobex.utils.logger

import android.util.Log as AndroidLog

/**
 * The SDK's log: Logger.info/error write under the default tag, Logger.tag(name) under another one.
 * Messages may carry String.format arguments.
 */
object Logger {

    private const val DEFAULT_TAG = "WeplanSdk"

    class Tagged internal constructor(private val tag: String) {
        fun info(message: String, vararg args: Any?) {
            AndroidLog.i(tag, format(message, args))
        }

        fun error(throwable: Throwable?, message: String, vararg args: Any?) {
            AndroidLog.e(tag, format(message, args), throwable)
        }

        fun error(message: String, vararg args: Any?) {
            AndroidLog.e(tag, format(message, args))
        }

        /**
         * For example, format("%d dBm", ["x"]) fails on the mismatched argument type and logs "%d
         * dBm" unchanged.
         */
        private fun format(message: String, args: Array<out Any?>): String =
            if (args.isEmpty()) message else try { String.format(message, *args) } catch (e: Exception) { message }
    }

    /** The default-tag logger, for callers that name it. */
    val Log = Tagged(DEFAULT_TAG)

    /**
     * Builds a new Tagged on each call; nothing is cached.
     */
    fun tag(tag: String): Tagged = Tagged(tag)

    fun info(message: String, vararg args: Any?) = Log.info(message, *args)

    fun error(throwable: Throwable?, message: String, vararg args: Any?) = Log.error(throwable, message, *args)

    fun error(message: String, vararg args: Any?) = Log.error(message, *args)
}
