// Stand-in for the AppHarbr SDK (not served): whose player config applies (the ad network's or Prebid's).
package com.appharbr.sdk.configuration.model.adnetworks.player;

public enum PlayerConfigOwner {
    AD, PREBID
}
