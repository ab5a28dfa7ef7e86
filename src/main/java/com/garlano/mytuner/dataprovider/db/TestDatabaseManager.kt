/*
 * Provides a test utility that, on some calls, replaces the app's SQLite database file with a copy
 * cut off after a random number of 1024-byte chunks. randomCorruptDB decides whether to run and
 * logs and swallows any exception. corruptDB makes the copy, closes both streams, then puts the
 * copy in the original's place.
 */
package com.garlano.mytuner.dataprovider.db

import android.app.Activity
import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlin.random.Random

import timber.log.Timber

object TestDatabaseManager {
    fun randomCorruptDB(activity: Activity) {
        try {
            // nextInt(100) yields 0 to 99, so 50 of the 100 values trigger corruption.
            if (Random.nextInt(100) < 50) {
                corruptDB(activity)
            }
        } catch (e: Exception) {
            Timber.w(e, "Error corrupting DB")
        }
    }

    @Throws(IOException::class)
    fun corruptDB(context: Context) {
        // File path

        val origDatabase = context.getDatabasePath("ituner.sqlite").absolutePath!!
        val newDatabase = origDatabase.replace("ituner.sqlite".toRegex(), "ituner2.sqlite")

        // Copy the database, truncated at a random chunk

        val original = File(origDatabase)
        if(!original.exists()) {
            Timber.d("Original database doesn't exist, skipping corruptDB()")
            return
        }

        Timber.d("Corrupting DB")

        val input: InputStream = FileInputStream(original)
        val toWrite = File(newDatabase)
        toWrite.createNewFile()
        val output: OutputStream = FileOutputStream(toWrite)

        val bo = ByteArray(1024)
        var count = 0
        // Ranges from 90 to 132. At 90, at most 90 chunks (92,160 bytes) are copied and the 91st
        // read is dropped.
        val chunkToCorrupt = Random.nextInt(43) + 90
        var isCorrupted = false
        while (true) {
            val readed = input.read(bo)
            // A file no longer than the limit is copied whole, and isCorrupted stays false.
            if (readed <= 0) break
            count++
            if (count > chunkToCorrupt) {
                isCorrupted = true
                break
            }

            output.write(bo, 0, readed)
        }
        Timber.d("copy was corrupted? $isCorrupted at $count")

        // Close streams
        output.close()
        input.close()

        // Replace original with the truncated copy
        original.delete()
        original.parentFile!!.mkdirs()
        original.createNewFile()
        toWrite.renameTo(original)
    }
}
