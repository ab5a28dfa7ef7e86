/*
 * Turns the command line into one test run: the steps are joined with semicolons into the
 * app.steps system property, AppSession runs under JUnit, and the exit code is 0 only when it
 * passed.
 */
package com.tordato.countryradios

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The run command's entry point: each argument is a step (tap:<id or text>, type:<text>, back,
 * wait:<seconds>); the app runs in Robolectric through AppSession.
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("app.steps", args.joinToString(";"))
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
