// Stand-in for the AppHarbr SDK (not served): debug settings.
package com.appharbr.sdk.configuration;

public class AHSdkDebug {
    private final boolean enabled;
    private boolean blockAll;

    public AHSdkDebug(boolean enabled) { this.enabled = enabled; }

    public AHSdkDebug withBlockAll(boolean blockAll) {
        this.blockAll = blockAll;
        return this;
    }

    public boolean isEnabled() { return enabled; }
    public boolean isBlockAll() { return blockAll; }
}
