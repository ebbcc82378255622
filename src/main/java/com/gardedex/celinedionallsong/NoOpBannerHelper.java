/*
 * Banner helper that is disabled, has ad type NONE and returns false from both attach and load, so
 * it never adds a banner.
 */
package com.gardedex.celinedionallsong;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerHelper extends BannerHelperBase
{
    // Attach the banner to the view.
    @Override
    public final boolean attachBanner(final Activity activity, final ViewGroup bannerLayout, final int adFrameLayoutId)
    {
        // Returns false without touching bannerLayout, leaving the ad frame empty.
        return false;
    }

    @Override
    protected final boolean isEnabled()
    {
        return false;
    }

    @Override
    protected final int getAdType()
    {
        return AdType.NONE;
    }

    @Override
    protected final boolean loadBanner(final Activity activity, final View loadingView)
    {
        return false;
    }

} // class NoOpBannerHelper
