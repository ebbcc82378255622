// Stand-in for the AppLovin SDK (the ad network library cannot be had here): only what
// AppLovinInterstitialHelper calls; every request is filled with one blank ad.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

public interface AppLovinInterstitialAdDialog
{
    void setAdLoadListener(AppLovinAdLoadListener listener);

    void setAdDisplayListener(AppLovinAdDisplayListener listener);

    void showAndRender(AppLovinAd ad);
}
