// Stand-in for the AppHarbr SDK (not served): a config entry for finding an ad's video player.
package com.appharbr.sdk.configuration.model.adnetworks.player;

public class RefPlayerConfigBase {
}
