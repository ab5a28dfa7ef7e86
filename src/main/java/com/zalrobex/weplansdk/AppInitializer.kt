/*
 * Contract for components that run setup work against an App instance.
 */
package com.zalrobex.weplansdk

interface AppInitializer {

    fun initialize(app: App)
}
