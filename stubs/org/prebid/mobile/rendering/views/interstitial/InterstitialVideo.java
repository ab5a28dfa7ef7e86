// Stand-in for the Prebid Mobile SDK (not served): the dialog a Prebid interstitial video plays in.
package org.prebid.mobile.rendering.views.interstitial;

import android.app.Dialog;
import android.content.Context;

public class InterstitialVideo extends Dialog {
    public InterstitialVideo(Context context) {
        super(context);
    }
}
