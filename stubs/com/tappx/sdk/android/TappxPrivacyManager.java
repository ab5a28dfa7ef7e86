// Stand-in for the Tappx SDK (not served): the personal-info consent the SDK sends with its requests.
package com.tappx.sdk.android;

public class TappxPrivacyManager {
    private Boolean personalInfoConsent;
    private boolean autoPrivacyDisclaimer = true;

    public synchronized void grantPersonalInfoConsent() { personalInfoConsent = true; }
    public synchronized void denyPersonalInfoConsent() { personalInfoConsent = false; }
    public synchronized Boolean getPersonalInfoConsent() { return personalInfoConsent; }
    public synchronized void setAutoPrivacyDisclaimerEnabled(boolean enabled) { autoPrivacyDisclaimer = enabled; }
    public synchronized boolean isAutoPrivacyDisclaimerEnabled() { return autoPrivacyDisclaimer; }
}
