/*
 * Reads this screen's navigation argument out of a Bundle into a typed holder. fromBundle sets the
 * class loader, then accepts only a present, non-null Podcast under the key "argPodcast". A
 * missing key, a null value or a type that is neither Parcelable nor Serializable ends in an
 * exception.
 */
package com.tordato.countryradios.screens.podcasts

import android.os.Bundle
import android.os.Parcelable

import com.garlano.mytuner.dataprovider.db.objects.Podcast

import java.io.Serializable

data class PodcastDetailFragmentArgs(
    val argPodcast:Podcast) {

    companion object {
        fun fromBundle(bundle: Bundle): PodcastDetailFragmentArgs {
            // Set before reading so the bundle can load the Podcast class when it unparcels the
            // value.
            bundle.classLoader = PodcastDetailFragmentArgs::class.java.classLoader
            val __argPodcast : Podcast?
            if (bundle.containsKey("argPodcast")) {
                // A runtime check on Podcast's type; it passes if it implements Parcelable or
                // Serializable.
                if (Parcelable::class.java.isAssignableFrom(Podcast::class.java) ||
                        Serializable::class.java.isAssignableFrom(Podcast::class.java)) {
                    // The cast throws ClassCastException if the stored value is some other type.
                    __argPodcast = bundle.get("argPodcast") as Podcast?
                } else {
                    throw UnsupportedOperationException(Podcast::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected like a missing one.
                if (__argPodcast == null) {
                    throw IllegalArgumentException("Argument \"argPodcast\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"argPodcast\" is missing and does not have an android:defaultValue")
            }
            return PodcastDetailFragmentArgs(__argPodcast)
        }
    }
}
