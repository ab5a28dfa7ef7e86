package de.pellatec.truth.components.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import de.pellatec.truth.external.GeoTruth

/**
 * Gives the SDK the application context at process start, before Application.onCreate.
 */
class GeoTruthInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        context?.let { GeoTruth.attach(it) }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
