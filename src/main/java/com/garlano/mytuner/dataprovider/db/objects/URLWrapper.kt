package com.garlano.mytuner.dataprovider.db.objects

/**
 * One stream URL as stored; the player's playlist parser expands it.
 */
class URLWrapper(val singleURL: String?)
