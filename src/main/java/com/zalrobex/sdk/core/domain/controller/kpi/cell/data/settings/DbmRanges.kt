/*
 * Splits the whole Int range of dBm values into consecutive IntRange buckets built from sorted
 * boundary values. The companion turns a JSON integer array into boundaries, and boundaries into
 * ranges. The constructor then pads those ranges out to Int.MIN_VALUE and Int.MAX_VALUE, or falls
 * back to a default range when it gets none. The class serves as a read-only List over the padded
 * ranges, while toJson writes only the ranges it was built from.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.cell.data.settings

import com.zalrobex.weplansdk.DbmRangeDefaults
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Spliterator

class DbmRanges(private val originalRangeList: List<IntRange> = emptyList()): List<IntRange> {

    private val extendedRanges: List<IntRange>

    companion object {

        private val gson: Gson = GsonBuilder().create()
        private val listType = object : TypeToken<List<Int>>() {}.type

        /**
         * DbmRanges format expects to have a list of values like this
         *
         * example:
         *  [a, b, c, d, ...]
         *
         * builds ranges like
         *
         *  [a, b - 1] [b, c - 1] [c, d - 1] ...
         *
         */

        fun fromRangeElements(rangeElements: List<Int>): DbmRanges {
            val ranges = mutableListOf<IntRange>()
            // Each boundary starts a range that ends one below the next boundary, except for the
            // last pair, whose range includes the final boundary. For example, [-100, -90, -80]
            // gives [-100..-91] and [-90..-80].
            for (i in 0 until rangeElements.size - 1) {
                ranges.add(
                    IntRange(
                        rangeElements[i],
                        if (i == rangeElements.size - 2) rangeElements[i + 1]
                        else rangeElements[i + 1] - 1
                    )
                )
            }
            // A single boundary forms no pairs above, so it splits the Int range in two around
            // itself instead. A half is skipped when the boundary is already Int.MIN_VALUE or
            // Int.MAX_VALUE.
            if (ranges.isEmpty() && rangeElements.size == 1) {
                val n = rangeElements.firstOrNull()
                if (n != null) {
                    if (n > Int.MIN_VALUE) ranges.add(IntRange(Int.MIN_VALUE, n - 1))
                    if (n < Int.MAX_VALUE) ranges.add(IntRange(n, Int.MAX_VALUE))
                }
            }
            return DbmRanges(ranges)
        }

        fun fromJson(json: String): DbmRanges {
            return if (json.isEmpty())
                DbmRanges()
            else {
                // Duplicates are dropped and the values sorted so that the boundaries ascend. An
                // empty string yields the default range instead.
                val values = gson.fromJson<List<Int>>(json, listType).associateBy { it }.values.sorted()
                fromRangeElements(values)
            }
        }
    }

    init {
        // make it unique and add missing upper/lower values to construct full [Int.MIN..Int.MAX]
        val ranges = originalRangeList.associateWith { it }.values.toMutableList()
        // Equal ranges were merged above. The checks against the extremes keep minValue - 1 and
        // maxValue + 1 from overflowing. For [-100..-91], [-90..-80] this adds [MIN..-101] in
        // front and [-79..MAX] at the end.
        if (originalRangeList.isNotEmpty()) {
            val minValue = originalRangeList.minOf { it.first }
            if (minValue > Int.MIN_VALUE) {
                ranges.add(0, IntRange(Int.MIN_VALUE, minValue - 1))
            }
            val maxValue = originalRangeList.maxOf { it.last }
            if (maxValue < Int.MAX_VALUE)
                ranges.add(IntRange(maxValue + 1, Int.MAX_VALUE))
        } else {
            ranges.add(DbmRangeDefaults.range)
        }
        extendedRanges = ranges
    }

    override val size: Int
        get() = extendedRanges.size

    override fun get(index: Int): IntRange = extendedRanges[index]

    override fun contains(element: IntRange): Boolean = extendedRanges.contains(element)

    override fun containsAll(elements: Collection<IntRange>): Boolean = extendedRanges.containsAll(elements)

    override fun indexOf(element: IntRange): Int = extendedRanges.indexOf(element)

    override fun isEmpty(): Boolean = extendedRanges.isEmpty()

    override fun iterator(): Iterator<IntRange> = extendedRanges.iterator()

    override fun lastIndexOf(element: IntRange): Int = extendedRanges.lastIndexOf(element)

    override fun listIterator(): ListIterator<IntRange> = extendedRanges.listIterator()

    override fun listIterator(index: Int): ListIterator<IntRange> = extendedRanges.listIterator(index)

    override fun spliterator(): Spliterator<IntRange> = extendedRanges.spliterator()

    override fun subList(fromIndex: Int, toIndex: Int): List<IntRange> = extendedRanges.subList(fromIndex, toIndex)

    override fun toString(): String = extendedRanges.toString()

    fun toJson(): String {
        // Writes each range start plus the greatest end, so [-100..-91], [-90..-80] becomes [-100,
        // -90, -80], which fromJson turns back into the same ranges. Padding and the default range
        // are not written.
        val values = originalRangeList.map { it.first }.toMutableList()
        originalRangeList.maxOfOrNull { it.last }?.let {
            values.add(it)
        }
        return gson.toJson(values.sorted(), listType)
    }
}
