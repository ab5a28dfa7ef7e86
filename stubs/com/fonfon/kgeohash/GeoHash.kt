// Stand-in for com.fonfon.kgeohash (android-geohash, JitPack only): the standard base-32 geohash of a point.
package com.fonfon.kgeohash

class GeoHash(latitude: Double, longitude: Double, charsCount: Int) {

    private val hash: String

    init {
        val base32 = "0123456789bcdefghjkmnpqrstuvwxyz"
        var latRange = doubleArrayOf(-90.0, 90.0)
        var lonRange = doubleArrayOf(-180.0, 180.0)
        val builder = StringBuilder()
        var isLon = true
        var bit = 0
        var ch = 0
        while (builder.length < charsCount) {
            val range = if (isLon) lonRange else latRange
            val value = if (isLon) longitude else latitude
            val mid = (range[0] + range[1]) / 2
            ch = ch shl 1
            if (value >= mid) {
                ch = ch or 1
                range[0] = mid
            } else {
                range[1] = mid
            }
            isLon = !isLon
            if (++bit == 5) {
                builder.append(base32[ch])
                bit = 0
                ch = 0
            }
        }
        hash = builder.toString()
    }

    override fun toString(): String = hash
}
