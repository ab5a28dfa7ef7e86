package p.haeg.adapters

/**
 * What the engine knows of one network ad: the mediator's data and the ad's own data object.
 */
class AdNetworkParams(val mediatorExtraData: MediatorExtraData, val adData: Any?)
