/*
 * Both lookups share search, a recursive walk that calls a callback at each match and stops once
 * the callback returns true: getValue stops at the first match, while getStringOrEmpty never
 * stops. An identity set of visited objects keeps cycles from looping. Platform classes are never
 * entered by reflection.
 */
package p.haeg.adapters

import java.lang.reflect.Modifier
import java.util.IdentityHashMap

/**
 * Searches an ad's object graph (maps, collections, arrays and the fields of the ad's own objects)
 * for what is stored under a name: a map key or a field name. The search goes md levels deep
 * (DEFAULT_DEPTH when md is null or 0); markupKey names what is looked for.
 */
object ValueLookup {
    const val DEFAULT_DEPTH = 5

    /** A match: `object` is what is stored under the name, value the map or object holding it. */
    class LookupResult<T>(val `object`: T, val value: Any)

    /** Every String stored under name; defaultValue alone (or nothing) when there is none. */
    fun getStringOrEmpty(markupKey: AdMarkupKey, source: Any?, name: String, defaultValue: String?, md: Int?): List<LookupResult<String>> {
        val found = ArrayList<LookupResult<String>>()
        /**
         * Returning false keeps the walk going; matches that are not Strings are skipped.
         */
        search(source, name, depth(md), IdentityHashMap()) { stored, holder ->
            if (stored is String) found.add(LookupResult(stored, holder))
            false
        }
        /**
         * The default stands as both the found string and its holder.
         */
        if (found.isEmpty() && defaultValue != null) found.add(LookupResult(defaultValue, defaultValue))
        return found
    }

    /** The first thing stored under name, with the map or object that holds it as value. */
    fun getValue(markupKey: AdMarkupKey, source: Any, name: String, md: Int?): LookupResult<Any?>? {
        // A null stored value still counts as a match, so a result whose object is null differs
        // from no result.
        var result: LookupResult<Any?>? = null
        search(source, name, depth(md), IdentityHashMap()) { stored, holder ->
            result = LookupResult(stored, holder)
            true
        }
        return result
    }

    private fun depth(md: Int?) = if (md == null || md <= 0) DEFAULT_DEPTH else md

    /** onFound returns true to stop the search. Returns true once stopped. */
    private fun search(node: Any?, name: String, depth: Int, seen: IdentityHashMap<Any, Unit>, onFound: (Any?, Any) -> Boolean): Boolean {
        // Depth counts down one per level, so md 1 looks for the name in the root and its
        // children, not deeper. An object reached twice is searched only from the first path that
        // reached it, with that path's remaining depth.
        if (node == null || depth < 0 || seen.put(node, Unit) != null) return false
        when (node) {
            is Map<*, *> -> {
                // When the walk does not stop, the matched value itself is searched along with the
                // other values.
                if (node.containsKey(name) && onFound(node[name], node)) return true
                return node.values.any { search(it, name, depth - 1, seen, onFound) }
            }
            is Iterable<*> -> return node.any { search(it, name, depth - 1, seen, onFound) }
            is Array<*> -> return node.any { search(it, name, depth - 1, seen, onFound) }
        }
        // From here on, JSONObject, String and other platform types are treated as leaves.
        if (isPlatformClass(node.javaClass)) return false
        var type: Class<*>? = node.javaClass
        val fields = ArrayList<java.lang.reflect.Field>()
        while (type != null && !isPlatformClass(type)) {
            // Primitive fields are left out, so a name on an int field is never matched.
            type.declaredFields.filterTo(fields) { !Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
            type = type.superclass
        }
        val values = ArrayList<Any?>()
        for (field in fields) {
            val value = try {
                field.isAccessible = true
                field.get(node)
            } catch (e: Exception) {
                continue
            }
            // Every field name is checked before any field's value is searched, so a match in a
            // direct field wins over a deeper match.
            if (field.name == name && onFound(value, node)) return true
            values.add(value)
        }
        return values.any { search(it, name, depth - 1, seen, onFound) }
    }

    private fun isPlatformClass(type: Class<*>): Boolean {
        val name = type.name
        return type.isPrimitive || name.startsWith("java.") || name.startsWith("javax.") ||
            name.startsWith("kotlin.") || name.startsWith("android.") || name.startsWith("org.json.")
    }
}
