package com.zalrobex.sdk.core.domain.serializer

import com.google.gson.JsonDeserializer
import com.google.gson.JsonSerializer

/** A Gson adapter that both writes and reads one SDK type. */
interface ItemSerializer<T> : JsonSerializer<T>, JsonDeserializer<T>
