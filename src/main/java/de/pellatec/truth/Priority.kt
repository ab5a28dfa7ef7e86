/*
 * Three priority tiers ordered by value: Low 0, Medium 1, High 2.
 */
package de.pellatec.truth

sealed class Priority(val priority: Int) {
    object Low : Priority(0)
    object Medium : Priority(1)
    object High : Priority(2)
}
