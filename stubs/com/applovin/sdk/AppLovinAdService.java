// Stand-in for the AppLovin SDK (the ad network library cannot be had here): only what
// AppLovinInterstitialHelper calls; every request is filled with one blank ad.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService
{
    AppLovinAdService()
    {
    }

    public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.adReceived(new AppLovinAd()
                {
                });
            }
        });
    }
}
