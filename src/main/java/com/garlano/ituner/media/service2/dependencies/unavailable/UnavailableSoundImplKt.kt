/*
 * Log tag shared by the unavailable-sound code in this package.
 */
package com.garlano.ituner.media.service2.dependencies.unavailable

internal val TAG = UnavailableSoundImpl::class.java.simpleName
