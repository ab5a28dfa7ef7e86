package de.pellatec.truth

import android.os.Build

internal object AndroidVersion {
    fun isAtLeastM() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    fun isAtLeastO() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    fun isAtLeastQ() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
