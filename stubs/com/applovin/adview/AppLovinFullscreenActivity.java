// Stand-in for the AppLovin SDK (not in the build): the activity full-screen AppLovin ads show in.
package com.applovin.adview;

import android.app.Activity;

public class AppLovinFullscreenActivity extends Activity {
}
