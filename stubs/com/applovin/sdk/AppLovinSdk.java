// Stand-in for the AppLovin SDK (the ad network library cannot be had here): only what
// AppLovinInterstitialHelper calls; every request is filled with one blank ad.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk
{
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();

    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk()
    {
    }

    public static void initializeSdk(final Context context)
    {
    }

    public static AppLovinSdk getInstance(final Context context)
    {
        return INSTANCE;
    }

    public AppLovinAdService getAdService()
    {
        return adService;
    }
}
