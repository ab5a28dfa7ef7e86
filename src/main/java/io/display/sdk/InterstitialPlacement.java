/*
 * A Placement subtype adding nothing beyond the id-taking constructor.
 */
package io.display.sdk;

public class InterstitialPlacement extends Placement {
    public InterstitialPlacement(String id) {
        super(id);
    }
}
