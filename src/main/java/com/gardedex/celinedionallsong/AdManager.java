package com.gardedex.celinedionallsong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' entry to ads: hides the banner layout when no banner attaches, loads the
 * AppLovin interstitial and shows it once a screen has restarted.
 */
public final class AdManager
{
    private static AppLovinInterstitialHelper interstitial;
    private static boolean showPending;
    /** The activity whose window the interstitial was loaded for. */
    private static Activity loadedFor;

    private AdManager()
    {
    }

    public static boolean loadBanner(final Activity activity, final LinearLayout adLayout)
    {
        if (interstitial == null)
        {
            AppLovinInterstitialHelper.initSdk(activity.getApplicationContext());
            interstitial = new AppLovinInterstitialHelper("");
        }
        if (showPending && interstitial.isLoaded() && loadedFor == activity && !InterstitialHelperBase.adShowing)
        {
            showPending = false;
            interstitial.showAd(activity);
        }
        else if (interstitial.isEnabled() && (!interstitial.isLoaded() || loadedFor != activity))
        {
            loadedFor = activity;
            interstitial.loadAd(activity);
        }

        final NoOpBannerHelper banner = new NoOpBannerHelper();
        if (!banner.isEnabled() || !banner.attachBanner(activity, adLayout, R.id.contentAdLayout))
        {
            adLayout.setVisibility(View.GONE);
            return false;
        }
        return true;
    }

    public static void refresh()
    {
        showPending = true;
    }
} // class AdManager
