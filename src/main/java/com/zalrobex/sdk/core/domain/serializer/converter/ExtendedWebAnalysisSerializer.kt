/*
 * Turns a base64-encoded "Snapshot" string in a JSON object into a Bitmap. SnapshotBitmapFactory
 * reads the field only when invoked and hands it to SnapshotDecoder. A missing field or
 * undecodable image data gives null.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.gson.JsonObject

class ExtendedWebAnalysisSerializer {

    class SnapshotDecoder {

        // Turns the encoded snapshot text into an image
        private fun decode(snapshot: String): Bitmap? {
            // Base64.decode throws IllegalArgumentException on malformed base64 text.
            val bytes = Base64.decode(snapshot, Base64.DEFAULT)
            // decodeByteArray returns null when the bytes are not a supported image format.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }

        class SnapshotBitmapFactory(
            private val json: JsonObject,
            private val decoder: SnapshotDecoder
        ): () -> Bitmap? {
            override fun invoke(): Bitmap? {
                // A missing "Snapshot" key short-circuits to null without calling the decoder.
                return json.get("Snapshot")
                    ?.asString
                    ?.let {
                        decoder.decode(it)
                    }

            }
        }
    }

}
