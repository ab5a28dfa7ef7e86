// Stand-in for the verification engine's remote settings (not in the tree): the values its server sends,
// read with defaults. Nothing is fetched here, so every value is the caller's default unless the engine
// (or a test) puts one.
package p.haeg.adapters;

import android.os.Bundle;

public final class RemoteConfig {
    public static final RemoteConfig settings = new RemoteConfig();

    private final Bundle config = new Bundle();

    private RemoteConfig() {}

    public Bundle getConfig() { return config; }
}
