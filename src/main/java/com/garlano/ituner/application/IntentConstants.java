package com.garlano.ituner.application;

/**
 * Key names for extras that carry a radio or podcast id between components.
 */
public final class IntentConstants {

    public final static String INTENT_RADIO_EXTRA = "intent_radio_id";

    public final static String INTENT_PODCAST_EXTRA = "intent_podcast_id";
}
