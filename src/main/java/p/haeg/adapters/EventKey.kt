package p.haeg.adapters

/**
 * Events published on CoroutineEventBus.
 */
enum class EventKey {
    /** The engine blocked the ad; the payload is the ad object. */
    AD_BLOCKED
}
