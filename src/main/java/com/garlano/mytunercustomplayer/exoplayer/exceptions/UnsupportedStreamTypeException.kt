package com.garlano.mytunercustomplayer.exoplayer.exceptions

/**
 * Thrown when a stream URI infers a content type that no media source handles; carries that type.
 */
class UnsupportedStreamTypeException(val exoplayerContentType: Int) :
    Exception("Unsupported stream type: $exoplayerContentType")
