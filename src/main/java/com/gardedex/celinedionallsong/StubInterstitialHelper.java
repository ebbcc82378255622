/*
 * Stands in for a real ad helper: it reports itself disabled with type NONE, never loads or shows
 * anything and holds nothing to release.
 */
package com.gardedex.celinedionallsong;

import android.app.Activity;

/**
 * A stub interstitial ad helper that never loads or shows ads.
 */
public final class StubInterstitialHelper extends InterstitialHelperBase
{
    @Override
    protected final boolean isEnabled()
    {
        return false;
    }

    @Override
    protected final boolean loadAd(final Activity activity)
    {
        // Returning false tells the caller no load request was made.
        return false;
    }

    @Override
    protected final int getAdType()
    {
        return AdType.NONE;
    }

    @Override
    protected final boolean isLoaded()
    {
        return false;
    }

    @Override
    protected final boolean showAd(final Activity activity)
    {
        return false;
    }

    @Override
    protected final void release()
    {
    }

} // class StubInterstitialHelper
