/*
 * Offers OkHttp body and media-type creation as extension functions, plus lazy checks, cached
 * after the first run, that the library and request-body creation work at runtime.
 */
package de.pellatec.truth

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

val okHttpAvailable = lazy(OkHttpAvailabilityCheck)
val requestBodyAvailable = lazy(RequestBodyAvailabilityCheck)

fun Response.toResponseBody(): ResponseBody = compatBody()

fun String.toMediaType(): MediaType = parseMediaType(this)

fun String.toRequestBody(contentType: MediaType?): RequestBody =
    contentType.createRequestBody(this)

fun emptyRequestBody(): RequestBody = "".toRequestBody(null)
