// Stand-in for the User Messaging Platform (not served): ConsentRequestParameters.
package com.google.android.ump;

public class ConsentRequestParameters {
    private final boolean tagForUnderAgeOfConsent;
    private final ConsentDebugSettings consentDebugSettings;

    private ConsentRequestParameters(Builder b) {
        tagForUnderAgeOfConsent = b.tagForUnderAgeOfConsent;
        consentDebugSettings = b.consentDebugSettings;
    }

    public boolean isTagForUnderAgeOfConsent() { return tagForUnderAgeOfConsent; }
    public ConsentDebugSettings getConsentDebugSettings() { return consentDebugSettings; }

    public static class Builder {
        private boolean tagForUnderAgeOfConsent;
        private ConsentDebugSettings consentDebugSettings;

        public Builder setTagForUnderAgeOfConsent(boolean tag) { tagForUnderAgeOfConsent = tag; return this; }
        public Builder setConsentDebugSettings(ConsentDebugSettings settings) { consentDebugSettings = settings; return this; }
        public ConsentRequestParameters build() { return new ConsentRequestParameters(this); }
    }
}
