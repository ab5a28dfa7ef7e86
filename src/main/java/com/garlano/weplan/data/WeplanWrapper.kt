/*
 * Declares how to initialize and disable an SDK and query its permission and process state.
 */
package com.garlano.weplan.data

interface WeplanWrapper {

    fun tryInit()

    fun disable()

    val hasLocationPermission: Boolean

    fun isSdkProcess(): Boolean

}
