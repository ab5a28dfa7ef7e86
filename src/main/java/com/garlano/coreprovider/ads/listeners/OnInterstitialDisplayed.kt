/*
 * Callback type that extends () -> Unit, so implementers are invoked like plain functions.
 */
package com.garlano.coreprovider.ads.listeners

interface OnInterstitialDisplayed : () -> Unit
