// Stand-in for the AppLovin SDK (the ad network library cannot be had here): only what
// AppLovinInterstitialHelper calls; every request is filled with one blank ad.
package com.applovin.sdk;

public interface AppLovinAd
{
}
