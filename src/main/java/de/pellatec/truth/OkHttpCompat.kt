package de.pellatec.truth

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType as okMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody as okRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody as okResponseBody

// The OkHttp 4 forms of the calls OkHttpUtils makes; an absent body reads as empty.
internal fun Response.compatBody(): ResponseBody = body ?: "".okResponseBody(null)

internal fun parseMediaType(value: String): MediaType = value.okMediaType()

internal fun MediaType?.createRequestBody(content: String): RequestBody = content.okRequestBody(this)
