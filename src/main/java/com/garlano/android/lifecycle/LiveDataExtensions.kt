package com.garlano.android.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The same LiveData seen as read-only, so only its owner can post values.
 */
fun <T> MutableLiveData<T>.readOnly(): LiveData<T> = this
