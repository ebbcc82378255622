// Stand-in for the AppLovin SDK (the ad network library cannot be had here): only what
// AppLovinInterstitialHelper calls; every request is filled with one blank ad.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings
{
    /** The consent last sent, null before any. */
    public static Boolean hasUserConsent;

    private AppLovinPrivacySettings()
    {
    }

    public static void setHasUserConsent(final boolean hasUserConsent, final Context context)
    {
        // Context is ignored here; the value only lands in this field.
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }
}
