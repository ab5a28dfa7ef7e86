/*
 * Three accuracy tiers ordered by level: Unspecified 0, Coarse 1, Fine 2.
 */
package de.pellatec.truth

sealed class Accuracy(val level: Int) {
    object Unspecified : Accuracy(0)
    object Coarse : Accuracy(1)
    object Fine : Accuracy(2)
}
