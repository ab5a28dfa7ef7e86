/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.garlano.ituner.media.service2.notification

abstract class ForegroundNotificationHelperExternalSyntheticApiModelOutline0
