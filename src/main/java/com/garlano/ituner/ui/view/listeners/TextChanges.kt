/*
 * Wraps TextWatcher callbacks in a callbackFlow, so each collection registers its own watcher on
 * the view and emits the text after every edit.
 */
package com.garlano.ituner.ui.view.listeners

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The text of the view after every change, as a flow; the watcher is removed when collection ends. */
fun TextView.textChanges(): Flow<CharSequence?> = callbackFlow {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // toString takes a snapshot because the CharSequence passed in can be the view's live
            // buffer; trySend does not suspend inside the callback, and its result is ignored.
            trySend(s?.toString())
        }
        override fun afterTextChanged(s: Editable?) = Unit
    }
    addTextChangedListener(watcher)
    // Keeps the producer open until the collector stops. callbackFlow requires this, and the block
    // unregisters the watcher so the view no longer holds it.
    awaitClose { removeTextChangedListener(watcher) }
}
