/*
 * type tags the kind of value, so a reader can branch on it without checking value's class.
 * Because T is out, an EventParam<Long> is also an EventParam<Any>, so mixed parameters fit in one
 * list.
 */
package com.zalrobex.weplansdk

/** One parameter of an analytics event. */
sealed class EventParam<out T : Any>(val type: ParamType, val key: String, val value: T) {
    class LongParam(key: String, value: Long) : EventParam<Long>(ParamType.LongValue, key, value)
    class StringParam(key: String, value: String) : EventParam<String>(ParamType.StringValue, key, value)
}
